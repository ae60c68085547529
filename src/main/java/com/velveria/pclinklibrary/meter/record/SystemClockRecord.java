/*
 * Holds the meter clock parsed from a 0x23 reply; parseDate clears the calendar, so seconds and
 * milliseconds are 0.
 */
package com.velveria.pclinklibrary.meter.record;

import java.util.Date;
import java.util.List;

/**
 * The meter's clock, to the minute.
 */
public class SystemClockRecord extends AbstractRecord {
    private Date mSystemClockTime;

    public SystemClockRecord(List<int[]> rawRxCmdList, Date systemClockTime) {
        super(rawRxCmdList);
        mSystemClockTime = systemClockTime;
    }

    public Date getSystemClockTime() {
        return mSystemClockTime;
    }
}
