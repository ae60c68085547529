package com.zalvalor.freestate.models.deleteaccount;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model for pending charges: the per-call rows plus the total the server reports.
 */
public class PendingChargeData {
    /**
     * Stays null when the key is absent; an empty JSON array gives an empty list instead.
     */
    @SerializedName("call_details")
    @Expose
    private List<CallDetailChargesData> callDetails = null;
    /**
     * Server-supplied total, not computed from callDetails here, so the two are not checked
     * against each other.
     */
    @SerializedName("total_amount")
    @Expose
    private Integer totalAmount;

    public List<CallDetailChargesData> getCallDetails() {
        return callDetails;
    }

    public void setCallDetails(List<CallDetailChargesData> callDetails) {
        this.callDetails = callDetails;
    }

    public Integer getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(Integer totalAmount) {
        this.totalAmount = totalAmount;
    }
}
