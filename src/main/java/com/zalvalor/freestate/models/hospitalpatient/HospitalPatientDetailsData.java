/*
 * Holds the name, contact, hospital and bed location of one stay. All values are strings with no
 * setters, so they stay as parsed.
 */
package com.zalvalor.freestate.models.hospitalpatient;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for the stay of a hospital patient.
 */
public class HospitalPatientDetailsData {

    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("email")
    @Expose
    private String email;
    @SerializedName("hospital_name")
    @Expose
    private String hospitalName;
    /**
     * Read from "gender", whereas Patient reads the matching value from "sex".
     */
    @SerializedName("gender")
    @Expose
    private String gender;
    /**
     * Kept as a string and never converted, so "42" and any non-numeric text are both stored
     * unchanged.
     */
    @SerializedName("age")
    @Expose
    private String age;
    /**
     * Room, floor and bed are three separate strings; nothing here joins them into one location.
     */
    @SerializedName("room")
    @Expose
    private String room;
    @SerializedName("floor")
    @Expose
    private String floor;
    @SerializedName("bed")
    @Expose
    private String bed;

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getHospitalName() {
        return hospitalName;
    }

    public String getGender() {
        return gender;
    }

    public String getAge() {
        return age;
    }

    public String getRoom() {
        return room;
    }

    public String getFloor() {
        return floor;
    }

    public String getBed() {
        return bed;
    }
}
