/*
 * Wraps one note's text in a single field; it stays null when the "note" key is missing.
 */
package com.zalvalor.freestate.models.documents;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for one note.
 */
public class NotesData {

    @SerializedName("note")
    @Expose
    private String note;

    public String getNote() {
        return note;
    }
}
