/*
 * Unwraps "data" into the list of per-call entries and one summary object. getData is null when
 * the response has no "data", and each part is null when its key is absent, so callers must check
 * each level.
 */
package com.zalvalor.freestate.models.calllog;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model for the call log of a patient.
 */
public class GetCallLog {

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
         * Entries keep the order of the JSON array.
         */
        @SerializedName("call_history")
        @Expose
        private List<CallLogData> callHistory;
        @SerializedName("call_summary")
        @Expose
        private CallSummary callSummary;

        public List<CallLogData> getCallHistory() {
            return callHistory;
        }

        public CallSummary getCallSummary() {
            return callSummary;
        }
    }
}
