/*
 * Holds one cholesterol reading: the constructor passes it to the parent record with the CHOL
 * bounds, and the parent sets the value state once from them.
 */
package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryConstant;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.User;

import java.util.Date;
import java.util.List;

/**
 * CHOL(cholesterol)
 */
public class CHOLRecord extends AbstractRecordForBGExtra {

    public CHOLRecord(List<int[]> rawRxCmdList, Date measureTime, User user, boolean transmitted, double value, int codeNo, BloodGlucoseType type, int ambientValue) {
        super(rawRxCmdList, measureTime, user, transmitted, value, codeNo, type, BloodGlucoseType.CHOL, ambientValue, PCLinkLibraryConstant.CHOL_LOW, PCLinkLibraryConstant.CHOL_HIGH);
    }
    /**
     * CHOL
     * @return
     */
    public int getValue() {
        // The cast drops any fraction, so a stored 4.9 reads as 4.
        return (int) mValue;
    }

    /**
     * Set CHOL value.
     * @param value
     */
    public void setValue(int value) {
        // The value state set at construction is not recomputed here.
        mValue = value;
    }

}
