package com.zalvalor.freestate.models.calllog;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for call totals. The duration arrives as a preformatted string while the amount is
 * numeric.
 */
public class CallSummary {
    @SerializedName("total_call_duration")
    @Expose
    private String totalCallDuration;
    /**
     * Boxed Integer so a missing key reads as null rather than zero.
     */
    @SerializedName("total_call_amount")
    @Expose
    private Integer totalCallAmount;

    public String getTotalCallDuration() {
        return totalCallDuration;
    }

    public void setTotalCallDuration(String totalCallDuration) {
        this.totalCallDuration = totalCallDuration;
    }

    public Integer getTotalCallAmount() {
        return totalCallAmount;
    }

    public void setTotalCallAmount(Integer totalCallAmount) {
        this.totalCallAmount = totalCallAmount;
    }
}
