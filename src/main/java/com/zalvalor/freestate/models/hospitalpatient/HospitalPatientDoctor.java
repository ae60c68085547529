package com.zalvalor.freestate.models.hospitalpatient;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model linking a hospital patient to an HCP and a hospital. Every field is a String,
 * including ids and age, so numeric JSON values come through as their text and comparisons must be
 * string comparisons.
 */
public class HospitalPatientDoctor {

    /**
     * Separate from id; the two identifiers are distinct keys in the payload and should not be
     * swapped.
     */
    @SerializedName("hcp_hospital_patient_id")
    @Expose
    private String hcpHospitalPatientId;
    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("hcp_id")
    @Expose
    private String hcpId;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("email")
    @Expose
    private String email;
    /**
     * Kept as text; convert explicitly before any arithmetic, and expect null when the key is
     * missing.
     */
    @SerializedName("age")
    @Expose
    private String age;
    @SerializedName("hcp_name")
    @Expose
    private String hcpName;
    @SerializedName("hcp_email")
    @Expose
    private String hcpEmail;
    @SerializedName("hospital_id")
    @Expose
    private String hospitalId;
    @SerializedName("hospital_name")
    @Expose
    private String hospitalName;
    @SerializedName("appointment_name")
    @Expose
    private String appointmentName;

    public String getHcpHospitalPatientId() {
        return hcpHospitalPatientId;
    }

    public void setHcpHospitalPatientId(String hcpHospitalPatientId) {
        this.hcpHospitalPatientId = hcpHospitalPatientId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getHcpId() {
        return hcpId;
    }

    public void setHcpId(String hcpId) {
        this.hcpId = hcpId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getHcpName() {
        return hcpName;
    }

    public void setHcpName(String hcpName) {
        this.hcpName = hcpName;
    }

    public String getHospitalId() {
        return hospitalId;
    }

    public void setHospitalId(String hospitalId) {
        this.hospitalId = hospitalId;
    }

    public String getHospitalName() {
        return hospitalName;
    }

    public void setHospitalName(String hospitalName) {
        this.hospitalName = hospitalName;
    }

    public String getHcpEmail() {
        return hcpEmail;
    }

    public void setHcpEmail(String hcpEmail) {
        this.hcpEmail = hcpEmail;
    }

    public String getAppointmentName() {
        return appointmentName;
    }

    public void setAppointmentName(String appointmentName) {
        this.appointmentName = appointmentName;
    }
}
