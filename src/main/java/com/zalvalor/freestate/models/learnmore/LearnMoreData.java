package com.zalvalor.freestate.models.learnmore;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for the text of a learn-more page; description is HTML.
 */
public class LearnMoreData {

    /**
     * Raw HTML as sent; shown as plain text, the tags would appear too.
     */
    @SerializedName("description")
    @Expose
    private String description;

    public String getDescription() {
        return description;
    }
}
