package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

/**
 * Blood pressure meter with mask version 3.
 */
public class GeneralBpmMeter_V3 extends GeneralBpmMeter {

	/**
	 * Adds no behaviour: commands and parsing are those of GeneralBpmMeter, and only the class
	 * marks mask version 3.
	 */
	public GeneralBpmMeter_V3(AbstractConnection connect, PCLinkLibraryEnum.MeterUsers meterUserInfo) {
		super(connect, meterUserInfo);
	}

	/**
	 * Construct a meter and apply the given timing settings to the connection.
	 */
	public GeneralBpmMeter_V3(AbstractConnection connect, PCLinkLibraryEnum.MeterUsers meterUserInfo,
			int txOneByteDelay, int txCommandDelay, int rxTimeout, int retryTimes) {
		super(connect, meterUserInfo, txOneByteDelay, txCommandDelay, rxTimeout, retryTimes);
	}
}
