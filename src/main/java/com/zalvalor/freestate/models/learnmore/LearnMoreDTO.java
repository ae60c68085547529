package com.zalvalor.freestate.models.learnmore;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model for a learn-more page.
 */
public class LearnMoreDTO {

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
         * May be null or empty even where a single page is expected.
         */
        @SerializedName("learn_more")
        @Expose
        private List<LearnMoreData> learnMore;

        public List<LearnMoreData> getLearnMore() {
            return learnMore;
        }
    }
}
