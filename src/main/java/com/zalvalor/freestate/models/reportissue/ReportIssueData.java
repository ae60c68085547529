/*
 * Holds one reported issue as parsed from JSON; Gson fills each field from its @SerializedName
 * key, each getter returns it as is, and an absent key leaves the field null.
 */
package com.zalvalor.freestate.models.reportissue;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for one reported issue; attachments is a comma-separated list of file ids.
 */
public class ReportIssueData {

    @SerializedName("summary")
    @Expose
    private String summary;
    @SerializedName("description")
    @Expose
    private String description;
    @SerializedName("created_at")
    @Expose
    private String createdAt;
    @SerializedName("app_version")
    @Expose
    private String appVersion;
    @SerializedName("status")
    @Expose
    private String status;
    /**
     * A single String rather than a list, so a caller must split it, and must handle null when the
     * key is missing.
     */
    @SerializedName("attachments")
    @Expose
    private String attachments;

    public String getSummary() {
        return summary;
    }

    public String getDescription() {
        return description;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getStatus() {
        return status;
    }

    public String getAttachments() {
        return attachments;
    }
}
