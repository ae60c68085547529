package com.velveria.pclinklibrary.meter.record;

import java.util.List;

/**
 * The 0x21 status reply of an SpO2 meter, kept raw.
 */
public class SpO2DeviceStatusRecord extends AbstractRecord {

    /**
     * Holds only the raw reply; no field is decoded.
     */
    public SpO2DeviceStatusRecord(List<int[]> rawRxCmdList) {
        super(rawRxCmdList);
    }
}
