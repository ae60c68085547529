package com.zalvalor.freestate.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model for the list of relationships a family member can have.
 */
public class RelationshipDTO {

    /**
     * Null when the response has no "data" object.
     */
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

        /**
         * Null rather than empty when the key is absent, so check it before iterating.
         */
        @SerializedName("relationship")
        @Expose
        private List<RelationshipData> relationship;

        public List<RelationshipData> getRelationship() {
            return relationship;
        }
    }
}
