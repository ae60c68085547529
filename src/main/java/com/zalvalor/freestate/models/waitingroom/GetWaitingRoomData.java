package com.zalvalor.freestate.models.waitingroom;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for a waiting room entry. Most fields are strings, but hcp_id and leave_at are typed
 * Object because their JSON type is not fixed here.
 */
public class GetWaitingRoomData {

    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("patient_id")
    @Expose
    private String patientId;
    /**
     * Object lets Gson accept whatever JSON type arrives; a number becomes a Double, so callers
     * must check the runtime type before casting.
     */
    @SerializedName("hcp_id")
    @Expose
    private Object hcpId;
    @SerializedName("primary_hcp")
    @Expose
    private String primaryHcp;
    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("message")
    @Expose
    private String message;
    @SerializedName("patient_name")
    @Expose
    private String patientName;
    /**
     * Raw timestamp string, not parsed here.
     */
    @SerializedName("created_at")
    @Expose
    private String createdAt;
    /**
     * Object for the same reason as hcpId; typically null until a value is set, so check before
     * use.
     */
    @SerializedName("leave_at")
    @Expose
    private Object leaveAt;

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public Object getHcpId() {
        return hcpId;
    }

    public void setHcpId(Object hcpId) {
        this.hcpId = hcpId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Object getLeaveAt() {
        return leaveAt;
    }

    public void setLeaveAt(Object leaveAt) {
        this.leaveAt = leaveAt;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public String getPatientName() {
        return patientName;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public String getPrimaryHcp() {
        return primaryHcp;
    }

    public void setPrimaryHcp(String primaryHcp) {
        this.primaryHcp = primaryHcp;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

}
