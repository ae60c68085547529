package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryConstant;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.User;

import java.util.Date;
import java.util.List;

/**
 * KT(Ketone)
 */
public class KTRecord extends AbstractRecordForBGExtra {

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
    public KTRecord(List<int[]> rawRxCmdList, Date measureTime, User user, boolean transmitted, double value, int codeNo, BloodGlucoseType type, int ambientValue) {
        // The normal range is 0.1..8.
        super(rawRxCmdList, measureTime, user, transmitted, value, codeNo, type, BloodGlucoseType.KETONE, ambientValue, PCLinkLibraryConstant.KT_LOW, PCLinkLibraryConstant.KT_HIGH);
    }

    public double getValue() {
        return mValue;
    }

    /**
     * Set KT value.
     * @param value
     */
    public void setValue(double value) {
        this.mValue = value;
    }

}
