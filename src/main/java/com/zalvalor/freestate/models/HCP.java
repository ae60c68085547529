package com.zalvalor.freestate.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model for a doctor. The screens read most values as public fields named as the JSON keys;
 * is_primary must arrive as a JSON boolean.
 */
public class HCP {

    /**
     * These fields have no annotations, so Gson matches them by field name. Renaming one stops it
     * from being filled.
     */
    public String id;
    public String name;
    public String city;
    public String avatar;
    public String avatar_url;
    /**
     * A missing key leaves false.
     */
    public boolean is_primary;
    public String specialist_amount;

    @SerializedName("specialties")
    @Expose
    private List<Specialty> specialties = null;

    public List<Specialty> getSpecialties() {
        return specialties;
    }

    /**
     * One specialty of the doctor.
     */
    public static class Specialty {

        @SerializedName("name")
        @Expose
        private String name;

        public String getName() {
            return name;
        }
    }
}
