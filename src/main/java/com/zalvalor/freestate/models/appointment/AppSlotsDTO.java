package com.zalvalor.freestate.models.appointment;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for a doctor's free appointment slots on one day.
 */
public class AppSlotsDTO {

    /**
     * Null when the response has no "data" object.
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
         * One SlotsDTO object, not a list, unlike most "data" wrappers here.
         */
        @SerializedName("slots")
        @Expose
        private SlotsDTO slots;

        public SlotsDTO getSlots() {
            return slots;
        }
    }
}
