package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.GenderType;

import java.util.Date;
import java.util.List;

/**
 * Weight scale record with two shapes. Fields that the chosen constructor does not fill stay 0 or
 * null. IsKnv tells which constructor was used.
 */
public class WeightScaleRecord extends AbstractRecord {
    private int mStableTime;
    private Date mMeasureTime;
    private int mCode;
    private GenderType mGender;
    private int mHeight;
    private double mWeight;
    private int mAge;
    private double mBmi;
    private int mBmr;
    private int mUser;
    private double mBf;
    private double mOffFat;
    private double mBw;
    private int mAmr;

    private double mMuscleRatio;
    private double mSkeletonWeight;


    private double mMoistureContent;


    private boolean mIsKnv;

    /**
     * Constructor
     * @param rawRxCmdList
     * @param stableTime
     * @param measureTime
     * @param code
     * @param gender
     * @param height
     * @param weight
     * @param age
     * @param bmi
     * @param bmr
     * @param bf
     * @param muscleRatio
     * @param skeletonWeight
     * @param bw
     * @param offFat
     * @param amr
     */
    public WeightScaleRecord(List<int[]> rawRxCmdList, int stableTime, Date measureTime, int code, GenderType gender, int height, double weight, int age, double bmi, int bmr, double bf, double muscleRatio, double skeletonWeight, double bw, double offFat, int amr) {
        // mUser and mMoistureContent are never set here, so they read as 0.
        super(rawRxCmdList);
        mStableTime = stableTime;
        this.mMeasureTime = measureTime;
        this.mCode = code;
        this.mGender = gender;
        this.mHeight = height;
        this.mWeight = weight;
        this.mAge = age;
        this.mBmi = bmi;
        this.mBmr = bmr;
        this.mBf = bf;
        this.mMuscleRatio = muscleRatio;
        this.mSkeletonWeight = skeletonWeight;
        this.mBw = bw;
        this.mOffFat = offFat;
        this.mAmr = amr;

        this.mIsKnv = false;
    }

    /**
     * Constructor, Knv weight scale.
     * @param rawRxCmdList
     * @param measureTime
     * @param code
     * @param gender
     * @param height
     * @param weight
     * @param age
     * @param bmi
     * @param bmr
     * @param bf
     * @param user
     * @param moistureContent
     * @param muscleRatio
     * @param skeletonWeight
     */
    public WeightScaleRecord(List<int[]> rawRxCmdList, Date measureTime, int code, GenderType gender,
                             int height, double weight, int age, double bmi, int bmr, double bf, int user, double moistureContent, double muscleRatio, double skeletonWeight) {
        // mBw, mOffFat and mAmr are never set here, so they read as 0. mStableTime is set to 0
        // explicitly.
        super(rawRxCmdList);
        this.mMeasureTime = measureTime;
        this.mStableTime = 0;
        this.mCode = code;
        this.mGender = gender;
        this.mHeight = height;
        this.mWeight = weight;
        this.mAge = age;
        this.mBmi = bmi;
        this.mBmr = bmr;
        this.mBf = bf;
        this.mUser = user;
        this.mMoistureContent = moistureContent;
        this.mMuscleRatio = muscleRatio;
        this.mSkeletonWeight = skeletonWeight;

        this.mIsKnv = true;
    }

    /**
     * user's age.
     *
     * @return user age: Integer type
     */
    public int getAge() {
        return mAge;
    }

    /**
     *
     * @return body fat
     */
    public double getBf() {
        return mBf;
    }

    public double getBw() {
        return mBw;
    }

    /**
     * off fat
     *
     * @return
     */
    public double getOffFat() {
        return mOffFat;
    }

    /**
     * Amr
     * @return
     */
    public int getAmr() {
        return mAmr;
    }

    /**
     * bmi value
     *
     * @return double type.
     */
    public double getBmi() {
        return mBmi;
    }

    /**
     * bmr value
     *
     * @return int type.
     */
    public int getBmr() {
        return mBmr;
    }

    /**
     * code no.
     *
     * @return code no: Integer type.
     */
    public int getCode() {
        return mCode;
    }

    /**
     * gender of user.
     *
     * @return gender: GenderType type.
     */
    public GenderType getGender() {
        return mGender;
    }

    /**
     * user's height.
     *
     * @return user's height: int type.
     */
    public int getHeight() {
        return mHeight;
    }

    /**
     * stable time.
     *
     * @return stable time: int type.
     */
    public int getStableTime() {
        return mStableTime;
    }

    /**
     * Measure time
     *
     * @return measure time: Date type.
     */
    public Date getMeasureTime() {
        return mMeasureTime;
    }

    /**
     * Measure value, User weight
     *
     * @return measure value: double type.
     */
    public double getWeight() {
        return mWeight;
    }


    /**
     * This value is set only by the Knv constructor.
     */
    public int getUser() {
        return mUser;
    }

    public double getMoistureContent() {
        return mMoistureContent;
    }

    public double getMuscleRatio() {
        return mMuscleRatio;
    }

    public double getSkeletonWeight() {
        return mSkeletonWeight;
    }

    /**
     * Returns true only for records built with the Knv constructor.
     */
    public boolean IsKnv() {
        return mIsKnv;
    }
}
