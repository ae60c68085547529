package com.zalvalor.freestate.models.deleteaccount;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for the answer to deleting the account.
 */
public class DeleteAccountData {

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
         * Boxed Boolean that is null when absent; Boolean.TRUE.equals(getDeleted()) avoids an
         * unboxing failure.
         */
        @SerializedName("deleted")
        @Expose
        private Boolean deleted;

        public Boolean getDeleted() {
            return deleted;
        }
    }
}
