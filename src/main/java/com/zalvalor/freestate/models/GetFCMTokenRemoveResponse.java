package com.zalvalor.freestate.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for the answer to removing the push token.
 */
public class GetFCMTokenRemoveResponse {

    /**
     * Raw result text, or null when the key is absent.
     */
    @SerializedName("result")
    @Expose
    private String result;

    public String getResult() {
        return result;
    }
}
