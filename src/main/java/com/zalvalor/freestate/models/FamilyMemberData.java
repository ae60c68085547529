/*
 * Read-only Gson model: Gson fills the fields and callers read them through getters. Every value
 * is kept as a String, including the flags is_kid, is_parent_policy and is_parent_cc and the age,
 * so callers compare text rather than booleans or numbers.
 */
package com.zalvalor.freestate.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for one family member or plan invite. An empty patient_id means the invite is
 * still pending.
 */
public class FamilyMemberData {

    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("email")
    @Expose
    private String email;
    /**
     * Kept as text, so checking it is a string comparison against whatever value the server sends.
     */
    @SerializedName("is_kid")
    @Expose
    private String isKid;
    @SerializedName("token")
    @Expose
    private String token;
    /**
     * A missing key leaves null rather than "", so a pending check needs to handle both.
     */
    @SerializedName("patient_id")
    @Expose
    private String patientId;
    @SerializedName("relationship")
    @Expose
    private String relationship;
    @SerializedName("relationship_name")
    @Expose
    private String relationshipName;
    @SerializedName("dob")
    @Expose
    private String dob;
    /**
     * Taken from the server as text; nothing here derives it from dob.
     */
    @SerializedName("age")
    @Expose
    private String age;
    @SerializedName("is_parent_policy")
    @Expose
    private String isParentPolicy;
    @SerializedName("is_parent_cc")
    @Expose
    private String isParentCc;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getIsKid() {
        return isKid;
    }

    public String getToken() {
        return token;
    }

    public String getPatientId() {
        return patientId;
    }

    public String getRelationship() {
        return relationship;
    }

    public String getRelationshipName() {
        return relationshipName;
    }

    public String getDob() {
        return dob;
    }

    public String getAge() {
        return age;
    }

    public String getIsParentPolicy() {
        return isParentPolicy;
    }

    /**
     * The getter ends in CC while the field is isParentCc. Gson works from the field and its
     * SerializedName, so the getter's name has no effect on parsing.
     */
    public String getIsParentCC() {
        return isParentCc;
    }
}
