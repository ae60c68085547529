/*
 * Holds one insurance policy as read from JSON: Gson fills each private field from the key in its
 * @SerializedName, and each getter returns that value unchanged. With no setters and no
 * constructor logic, the fields change only through deserialization, and a key missing from the
 * JSON leaves its field null.
 */
package com.zalvalor.freestate.models.policy;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.zalvalor.freestate.models.documents.FileData;
import java.util.List;

/**
 * Gson model for an insurance policy; is_primary "1" marks the secondary policy.
 */
public class PolicyData {

    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("provider")
    @Expose
    private String provider;
    @SerializedName("provider_name")
    @Expose
    private String providerName;
    @SerializedName("other_provider")
    @Expose
    private String otherProvider;
    @SerializedName("number")
    @Expose
    private String number;
    @SerializedName("holder_name")
    @Expose
    private String holderName;
    @SerializedName("holder_last_name")
    @Expose
    private String holderLastName;
    @SerializedName("group_policy_number")
    @Expose
    private String groupPolicyNumber;
    @SerializedName("policy_holder_address")
    @Expose
    private String policyHolderAddress;
    @SerializedName("provider_type")
    @Expose
    private String providerType;
    /**
     * Dates here and in dob stay as the raw JSON text; nothing in this class parses or checks
     * their format, so callers must do that themselves.
     */
    @SerializedName("policy_start_at")
    @Expose
    private String policyStartAt;
    @SerializedName("dob")
    @Expose
    private String dob;
    /**
     * A String, not a boolean, so any test on it has to compare text; null means the key was
     * absent.
     */
    @SerializedName("is_primary")
    @Expose
    private String isPrimary;
    /**
     * Null rather than an empty list when the JSON has no insurance_cards key, so check before
     * iterating.
     */
    @SerializedName("insurance_cards")
    @Expose
    private List<FileData> insuranceCards;

    public String getId() {
        return id;
    }

    public String getProvider() {
        return provider;
    }

    public String getProviderName() {
        return providerName;
    }

    public String getOtherProvider() {
        return otherProvider;
    }

    public String getNumber() {
        return number;
    }

    public String getHolderName() {
        return holderName;
    }

    public String getHolderLastName() {
        return holderLastName;
    }

    public String getGroupPolicyNumber() {
        return groupPolicyNumber;
    }

    public String getPolicyHolderAddress() {
        return policyHolderAddress;
    }

    public String getProviderType() {
        return providerType;
    }

    public String getPolicyStartAt() {
        return policyStartAt;
    }

    public String getDob() {
        return dob;
    }

    public String getIsPrimary() {
        return isPrimary;
    }

    public List<FileData> getInsuranceCards() {
        return insuranceCards;
    }
}
