package com.zalvalor.freestate.models.policy;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model for the insurance policies of a patient.
 */
public class GetPolicyResponse {

    @SerializedName("data")
    @Expose
    private Data data;

    public Data getData() {
        return data;
    }

    /**
     * The "data" object of the response.
     */
    public static class Data {

        @SerializedName("policy")
        @Expose
        private List<PolicyData> policy;

        public List<PolicyData> getPolicy() {
            return policy;
        }
    }
}
