package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

/**
 * This class defines the features of TD8002 SpO2 Meter.
 */
public class TD8002 extends GeneralSpO2Meter {

	/**
	 * Inherits GeneralSpO2Meter and adds only checkNewReading below.
	 */
	public TD8002(AbstractConnection connect, PCLinkLibraryEnum.MeterUsers meterUserInfo) {
		super(connect, meterUserInfo);
	}

	/**
	 * Construct a meter and apply the given timing settings to the connection.
	 */
	public TD8002(AbstractConnection connect, PCLinkLibraryEnum.MeterUsers meterUserInfo,
			int txOneByteDelay, int txCommandDelay, int rxTimeout, int retryTimes) {
		super(connect, meterUserInfo, txOneByteDelay, txCommandDelay, rxTimeout, retryTimes);
	}

	/**
	 * Whether the meter holds a reading: 1 when it has stored records, 0 when none.
	 */
	public int checkNewReading() {
		// Counts the current user's records through 0x2B. A reading already stored counts as new,
		// since only the count is checked.
		return getStorageNumberAndNewestIndex(PCLinkLibraryEnum.User.CurrentUser).getStorageNumber() > 0 ? 1 : 0;
	}
}
