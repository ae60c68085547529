package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.exceptions.MethodCanNotBeInvokedException;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;

/**
 * This class defines the features of General Infrared Thermometer.
 */
public class GeneralIRTMeter extends AbstractMeter {

	public GeneralIRTMeter(AbstractConnection connect, PCLinkLibraryEnum.MeterUsers meterUserInfo) {
		super(connect, meterUserInfo);
	}

	/**
	 * Construct a meter and apply the given timing settings to the connection.
	 */
	public GeneralIRTMeter(AbstractConnection connect, PCLinkLibraryEnum.MeterUsers meterUserInfo,
			int txOneByteDelay, int txCommandDelay, int rxTimeout, int retryTimes) {
		super(connect, meterUserInfo, txOneByteDelay, txCommandDelay, rxTimeout, retryTimes);
	}

	/**
	 * The library has no temperature record, so stored readings cannot be read from a
	 * thermometer.
	 */
	@Override
	public AbstractRecord getStorageDataRecord(int index, PCLinkLibraryEnum.User user)
			throws MethodCanNotBeInvokedException {
		// Always throws, for any index or user, before a command is sent. The connection is left
		// untouched.
		throw new MethodCanNotBeInvokedException("Meter is not support the function");
	}
}
