/*
 * Holds one blood pressure reading that MeterCmdService builds from a 0x25 and 0x26 reply pair.
 * The raw frames of that pair go to AbstractRecord, and the class has no setters.
 */
package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.User;

import java.util.Date;
import java.util.List;

/**
 * Blood pressure reading: systolic and diastolic pressure in mmHg and pulse per minute.
 */
public class BloodPressureRecord extends AbstractRecord {
    /**
     * Parsed from the 0x25 reply, so seconds and milliseconds are 0.
     */
    private Date mMeasureTime;
    private User mUser;
    /**
     * Systolic comes from a two-int little-endian word, so it can exceed 255; diastolic and pulse
     * each come from a single data int.
     */
    private int mSystolicValue;
    private int mDiastolicValue;
    private int mPulseValue;

    public BloodPressureRecord(List<int[]> rawRxCmdList, Date measureTime, User user, int systolicValue, int diastolicValue, int pulseValue) {
        super(rawRxCmdList);
        mMeasureTime = measureTime;
        mUser = user;
        mSystolicValue = systolicValue;
        mDiastolicValue = diastolicValue;
        mPulseValue = pulseValue;
    }

    public Date getMeasureTime() {
        return mMeasureTime;
    }

    public User getUser() {
        return mUser;
    }

    public int getSystolicValue() {
        return mSystolicValue;
    }

    public int getDiastolicValue() {
        return mDiastolicValue;
    }

    public int getPulseValue() {
        return mPulseValue;
    }
}
