package com.zalvalor.freestate.models.medicalhistory;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model for the medical history of a patient.
 */
public class GetMedicalHistoryResponse {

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
         * Null rather than empty when the key is absent.
         */
        @SerializedName("medical_history")
        @Expose
        private List<MedicalHistory> medicalHistory;

        public List<MedicalHistory> getMedicalHistory() {
            return medicalHistory;
        }
    }
}
