package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.User;

import java.util.Date;
import java.util.List;

/**
 * Hematocrit ( HCT )
 */
public class HCTRecord extends AbstractRecordForBGExtra {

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
    public HCTRecord(List<int[]> rawRxCmdList, Date measureTime, User user, boolean transmitted, double value, int codeNo, BloodGlucoseType type, int ambientValue) {
        // With bounds 0..0, any positive value is High, 0 is Normal, and a negative value is Low.
        super(rawRxCmdList, measureTime, user, transmitted, value, codeNo, type, BloodGlucoseType.HEMATOCRIT, ambientValue, 0, 0);
    }

    /**
     * HCT.
     * @return
     */
    public int getValue() {
        // Truncates toward zero.
        return (int) mValue;
    }

    /**
     * Set HCT value.
     * @param value
     */
    public void setValue(int value) {
        mValue = value;
    }

    /**
     * according HCT value to calculation HB value
     * @return
     */
    public float calHbByHct(float hct) {
        // HB is HCT * 0.34, rounded down to one decimal. For example, 45 gives 15.3. The
        // calculation does not use mValue.
        return (float) (Math.floor(hct * 0.34f * 10) / 10);
    }

}
