package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

/**
 * This class defines the features of TD4255 Blood Glucose Meter.
 */
public class TD4255 extends GeneralBgmMeter {

	/**
	 * Inherits GeneralBgmMeter: records are blood tests, with the type taken from the 0x26 test
	 * code.
	 */
	public TD4255(AbstractConnection connect, PCLinkLibraryEnum.MeterUsers meterUserInfo) {
		super(connect, meterUserInfo);
	}

	/**
	 * Construct a meter and apply the given timing settings to the connection.
	 */
	public TD4255(AbstractConnection connect, PCLinkLibraryEnum.MeterUsers meterUserInfo,
			int txOneByteDelay, int txCommandDelay, int rxTimeout, int retryTimes) {
		super(connect, meterUserInfo, txOneByteDelay, txCommandDelay, rxTimeout, retryTimes);
	}
}
