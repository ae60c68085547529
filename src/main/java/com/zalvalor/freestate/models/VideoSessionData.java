package com.zalvalor.freestate.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for a recorded video session attached to an appointment.
 */
public class VideoSessionData {

    @SerializedName("id")
    @Expose
    private String id;

    public String getId() {
        return id;
    }

    /**
     * Lets a session entry be built locally from an id alone.
     */
    public void setId(String id) {
        this.id = id;
    }
}
