/*
 * Carries one invited user's type, status and name, filled by Gson from the matching JSON keys;
 * each getter returns the raw string, or null when its key was missing.
 */
package com.zalvalor.freestate.models.videoinvite;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for one user invited to a video call.
 */
public class VideoCallUserStatusData {

    @SerializedName("type")
    @Expose
    private String type;
    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("user_name")
    @Expose
    private String userName;

    public String getType() {
        return type;
    }

    public String getStatus() {
        return status;
    }

    public String getUserName() {
        return userName;
    }
}
