package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryConstant;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.User;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.ValueState;

import java.util.Date;
import java.util.List;

/**
 * Glucose record with an int value and fixed bounds of 20..600. It is not part of the
 * AbstractRecordForBGExtra family.
 */
public class BloodGlucoseRecord extends AbstractRecord {
    private int mCodeNo;
    private Date mMeasureTime;
    private int mGlucoseValue;
    private BloodGlucoseType mType;
    private BloodGlucoseType mType2;
    private int mAmbientValue;
    private boolean mTransmitted;
    private User mUser;
    private double mLow;
    private double mHigh;
    private ValueState mValueState;

    /* Sub args */
    public BloodGlucoseType mSubArgType;
    public double mSubArgValue;
    public double mSubArgHigh;
    public double mSubArgLow;

    public BloodGlucoseType mSubArgType2;
    public double mSubArg2Value;
    public double mSubArg2High;
    public double mSubArg2Low;
    public BloodGlucoseType mSubArg2Type;
    public BloodGlucoseType mSubArg2Type2;
    /**
     * Constructor.
     * @param rawRxCmdList
     * @param measureTime
     * @param user
     * @param transmitted
     * @param glucoseValue
     * @param codeNo
     * @param bloodGlucoseType
     * @param bloodGlucoseType2
     * @param ambientValue
     */
    public BloodGlucoseRecord(List<int[]> rawRxCmdList, Date measureTime, User user, boolean transmitted, int glucoseValue, int codeNo, BloodGlucoseType bloodGlucoseType, BloodGlucoseType bloodGlucoseType2, int ambientValue) {
        super(rawRxCmdList);
        mMeasureTime = measureTime;
        mUser = user;
        mTransmitted = transmitted;
        mGlucoseValue = glucoseValue;
        mCodeNo = codeNo;
        mType = bloodGlucoseType;
        mType2 = bloodGlucoseType2;
        mAmbientValue = ambientValue;

        // The bounds are fixed here and the constructor does not take them as arguments.
        mLow = PCLinkLibraryConstant.BG_LOW;
        mHigh = PCLinkLibraryConstant.BG_HIGH;
        // 65535 means invalid. Otherwise a value below 20 is Low, above 600 is High, and 20..600
        // inclusive is Normal. For example, 600 is Normal and 601 is High.
        if (glucoseValue == 65535) {
            mValueState = ValueState.Invalid;
        } else {
            if (glucoseValue < mLow) {
                mValueState = ValueState.Low;
            }else if (glucoseValue > mHigh) {
                mValueState = ValueState.High;
            } else {
                mValueState = ValueState.Normal;
            }

        }
    }

    /**
     * Ambient value.
     * @return
     */
    public int getAmbientValue() {
        return mAmbientValue;
    }

    /**
     * Code no.
     * @return
     */
    public int getCodeNo() {
        return mCodeNo;
    }

    /**
     * The value of glucose. Take this value together with the unit.
     * @return The value of glucose.
     */
    public int getGlucoseValue() {
        return mGlucoseValue;
    }

    /**
     * The value of glucose. Take this value together with the unit.
     * @return The value of glucose.
     */
    public double getValue() {
        // The same stored int as getGlucoseValue, widened to double.
        return mGlucoseValue;
    }

    /**
     * test time.
     * @return
     */
    public Date getMeasureTime() {
        return mMeasureTime;
    }
    /**
     * test type.
     * @return
     */
    public BloodGlucoseType getType() {
        return mType;
    }
    /**
     * test type.
     * @return
     */
    public BloodGlucoseType getType2() {
        return mType2;
    }

    /**
     * test value state.
     * @return
     */
    public ValueState getValueState() {
        return mValueState;
    }

    /**
     * The user of the blood glucose to indicate the test.
     * @return The user.
     */
    public User getUser() {
        return mUser;
    }
    /**
     * Whether the data has been transferred.
     * @return Whether the value has been transferred.
     */
    public boolean isTransmitted() {
        return mTransmitted;
    }
    /**
     * Lower bound of the normal value.
     * @return The value of low.
     */
    public double getLow() {
        return mLow;
    }
    /**
     * Upper bound of the normal value.
     * @return The value of high.
     */
    public double getHigh() {
        return mHigh;
    }

    /**
     * Set the value of glucose value.
     * @param value
     */
    public void setValue(int value) {
        // The state set in the constructor is not recomputed. Call setValueState to keep it
        // consistent.
        mGlucoseValue = value;
    }

    /**
     * Set the value of ValueState.
     * @param valueState
     */
    public void setValueState(ValueState valueState) {
        mValueState = valueState;
    }

    /**
     * Set the value of Low.
     * @param low
     */
    public void setLow(double low) {
        // Changing a bound does not reclassify the stored value.
        mLow = low;
    }
    /**
     * Set the value of high.
     * @param high
     */
    public void setHigh(double high) {
        mHigh = high;
    }

}
