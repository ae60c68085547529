package com.zalvalor.freestate.models.uploadfile;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.zalvalor.freestate.models.documents.FileData;

/**
 * Gson model for the answer to a file upload.
 */
public class UploadFileResponse {

    @SerializedName("result")
    @Expose
    private String result;
    @SerializedName("data")
    @Expose
    private Data data;

    public String getResult() {
        return result;
    }

    public Data getData() {
        return data;
    }

    /**
     * The "data" object of the response.
     */
    public static class Data {

        /**
         * Null when the answer has no file; check both result and this before using the id.
         */
        @SerializedName("file")
        @Expose
        private FileData file;

        public FileData getFile() {
            return file;
        }
    }
}
