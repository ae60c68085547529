package com.zalvalor.freestate.models.videoinvite;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for whether the other side has ended a video call.
 */
public class GetUserCallStatusResponse {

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
         * Boxed Boolean that is null when absent; Boolean.TRUE.equals(getEndCall()) avoids an
         * unboxing failure.
         */
        @SerializedName("end_call")
        @Expose
        private Boolean endCall;

        public Boolean getEndCall() {
            return endCall;
        }
    }
}
