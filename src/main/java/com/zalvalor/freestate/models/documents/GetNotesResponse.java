package com.zalvalor.freestate.models.documents;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model for the notes of a patient.
 */
public class GetNotesResponse {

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
         * The key is the singular "note" but holds a list, and each element's own key is also
         * "note".
         */
        @SerializedName("note")
        @Expose
        private List<NotesData> note;

        public List<NotesData> getNote() {
            return note;
        }
    }
}
