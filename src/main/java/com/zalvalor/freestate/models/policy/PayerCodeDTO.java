package com.zalvalor.freestate.models.policy;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model for the list of insurance payers.
 */
public class PayerCodeDTO {

    @SerializedName("data")
    @Expose
    private Data data;

    public Data getData() {
        return data;
    }

    /**
     * The "data" object of the response.
     */
    public static class Data {

        /**
         * Null rather than empty when the key is absent.
         */
        @SerializedName("payers")
        @Expose
        private List<PayerCode> payers;

        public List<PayerCode> getPayers() {
            return payers;
        }
    }
}
