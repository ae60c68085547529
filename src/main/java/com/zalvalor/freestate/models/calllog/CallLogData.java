package com.zalvalor.freestate.models.calllog;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson model for one call log entry. Serializable, so it can be passed in an Intent or Bundle;
 * CallDuration must stay Serializable too or writing this object fails.
 */
public class CallLogData implements Serializable {
    @SerializedName("call_duration")
    @Expose
    private CallDuration callDuration;
    /**
     * Start and end times are kept as the raw strings the server sends; no parsing happens here.
     */
    @SerializedName("call_start_at")
    @Expose
    private String callStartAt;
    @SerializedName("call_end_at")
    @Expose
    private String callEndAt;
    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("hcp_name")
    @Expose
    private String hcpName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCallStartAt() {
        return callStartAt;
    }

    public void setCallStartAt(String callStartAt) {
        this.callStartAt = callStartAt;
    }

    public String getCallEndAt() {
        return callEndAt;
    }

    public void setCallEndAt(String callEndAt) {
        this.callEndAt = callEndAt;
    }

    public CallDuration getCallDuration() {
        return callDuration;
    }

    public void setCallDuration(CallDuration callDuration) {
        this.callDuration = callDuration;
    }

    public String getHcpName() {
        return hcpName;
    }

    public void setHcpName(String hcpName) {
        this.hcpName = hcpName;
    }
}
