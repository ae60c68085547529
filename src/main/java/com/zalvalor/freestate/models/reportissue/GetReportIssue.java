package com.zalvalor.freestate.models.reportissue;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model for the issues a patient has reported.
 */
public class GetReportIssue {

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
         * Null rather than empty when the key is absent.
         */
        @SerializedName("issue_report")
        @Expose
        private List<ReportIssueData> issueReport;

        public List<ReportIssueData> getIssueReport() {
            return issueReport;
        }
    }
}
