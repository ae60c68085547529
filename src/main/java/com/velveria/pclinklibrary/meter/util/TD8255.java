/*
 * A TD8002 meter that changes only how checkNewReading decides that a new reading exists: it polls
 * the SpO2 value with a 0x49 request over the inherited connection.
 */
package com.velveria.pclinklibrary.meter.util;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.meter.TD8002;
import com.velveria.pclinklibrary.meter.record.SpO2Record;
import com.velveria.pclinklibrary.meter.service.MeterCmdService;

public class TD8255 extends TD8002 {

	public TD8255(AbstractConnection connection, PCLinkLibraryEnum.MeterUsers user) {
		super(connection, user);
	}

	public TD8255(AbstractConnection connection, PCLinkLibraryEnum.MeterUsers user, int timeout, int byteTimeout,
			int totalTimeout, int maxRetryTimes) {
		super(connection, user, timeout, byteTimeout, totalTimeout, maxRetryTimes);
	}
	
	@Override
	public int checkNewReading() {
		// Each call makes one 0x49 round trip and returns 1 when the parsed SpO2 value is
		// non-zero, otherwise 0.
		int status = 0;
		// checking SpO2 00 status
		SpO2Record spo2 = MeterCmdService.parseRx49Cmd(mConnection.sendAndReceive(MeterCmdService.createTx49Cmd()));
		if (spo2.getSpO2() != 0) {
			status = 1;
		}
		return status;
	}
}
