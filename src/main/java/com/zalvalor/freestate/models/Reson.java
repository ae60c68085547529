package com.zalvalor.freestate.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for one reason for removing a doctor; need_description "1" asks for a description.
 */
public class Reson {

    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("title")
    @Expose
    private String title;
    /**
     * Compare as text, as in "1".equals(getNeedDescription()), which also gives false for null.
     */
    @SerializedName("need_description")
    @Expose
    private String needDescription;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getNeedDescription() {
        return needDescription;
    }
}
