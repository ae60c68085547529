package com.zalvalor.freestate.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model for the members that can be dissociated from an insurance plan. The list is read
 * from the root of the response, not from "data".
 */
public class GetInsuranceDissociate {

    @SerializedName("insurance_dissociate")
    @Expose
    private List<InsuranceDissociate> insuranceDissociate;

    /**
     * Null, not an empty list, when the key is missing from the response.
     */
    public List<InsuranceDissociate> getInsuranceDissociate() {
        return insuranceDissociate;
    }
}
