package com.velveria.pclinklibrary.meter.record;

import java.util.Date;
import java.util.List;

/**
 * SpO2 reading with pulse and an optional PI value.
 */
public class SpO2Record extends AbstractRecord {

    private Date mMeasureTime;
    private int mSpO2;
    private int mPI;
    private int mPulse;

    /**
     * Constructor, fix PI = 0
     *
     * @param rawRxCmdList Raw Rx cmd list.
     * @param measureTime  Record's time stamp.
     * @param spO2         SpO2 value.
     * @param pulse        pulse value.
     */
    public SpO2Record(List<int[]> rawRxCmdList, Date measureTime, int spO2, int pulse) {
        // mPI is never assigned here, so it stays 0.
        super(rawRxCmdList);
        this.mMeasureTime = measureTime;
        this.mSpO2 = spO2;
        this.mPulse = pulse;
    }

    /**
     * Constructor
     *
     * @param rawRxCmdList Raw Rx cmd list.
     * @param measureTime  Record's time stamp.
     * @param spO2         SpO2 value.
     * @param pulse        pulse value.
     * @param pi           PI value.
     */
    public SpO2Record(List<int[]> rawRxCmdList, Date measureTime, int spO2, int pulse, int pi) {
        super(rawRxCmdList);
        this.mMeasureTime = measureTime;
        this.mSpO2 = spO2;
        this.mPI = pi;
        this.mPulse = pulse;
    }

    public Date getMeasureTime() {
        return mMeasureTime;
    }

    public int getPulse() {
        return mPulse;
    }


    public int getSpO2() {
        return mSpO2;
    }

    public int getPI() {
        return mPI;
    }
}
