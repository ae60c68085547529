package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.exceptions.MethodCanNotBeInvokedException;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.service.MeterCmdService;

/**
 * This class defines the features of TD2560 Weight Scale Meter.
 */
public class TD2560 extends GeneralWeightScaleMeter {

	/*
	 * --- CONSTRUCTOR ---
	 */

	/**
	 * Construct a new TD2560 instance.
	 * 
	 * @param connect
	 *            - the {@link AbstractConnection} object.
	 * @param meterUserInfo
	 *            - the {@link PCLinkLibraryEnum.MeterUsers} object.
	 */
	public TD2560(AbstractConnection connect, PCLinkLibraryEnum.MeterUsers meterUserInfo) {
		super(connect, meterUserInfo);
	}

	/**
	 * Construct a new TD2560 instance.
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
	public TD2560(AbstractConnection connect, PCLinkLibraryEnum.MeterUsers meterUserInfo,
			int iosHSN, int vid, int pid, int btVersion) {
		super(connect, meterUserInfo, iosHSN, vid, pid, btVersion);
	}

	/*
	 * --- GET COMMANDS ---
	 */

	/**
	 * Send the command to obtain the weight scale record.
	 * 
	 * @param index
	 *            - the record number.
	 * @param user
	 *            - User1 or User2.
	 * @return the weight scale record parsed from the response.
	 */
	@Override
	/**
	 * This method is for Tx77Cmd and Rx77Cmd.
	 */
	public AbstractRecord getStorageDataRecord(int index, PCLinkLibraryEnum.User user)
			throws MethodCanNotBeInvokedException {
		// The user is validated but not sent; the command carries only the index.
		checkUserType(user);

		// Waits for a 40-element reply, unlike the default length used by the other commands.
		int[] rawRxCmdList = mConnection.sendAndReceive(MeterCmdService.createTx77Cmd(index),
				40);
		return MeterCmdService.parseRx77CmdToWeightScaleRec(rawRxCmdList);
	}

}
