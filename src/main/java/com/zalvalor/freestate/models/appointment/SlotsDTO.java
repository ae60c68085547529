package com.zalvalor.freestate.models.appointment;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model for slots grouped by time of day. Each list stays null when its key is absent from
 * the JSON, so callers must null-check before iterating.
 */
public class SlotsDTO {

    @SerializedName("morning")
    @Expose
    private List<SlotsData> morning = null;
    @SerializedName("afternoon")
    @Expose
    private List<SlotsData> afternoon = null;
    @SerializedName("evening")
    @Expose
    private List<SlotsData> evening = null;

    public List<SlotsData> getMorning() {
        return morning;
    }

    public void setMorning(List<SlotsData> morning) {
        this.morning = morning;
    }

    public List<SlotsData> getAfternoon() {
        return afternoon;
    }

    public void setAfternoon(List<SlotsData> afternoon) {
        this.afternoon = afternoon;
    }

    public List<SlotsData> getEvening() {
        return evening;
    }

    public void setEvening(List<SlotsData> evening) {
        this.evening = evening;
    }

}
