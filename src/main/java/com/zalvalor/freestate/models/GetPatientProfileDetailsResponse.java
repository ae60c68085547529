package com.zalvalor.freestate.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for patient/{id}; message is shown when result is "error".
 */
public class GetPatientProfileDetailsResponse {

    /**
     * Compared as text, for example against "error".
     */
    @SerializedName("result")
    @Expose
    private String result;
    @SerializedName("message")
    @Expose
    private String message;
    /**
     * Null when the response has no "data" object, and getPatient can be null as well.
     */
    @SerializedName("data")
    @Expose
    private Data data;

    public String getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

    public Data getData() {
        return data;
    }

    /**
     * The "data" object of the response.
     */
    public static class Data {

        @SerializedName("patient")
        @Expose
        private Patient patient;

        public Patient getPatient() {
            return patient;
        }
    }
}
