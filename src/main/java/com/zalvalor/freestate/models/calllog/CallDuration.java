/*
 * Splits a call's length into separate hour, minute and second counts beside its charge. Nothing
 * here totals them, so a caller needing one length must combine them; for example 1, 5 and 30 give
 * 3930 seconds.
 */
package com.zalvalor.freestate.models.calllog;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson model for the length and charge of one call. Serializable, as CallLogData is.
 */
public class CallDuration implements Serializable {

    /**
     * A primitive int, so a missing key leaves 0.
     */
    @SerializedName("hours")
    @Expose
    private int hours;
    @SerializedName("minutes")
    @Expose
    private int minutes;
    @SerializedName("seconds")
    @Expose
    private int seconds;
    /**
     * Kept as text, not parsed as a number.
     */
    @SerializedName("call_charge")
    @Expose
    private String callCharge;

    public int getHours() {
        return hours;
    }

    public int getMinutes() {
        return minutes;
    }

    public int getSeconds() {
        return seconds;
    }

    public String getCallCharge() {
        return callCharge;
    }
}
