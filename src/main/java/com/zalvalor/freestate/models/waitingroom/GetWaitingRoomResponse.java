package com.zalvalor.freestate.models.waitingroom;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model for the patient's pending waiting room entries.
 */
public class GetWaitingRoomResponse {

    /**
     * This is null when the reply has no "data" object, so getData() can return null.
     */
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
         * This is null, not empty, when "waiting_room" is absent. An empty JSON array gives an
         * empty list.
         */
        @SerializedName("waiting_room")
        @Expose
        private List<GetWaitingRoomData> waitingRoom;

        public List<GetWaitingRoomData> getWaitingRoom() {
            return waitingRoom;
        }
    }
}
