/*
 * Pairs a payer's display name with its code string; both stay null when their keys are missing,
 * and nothing here trims or validates the code.
 */
package com.zalvalor.freestate.models.policy;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for one insurance payer.
 */
public class PayerCode {

    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("payer_code")
    @Expose
    private String payerCode;

    public String getName() {
        return name;
    }

    public String getPayerCode() {
        return payerCode;
    }
}
