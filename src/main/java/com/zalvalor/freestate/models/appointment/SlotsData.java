package com.zalvalor.freestate.models.appointment;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for one appointment slot; start and end are epoch seconds as text.
 */
public class SlotsData {

    /**
     * Parse before comparing: as text "999" sorts after "1000", but as numbers it comes first.
     */
    @SerializedName("start")
    @Expose
    private String start;
    @SerializedName("end")
    @Expose
    private String end;

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }
}
