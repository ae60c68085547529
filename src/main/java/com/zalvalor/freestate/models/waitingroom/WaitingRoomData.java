package com.zalvalor.freestate.models.waitingroom;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for a waiting room entry.
 */
public class WaitingRoomData {

    /**
     * Kept as given in the reply, and null when "id" is absent.
     */
    @SerializedName("id")
    @Expose
    private String id;

    public String getId() {
        return id;
    }
}
