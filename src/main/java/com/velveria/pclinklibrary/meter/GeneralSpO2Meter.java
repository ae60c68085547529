package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.exceptions.MethodCanNotBeInvokedException;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.MaskOrFirmwareVersionWithDateRecord;
import com.velveria.pclinklibrary.meter.record.SerialNumberRecord;
import com.velveria.pclinklibrary.meter.record.SpO2DeviceStatusRecord;
import com.velveria.pclinklibrary.meter.service.MeterCmdService;

/**
 * This class defines the features of General SpO2 Meter.
 */
public class GeneralSpO2Meter extends AbstractMeter {
	/*
	 * --- CONSTRUCTOR ---
	 */

	/**
	 * Construct a new GeneralSpO2Meter instance.
	 * 
	 * @param conn
	 *            - the {@link AbstractConnection} object.
	 * @param meterUserInfo
	 *            - the {@link PCLinkLibraryEnum.MeterUsers} object.
	 */
	public GeneralSpO2Meter(AbstractConnection conn, PCLinkLibraryEnum.MeterUsers meterUserInfo) {
		super(conn, meterUserInfo);
	}

	/**
	 * Construct a new GeneralSpO2Meter instance.
	 * 
	 * @param conn
	 *            - the {@link AbstractConnection} object.
	 * @param meterUserInfo
	 *            - the {@link PCLinkLibraryEnum.MeterUsers} object.
	 * @param bluetoothVID
	 *            - the vendor ID of Bluetooth.
	 * @param bluetoothPID
	 *            - the product ID of Bluetooth.
	 * @param btVersion
	 *            - the version of Bluetooth.
	 */
	public GeneralSpO2Meter(AbstractConnection conn, PCLinkLibraryEnum.MeterUsers meterUserInfo,
			int bluetoothVID, int bluetoothPID, int iosHSN, int btVersion) {
		// The arguments pass through in the order vid, pid, iosHSN, while the TD subclasses pass
		// iosHSN first.
		super(conn, meterUserInfo, bluetoothVID, bluetoothPID, iosHSN, btVersion);
	}

	/*
	 * --- GET COMMANDS ---
	 */

	@Override
	public MaskOrFirmwareVersionWithDateRecord getMaskOrFirmwareVersion() {
		int[] rawRxCmdList = mConnection
				.sendAndReceive(MeterCmdService.createSpO2MeterTx29Cmd());
		return MeterCmdService.parseRx29Cmd(rawRxCmdList);
	}

	public SpO2DeviceStatusRecord getSpO2DeviceStatusRecord(){
		int[] rawRxCmdList = mConnection
				.sendAndReceive(MeterCmdService.createTx21Cmd());
		return MeterCmdService.parseRx21Cmd(rawRxCmdList);
	}
	
	@Override
	/**
	 * This method is for Tx25Cmd/Tx26Cmd and Rx25Cmd/Rx26Cmd.
	 */
	public AbstractRecord getStorageDataRecord(int index, PCLinkLibraryEnum.User user)
			throws MethodCanNotBeInvokedException {
		// Record data takes two exchanges: 25 then 26 for the same index and user, parsed
		// together.
		int[] rawRxCmdList = mConnection.sendAndReceive(MeterCmdService.createTx25Cmd(index,
				user));
		// wait before sending the follow-up command
		try {
			// An interrupt is only logged, so the second command is still sent, possibly before
			// the full second has passed.
			Thread.sleep(1000);
		} catch (InterruptedException e) {

			e.printStackTrace();
		}
		int[] rawRxCmdList2 = mConnection.sendAndReceive(MeterCmdService.createTx26Cmd(index,
				user));
		return MeterCmdService.parseRx25CmdAndRx26CmdToSpO2Rec(user, rawRxCmdList,
				rawRxCmdList2);
	}

	@Override
	/**
	 * This method is for Tx27Cmd/Tx28Cmd and Rx27Cmd/Rx28Cmd.
	 */
	public SerialNumberRecord getSerialNumberRecord()
			throws MethodCanNotBeInvokedException {
		// The serial number is split across two replies, 27 then 28, and both are needed to parse
		// it.
		int[] rawRxCmdList = mConnection.sendAndReceive(MeterCmdService.createTx27Cmd());
		// wait before sending the follow-up command
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {

			e.printStackTrace();
		}
		int[] rawRxCmdList2 = mConnection.sendAndReceive(MeterCmdService.createTx28Cmd());
		return MeterCmdService.parseRx27CmdAndRx28Cmd(rawRxCmdList, rawRxCmdList2);
	}

	/*
	 * --- SET COMMANDS ---
	 */

	@Override
	/**
	 * This method is for Tx50Cmd.
	 */
	public void turnOffMeterOrBluetooth(int param) {
		mConnection.send(MeterCmdService.createTx50Cmd());
	}

}
