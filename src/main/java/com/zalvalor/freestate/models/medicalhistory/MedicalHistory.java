/*
 * Combines free-text health answers with four lists of attached files. Each list uses its own
 * subtype of DoctorsNote, so lab, image and misc entries all parse the same id, name and
 * created_at keys yet stay separated by type. No setters exist, so everything stays as parsed.
 */
package com.zalvalor.freestate.models.medicalhistory;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model for a medical history; allow_contact_hcp is "1" or "0".
 */
public class MedicalHistory {

    @SerializedName("id")
    @Expose
    private String id;
    /**
     * This text field and the five after it are kept as free text with no format checks.
     */
    @SerializedName("past_health_problems")
    @Expose
    private String pastHealthProblems;
    @SerializedName("hospitalization")
    @Expose
    private String hospitalization;
    @SerializedName("current_medication")
    @Expose
    private String currentMedication;
    @SerializedName("obsolete_medication")
    @Expose
    private String obsoleteMedication;
    @SerializedName("medicine_allergy")
    @Expose
    private String medicineAllergy;
    @SerializedName("other_hcp")
    @Expose
    private String otherHcp;
    /**
     * A string rather than a boolean, so callers must compare the text "1". A missing key gives
     * null, which matches neither "1" nor "0".
     */
    @SerializedName("allow_contact_hcp")
    @Expose
    private String allowContactHcp;
    /**
     * This list and the three below are null, not empty, when their key is missing, so callers
     * must check before iterating; entries keep the JSON order.
     */
    @SerializedName("doctors_notes")
    @Expose
    private List<DoctorsNote> doctorsNotes;
    /**
     * Declared as Lab rather than DoctorsNote so that callers can tell entries from this key apart
     * by type, although the fields are the same.
     */
    @SerializedName("labs")
    @Expose
    private List<Lab> labs;
    @SerializedName("images")
    @Expose
    private List<Image> images;
    @SerializedName("misc")
    @Expose
    private List<Misc> misc;

    public String getId() {
        return id;
    }

    public String getPastHealthProblems() {
        return pastHealthProblems;
    }

    public String getHospitalization() {
        return hospitalization;
    }

    public String getCurrentMedication() {
        return currentMedication;
    }

    public String getObsoleteMedication() {
        return obsoleteMedication;
    }

    public String getMedicineAllergy() {
        return medicineAllergy;
    }

    public String getOtherHcp() {
        return otherHcp;
    }

    public String getAllowContactHcp() {
        return allowContactHcp;
    }

    public List<DoctorsNote> getDoctorsNotes() {
        return doctorsNotes;
    }

    public List<Lab> getLabs() {
        return labs;
    }

    public List<Image> getImages() {
        return images;
    }

    public List<Misc> getMisc() {
        return misc;
    }
}
