package com.zalvalor.freestate.models.deleteaccount;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for the answer to restoring a deleted account; on "error" the message is
 * under data.errors.
 */
public class GetRestoreAccountResponse {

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
         * Both data and errors may be null, so check each before reading the message.
         */
        @SerializedName("errors")
        @Expose
        private Errors errors;

        public Errors getErrors() {
            return errors;
        }
    }

    /**
     * The "errors" object of the response data.
     */
    public static class Errors {

        /**
         * Declared beside Data rather than inside it, but reached through Data.getErrors().
         */
        @SerializedName("message")
        @Expose
        private String message;

        public String getMessage() {
            return message;
        }
    }
}
