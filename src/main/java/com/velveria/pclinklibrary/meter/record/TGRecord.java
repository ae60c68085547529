package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryConstant;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.User;

import java.util.Date;
import java.util.List;

/**
 * TG record
 */
public class TGRecord extends AbstractRecordForBGExtra {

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
    public TGRecord(List<int[]> rawRxCmdList, Date measureTime, User user, boolean transmitted, double value, int codeNo, BloodGlucoseType type, int ambientValue) {
        // The normal range is 70..600.
        super(rawRxCmdList, measureTime, user, transmitted, value, codeNo, type, BloodGlucoseType.TG, ambientValue, PCLinkLibraryConstant.TG_LOW, PCLinkLibraryConstant.TG_HIGH);
    }
    /**
     * TG value
     * @return
     */
    public double getValue() {
        return mValue;
    }

    /**
     * Set TG value.
     * @param value
     */
    public void setValue(double value) {
        this.mValue = value;
    }

}
