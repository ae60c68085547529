package com.zalvalor.freestate.models.deleteaccount;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for the answer to paying the pending charges.
 */
public class GetPendingPaymentCompleteResponse {

    /**
     * Gson ignores keys with no matching field, so any other part of the answer is dropped.
     */
    @SerializedName("result")
    @Expose
    private String result;

    public String getResult() {
        return result;
    }
}
