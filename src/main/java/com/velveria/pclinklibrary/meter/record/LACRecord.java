/*
 * Holds one lactate reading: the constructor supplies the LACTATE second type and the LAC bounds,
 * and the parent record classifies the value once as Invalid, Low, High or Normal.
 */
package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryConstant;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.User;

import java.util.Date;
import java.util.List;

/**
 * LA(Lactate)
 */
public class LACRecord extends AbstractRecordForBGExtra {

    public LACRecord(List<int[]> rawRxCmdList, Date measureTime, User user, boolean transmitted, double value, int codeNo, BloodGlucoseType type, int ambientValue) {
        super(rawRxCmdList, measureTime, user, transmitted, value, codeNo, type, BloodGlucoseType.LACTATE, ambientValue, PCLinkLibraryConstant.LAC_LOW, PCLinkLibraryConstant.LAC_HIGH);
    }

    public double getValue() {
        // Returns the stored double with no rounding.
        return mValue;
    }

    /**
     * Set LA value.
     * @param value
     */
    public void setValue(double value) {
        // The value state is not updated to match the new value.
        this.mValue = value;
    }
}
