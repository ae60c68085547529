/*
 * Holds a file's id and display name as strings; only the id has a setter, so the name stays as
 * parsed.
 */
package com.zalvalor.freestate.models.documents;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for an uploaded file.
 */
public class FileData {

    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("name")
    @Expose
    private String name;

    public String getId() {
        return id;
    }

    /**
     * Replaces the parsed id on this instance only.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }
}
