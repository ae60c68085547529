/*
 * Unwraps "data" into a list of the patient's doctors and one object with the stay details; each
 * is null when its key is missing.
 */
package com.zalvalor.freestate.models.hospitalpatient;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model for a hospital patient's doctors and stay details.
 */
public class GetHospitalPatientHCPResponse {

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
         * Parsed into HospitalPatientDoctor entries in the order of the JSON array.
         */
        @SerializedName("hcps")
        @Expose
        private List<HospitalPatientDoctor> hcps;
        /**
         * A single object, not a list, even though the doctors beside it form a list.
         */
        @SerializedName("hospital_patient_details")
        @Expose
        private HospitalPatientDetailsData hospitalPatientDetails;

        public List<HospitalPatientDoctor> getHcps() {
            return hcps;
        }

        public HospitalPatientDetailsData getHospitalPatientDetails() {
            return hospitalPatientDetails;
        }
    }
}
