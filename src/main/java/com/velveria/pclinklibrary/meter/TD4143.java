package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.meter.service.MeterCmdService;

/**
 * This class defines the features of TD4143 Blood Glucose Meter.
 */
public class TD4143 extends GeneralBgmMeter {
	/*
	 * --- CONSTRUCTOR ---
	 */

	/**
	 * Construct a new TD4143 instance.
	 * 
	 * @param connect
	 *            - the {@link AbstractConnection} object.
	 * @param meterUserInfo
	 *            - the {@link PCLinkLibraryEnum.MeterUsers} object.
	 */
	public TD4143(AbstractConnection connect, PCLinkLibraryEnum.MeterUsers meterUserInfo) {
		super(connect, meterUserInfo);
	}

	/**
	 * Construct a new TD4143 instance.
	 * 
	 * @param connect
	 *            - the {@link AbstractConnection} object.
	 * @param meterUserInfo
	 *            - the {@link PCLinkLibraryEnum.MeterUsers} object.
	 * @param vid
	 *            - the vendor ID of Bluetooth.
	 * @param pid
	 *            - the product ID of Bluetooth.
	 * @param iosHSN
	 *            - the iOS EA Protocol String.
	 * @param btVersion
	 *            - the version of Bluetooth.
	 */
	public TD4143(AbstractConnection connect, PCLinkLibraryEnum.MeterUsers meterUserInfo,
			int iosHSN, int vid, int pid, int btVersion) {
		super(connect, meterUserInfo, iosHSN, vid, pid, btVersion);
	}

	/*
	 * --- COMMANDS ---
	 */

	/**
	 * Send the command 0x22.
	 * 
	 * @param arg0
	 *            - byte type
	 * @param arg1
	 *            - byte type
	 * @return the value parsed from the response.
	 */
	public int send0x22Command(byte arg0, byte arg1) {
		// The reply's meaning is left to MeterCmdService; this class only forwards the two bytes.
		int[] rawRxCmdList = mConnection
				.sendAndReceive(MeterCmdService.create0x22Cmd(arg0, arg1));
		return MeterCmdService.parseRx22CmdValue(rawRxCmdList);
	}

	/**
	 * Send the command 0x32.
	 * 
	 * @param arg0
	 *            - byte type
	 * @param arg1
	 *            - byte type
	 * @param arg2
	 *            - byte type
	 * @param arg3
	 *            - byte type
	 * @return the value parsed from the response.
	 */
	public int send0x32Command(byte arg0, byte arg1, byte arg2, byte arg3) {
		int[] rawRxCmdList = mConnection.sendAndReceive(MeterCmdService.create0x32Cmd(arg0,
				arg1, arg2, arg3));
		return MeterCmdService.parseRx32CmdValue(rawRxCmdList);
	}

	/**
	 * Send the command 0xBD.
	 * 
	 * @param arg0
	 *            - byte type
	 * @param arg1
	 *            - byte type
	 * @return the parsed response, or {@code false} if it could not be parsed.
	 */
	public boolean sendBDCommand(byte arg0, byte arg1) {
		// Any failure to parse the reply is reported as false, so false cannot tell a negative
		// answer from a broken reply.
		int[] rawRxCmdList = mConnection.sendAndReceive(MeterCmdService.createTxBDCmd(arg0,
				arg1));
		try {
			return MeterCmdService.parseRxBDCmdValue(rawRxCmdList);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Send the command 0xBA.
	 * 
	 * @param arg0
	 *            - byte type
	 * @param arg1
	 *            - byte type
	 */
	public void sendBACommand(byte arg0, byte arg1) {
		// The reply is read and discarded, which keeps the exchange in step before the next
		// command.
		mConnection.sendAndReceive(MeterCmdService.createTxBACmd(arg0, arg1));
	}
}
