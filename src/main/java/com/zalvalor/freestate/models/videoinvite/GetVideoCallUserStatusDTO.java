package com.zalvalor.freestate.models.videoinvite;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model for the status of each user invited to a video call.
 */
public class GetVideoCallUserStatusDTO {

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
         * One entry per invited user; null rather than empty when the key is absent.
         */
        @SerializedName("users")
        @Expose
        private List<VideoCallUserStatusData> users;

        public List<VideoCallUserStatusData> getUsers() {
            return users;
        }
    }
}
