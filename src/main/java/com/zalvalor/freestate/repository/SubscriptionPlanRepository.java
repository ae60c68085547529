package com.zalvalor.freestate.repository;

import androidx.lifecycle.LiveData;

import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.PrivateConstants;
import com.zalvalor.freestate.retrofit.RetrofitApiService;
import com.zalvalor.freestate.retrofit.RetrofitClient;

/**
 * Repository for the plans, priced with an optional coupon; returns the raw response text, or
 * null on failure.
 */
public class SubscriptionPlanRepository {

    /**
     * Bound to the Retrofit instance current when this repository was made.
     */
    private final RetrofitApiService.GetSubscriptionPlan apiRequest = RetrofitClient.getRetrofitInstance().create(RetrofitApiService.GetSubscriptionPlan.class);

    public LiveData<String> getSubscriptionPlan(String coupon) {
        // A new LiveData per call, holding the body text, or null on failure or a non-2xx reply.
        return SubscriptionDetailsRepository.responseText(apiRequest.getSubscriptionPlan(ARHTTPClient.getBearerToken(), PrivateConstants.authToken, coupon));
    }
}
