package com.velveria.pclinklibrary.meter.record;

import java.util.List;

/**
 * The mask (hardware) version a meter reports in its 0x29 reply.
 */
public class MaskOrFirmwareVersionWithDateRecord extends AbstractRecord {
    /**
     * Data int 0 of the 0x29 reply, 0-255.
     */
    private int mMaskVersion;

    public MaskOrFirmwareVersionWithDateRecord(List<int[]> rawRxCmdList, int maskVersion) {
        super(rawRxCmdList);
        mMaskVersion = maskVersion;
    }

    public int getMaskVersion() {
        return mMaskVersion;
    }
}
