package com.zalvalor.freestate.models.deleteaccount;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for one call in the pending charges list shown before account deletion.
 */
public class CallDetailChargesData {
    @SerializedName("patient_name")
    @Expose
    private String patientName;
    /**
     * Boxed Integer fields stay null when the key is missing, so unboxing them without a check
     * throws.
     */
    @SerializedName("hcp_id")
    @Expose
    private Integer hcpId;
    @SerializedName("hcp_name")
    @Expose
    private String hcpName;
    @SerializedName("amount")
    @Expose
    private Integer amount;
    @SerializedName("plan_name")
    @Expose
    private String planName;
    @SerializedName("call_date")
    @Expose
    private String callDate;

    public String getPatientName() {
        return patientName;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public Integer getHcpId() {
        return hcpId;
    }

    public void setHcpId(Integer hcpId) {
        this.hcpId = hcpId;
    }

    public String getHcpName() {
        return hcpName;
    }

    public void setHcpName(String hcpName) {
        this.hcpName = hcpName;
    }

    public Integer getAmount() {
        return amount;
    }

    public void setAmount(Integer amount) {
        this.amount = amount;
    }

    public String getPlanName() {
        return planName;
    }

    public void setPlanName(String planName) {
        this.planName = planName;
    }

    public String getCallDate() {
        return callDate;
    }

    public void setCallDate(String callDate) {
        this.callDate = callDate;
    }
}
