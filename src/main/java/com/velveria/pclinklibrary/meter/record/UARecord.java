package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryConstant;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.User;

import java.util.Date;
import java.util.List;

/**
 * UA(Uric Acid)
 */
public class UARecord extends AbstractRecordForBGExtra {

    /**
     * Constructor,
     * @param rawRxCmdList
     * @param measureTime
     * @param user
     * @param transmitted
     * @param value
     * @param codeNo
     * @param type
     * @param ambientValue
     */
    public UARecord(List<int[]> rawRxCmdList, Date measureTime, User user, boolean transmitted, double value, int codeNo, BloodGlucoseType type, int ambientValue) {
        // The raw value is divided by 10 before it is stored and classified. For example, 75
        // becomes 7.5, which is within 3.0..20.0. setValue does not divide.
        super(rawRxCmdList, measureTime, user, transmitted, value / 10.0, codeNo, type, BloodGlucoseType.UA, ambientValue, PCLinkLibraryConstant.UA_LOW, PCLinkLibraryConstant.UA_HIGH);
    }

    /**
     * UA.
     * @return
     */
    public double getValue() {
        return mValue;
    }

    /**
     * Set UA value.
     * @param value
     */
    public void setValue(double value) {
        this.mValue = value;
    }

}
