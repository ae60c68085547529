/*
 * Holds the patient's account, address and status values as Gson fills them from the keys in
 * @SerializedName, and hands them out through getters. Only hospital_patient, deleted_at and token
 * can be changed after parsing; every other value stays as parsed. Accessor names mix camelCase
 * with the snake_case of the JSON keys, so callers must use names such as getDeleted_at exactly as
 * written.
 */
package com.zalvalor.freestate.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for the signed-in patient, parsed from login, from patient/{id} and from the
 * TinyDB cache.
 */
public class Patient {

    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("email")
    @Expose
    private String email;
    @SerializedName("phone")
    @Expose
    private String phone;
    @SerializedName("sex")
    @Expose
    private String sex;
    /**
     * Kept as the raw JSON string; nothing here parses or checks its date format.
     */
    @SerializedName("date_of_birth")
    @Expose
    private String dateOfBirth;
    @SerializedName("address_line_1")
    @Expose
    private String addressLine1;
    @SerializedName("address_line_2")
    @Expose
    private String addressLine2;
    @SerializedName("city")
    @Expose
    private String city;
    @SerializedName("state")
    @Expose
    private String state;
    @SerializedName("zip")
    @Expose
    private String zip;
    @SerializedName("country")
    @Expose
    private String country;
    @SerializedName("timezone")
    @Expose
    private String timezone;
    @SerializedName("avatar")
    @Expose
    private String avatar;
    /**
     * Kept as text, so a step must be compared as a string (for example "2"), not as a number.
     */
    @SerializedName("onboarding_step")
    @Expose
    private String onboardingStep;
    @SerializedName("hospital_patient")
    @Expose
    private String hospitalPatient;
    /**
     * Null when the key is missing or JSON null; a caller can tell a live account from a deleted
     * one only by checking for null or content.
     */
    @SerializedName("deleted_at")
    @Expose
    private String deletedAt;
    @SerializedName("restored_at")
    @Expose
    private String restoredAt;
    /**
     * A primitive int, so a missing or null key leaves 0 and cannot be told apart from a real
     * zero; Gson also reads a numeric string such as "30" as 30, but a non-numeric string fails
     * the whole parse.
     */
    @SerializedName("delete_account_days")
    @Expose
    private int deleteAccountDays;
    /**
     * Unlike most fields it has a setter, so the value read from JSON can be replaced after
     * parsing; the change affects only this instance.
     */
    @SerializedName("token")
    @Expose
    private String token;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getSex() {
        return sex;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getZip() {
        return zip;
    }

    public String getCountry() {
        return country;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getOnboarding_step() {
        return onboardingStep;
    }

    public String getHospital_patient() {
        return hospitalPatient;
    }

    /**
     * Replaces the parsed hospital_patient text on this instance only.
     */
    public void setHospital_patient(String hospitalPatient) {
        this.hospitalPatient = hospitalPatient;
    }

    public String getDeleted_at() {
        return deletedAt;
    }

    /**
     * Passing null clears the deletion mark on this instance.
     */
    public void setDeleted_at(String deletedAt) {
        this.deletedAt = deletedAt;
    }

    public String getRestored_at() {
        return restoredAt;
    }

    public int getDelete_account_days() {
        return deleteAccountDays;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
