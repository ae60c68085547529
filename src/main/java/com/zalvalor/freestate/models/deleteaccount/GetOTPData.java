package com.zalvalor.freestate.models.deleteaccount;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for the answer to sending the deletion code; sms_sent is "success" or a message.
 */
public class GetOTPData {

    /**
     * Compare with equals on the text; null when the key is missing.
     */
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

        /**
         * "success".equals(getSmsSent()) counts both a message and null as not sent.
         */
        @SerializedName("sms_sent")
        @Expose
        private String smsSent;

        public String getSmsSent() {
            return smsSent;
        }
    }
}
