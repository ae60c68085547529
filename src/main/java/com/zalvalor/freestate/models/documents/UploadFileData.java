/*
 * Links an upload record's own id to the file it points at. That file is given twice: as a file_id
 * string and as a nested file object.
 */
package com.zalvalor.freestate.models.documents;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for one uploaded document of a patient.
 */
public class UploadFileData {

    @SerializedName("id")
    @Expose
    private String id;
    /**
     * file_id and file.id are separate JSON keys; nothing here checks that they match.
     */
    @SerializedName("file_id")
    @Expose
    private String fileId;
    @SerializedName("file")
    @Expose
    private FileData file;

    public String getId() {
        return id;
    }

    public String getFileId() {
        return fileId;
    }

    public FileData getFile() {
        return file;
    }
}
