package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.User;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.ValueState;

import java.util.Date;
import java.util.List;

/**
 * Shared base for the extra blood tests on a glucose meter. Each subclass fixes type2 and the
 * low/high bounds.
 */
public class AbstractRecordForBGExtra extends AbstractRecord {
    private int mCodeNo;
    private Date mMeasureTime;
    private BloodGlucoseType mType;
    private BloodGlucoseType mType2;
    /**
     * This field is protected so subclasses can expose it with their own type, either int or
     * double.
     */
    protected double mValue;
    private boolean mTransmitted;
    private User mUser;
    private int mAmbientValue;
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
     * Constructor,
     * @param rawRxCmdList
     * @param measureTime
     * @param user
     * @param transmitted
     * @param value
     * @param codeNo
     * @param type
     * @param type2
     * @param ambientValue
     */
    public AbstractRecordForBGExtra(List<int[]> rawRxCmdList, Date measureTime, User user,
            boolean transmitted, double value, int codeNo, BloodGlucoseType type, BloodGlucoseType type2, int ambientValue, double low, double high) {
        super(rawRxCmdList);
        mMeasureTime = measureTime;
        mUser = user;
        mTransmitted = transmitted;
        mValue = value;
        mCodeNo = codeNo;
        mType = type;
        mType2 = type2;
        mAmbientValue = ambientValue;
        mLow = low;
        mHigh = high;
        // 65535 marks an invalid reading and is checked before the bounds. The bounds are
        // inclusive, so value == low or value == high counts as Normal. When low == high == 0, any
        // value above 0 is High.
        if (value == 65535) {
            mValueState = ValueState.Invalid;
        } else {
            if (value < low) {
                mValueState = ValueState.Low;
            }else if (value > high) {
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
     * The user of the blood glucose to indicate the test
     * @return
     */
    public User getUser() {
        return mUser;
    }
    /**
     * Whether the data has been transferred.
     * @return
     */
    public boolean isTransmitted() {
        return mTransmitted;
    }

    /**
     * Lower bound of the normal value.
     * @return
     */
    public double getLow() {
        return mLow;
    }

    /**
     * Upper bound of the normal value.
     * @return
     */
    public double getHigh() {
        return mHigh;
    }

    /**
     * The setters below do not recompute the state, so mValueState can fall out of step with mLow,
     * mHigh and mValue.
     */
    public void setValueState(ValueState valueState) {
        mValueState = valueState;
    }

    public void setLow(double low) {
        mLow = low;
    }

    public void setHigh(double high) {
        mHigh = high;
    }

}
