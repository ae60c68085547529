/*
 * Unwraps "data" through hcp_hospital_patient into two lists. It reuses NotesData and
 * UploadFileData from the documents package, so notes and files parse here exactly as they do for
 * a patient's own documents.
 */
package com.zalvalor.freestate.models.hospitalpatient;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.zalvalor.freestate.models.documents.NotesData;
import com.zalvalor.freestate.models.documents.UploadFileData;
import java.util.List;

/**
 * Gson model for a hospital patient's notes and documents.
 */
public class GetHospitalPatientDocumentResponse {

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
         * Null when the key is missing. Callers must null-check both getData and
         * getHcpHospitalPatient before reading either list.
         */
        @SerializedName("hcp_hospital_patient")
        @Expose
        private HcpHospitalPatient hcpHospitalPatient;

        public HcpHospitalPatient getHcpHospitalPatient() {
            return hcpHospitalPatient;
        }
    }

    /**
     * The notes and the uploaded files.
     */
    public static class HcpHospitalPatient {

        /**
         * Null rather than empty when the key is missing; entries keep the JSON order.
         */
        @SerializedName("notes")
        @Expose
        private List<NotesData> notes;
        /**
         * Read from the key "file_upload", whereas GetAttachmentResponse reads the same element
         * type from "upload".
         */
        @SerializedName("file_upload")
        @Expose
        private List<UploadFileData> fileUpload;

        public List<NotesData> getNotes() {
            return notes;
        }

        public List<UploadFileData> getFileUpload() {
            return fileUpload;
        }
    }
}
