package com.zalvalor.freestate.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model for the list of reasons for removing a doctor.
 */
public class ReasonDTO {

    /**
     * Null when the response has no "data" object, because Gson leaves absent fields unset.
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
         * Gson matches this key exactly as written, so its spelling must match the server's.
         */
        @SerializedName("resons")
        @Expose
        private List<Reson> resons;

        public List<Reson> getResons() {
            return resons;
        }
    }
}
