package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.exceptions.MethodCanNotBeInvokedException;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.service.MeterCmdService;

/**
 * This class defines the features of General Blood Pressure Meter.
 */
public class GeneralBpmMeter extends AbstractMeter {

	public GeneralBpmMeter(AbstractConnection connect, PCLinkLibraryEnum.MeterUsers meterUserInfo) {
		super(connect, meterUserInfo);
	}

	/**
	 * Construct a meter and apply the given timing settings to the connection.
	 */
	public GeneralBpmMeter(AbstractConnection connect, PCLinkLibraryEnum.MeterUsers meterUserInfo,
			int txOneByteDelay, int txCommandDelay, int rxTimeout, int retryTimes) {
		super(connect, meterUserInfo, txOneByteDelay, txCommandDelay, rxTimeout, retryTimes);
	}

	/**
	 * Reads the stored blood pressure record at index: 0x25 (time) then 0x26 (values).
	 */
	@Override
	public AbstractRecord getStorageDataRecord(int index, PCLinkLibraryEnum.User user)
			throws MethodCanNotBeInvokedException {
		// Checked first, so a rejected user sends no command.
		checkUserType(user);
		// Both commands use the same index and user. 0x25 holds the time and 0x26 the pressures.
		int[] rawRxCmd25 = mConnection.sendAndReceive(MeterCmdService.createTx25Cmd(index, user));
		int[] rawRxCmd26 = mConnection.sendAndReceive(MeterCmdService.createTx26Cmd(index, user));
		// Every record is parsed as blood pressure. The bit 7 flag in 0x25 is not consulted, and
		// parseDate masks it out of the hour.
		return MeterCmdService.parseRx25CmdAndRx26CmdToBpRec(user, rawRxCmd25, rawRxCmd26);
	}
}
