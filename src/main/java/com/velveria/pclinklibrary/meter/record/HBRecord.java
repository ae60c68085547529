/*
 * Holds one hemoglobin reading as a double: the constructor gives the parent record the HB type
 * and HB bounds, and the parent sets the value state once from them.
 */
package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryConstant;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.User;

import java.util.Date;
import java.util.List;

/**
 * Hemoglobin (HB)
 */
public class HBRecord extends AbstractRecordForBGExtra {

    public HBRecord(List<int[]> rawRxCmdList, Date measureTime, User user, boolean transmitted, double value, int codeNo, BloodGlucoseType type, int ambientValue) {
        // A value of exactly 65535 makes the state Invalid whatever the bounds are.
        super(rawRxCmdList, measureTime, user, transmitted, value, codeNo, type, BloodGlucoseType.HB, ambientValue, PCLinkLibraryConstant.HB_LOW, PCLinkLibraryConstant.HB_HIGH);
    }

    /**
     * HB
     * @return
     */
    public double getValue() {
        return mValue;
    }

    /**
     * Set HB value.
     * @param value
     */
    public void setValue(double value) {
        // The state from construction stays unchanged.
        this.mValue = value;
    }

}
