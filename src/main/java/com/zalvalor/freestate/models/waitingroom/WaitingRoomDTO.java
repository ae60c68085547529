package com.zalvalor.freestate.models.waitingroom;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for the answer to joining the waiting room.
 */
public class WaitingRoomDTO {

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
         * Here "waiting_room" is a single object, unlike the list in GetWaitingRoomResponse. It is
         * null when the key is absent.
         */
        @SerializedName("waiting_room")
        @Expose
        private WaitingRoomData waitingRoom;

        public WaitingRoomData getWaitingRoom() {
            return waitingRoom;
        }
    }
}
