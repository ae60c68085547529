package com.zalvalor.freestate.models.deleteaccount;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for the account deletion policy; content is HTML.
 */
public class GetDeletePolicyResponse {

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
         * Raw HTML as sent; shown as plain text, the tags would appear too.
         */
        @SerializedName("content")
        @Expose
        private String content;

        public String getContent() {
            return content;
        }
    }
}
