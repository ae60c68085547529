package com.velveria.pclinklibrary.meter.record;

import java.util.List;

/**
 * The meter's serial number, joined from the 0x27 and 0x28 replies.
 */
public class SerialNumberRecord extends AbstractRecord {
    /**
     * Sixteen upper-case hex digits: the four data ints of 0x27, then the four of 0x28.
     */
    private String mSerialNumber;

    public SerialNumberRecord(List<int[]> rawRxCmdList, String serialNumber) {
        super(rawRxCmdList);
        mSerialNumber = serialNumber;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }
}
