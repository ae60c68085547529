package com.zalvalor.freestate.models.documents;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model for the uploads of a patient.
 */
public class GetAttachmentResponse {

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
        @SerializedName("upload")
        @Expose
        private List<UploadFileData> upload;

        public List<UploadFileData> getUpload() {
            return upload;
        }
    }
}
