package com.zalvalor.freestate.models.deleteaccount;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for the charges that must be paid before the account can be deleted.
 */
public class GetPendingChargesResponse {

    /**
     * Null when the response has no "data" object.
     */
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
         * One object, not a list; null when the key is missing.
         */
        @SerializedName("pending_charges")
        @Expose
        private PendingChargeData pendingCharges;

        public PendingChargeData getPendingCharges() {
            return pendingCharges;
        }
    }
}
