/*
 * Carries the top-level result string and a nested data object holding the verification status and
 * a message. Both are plain strings with no values checked here, so any comparison happens in the
 * caller.
 */
package com.zalvalor.freestate.models.deleteaccount;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for the answer to checking the deletion code.
 */
public class VerifyOTPData {

    @SerializedName("result")
    @Expose
    private String result;
    @SerializedName("data")
    @Expose
    private Data data;

    public String getResult() {
        return result;
    }

    public Data getData() {
        return data;
    }

    /**
     * The "data" object of the response.
     */
    public static class Data {

        @SerializedName("otp_verification")
        @Expose
        private String otpVerification;
        /**
         * Sits inside data rather than at the top level, so it can only be read when data is
         * present.
         */
        @SerializedName("message")
        @Expose
        private String message;

        public String getOtpVerification() {
            return otpVerification;
        }

        public String getMessage() {
            return message;
        }
    }
}
