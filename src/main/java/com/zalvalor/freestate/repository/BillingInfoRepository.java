/*
 * Fetches a patient's billing info by passing the bearer token, PrivateConstants.authToken and the
 * patient id to the Retrofit service, then handing the call to
 * SubscriptionDetailsRepository.responseText.
 */
package com.zalvalor.freestate.repository;

import androidx.lifecycle.LiveData;

import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.PrivateConstants;
import com.zalvalor.freestate.retrofit.RetrofitApiService;
import com.zalvalor.freestate.retrofit.RetrofitClient;

/**
 * Repository for the patient's invoices; returns the raw response text, or null on failure.
 */
public class BillingInfoRepository {

    /**
     * Bound to the Retrofit instance current when this repository is built, so a later change of
     * the API URL needs a new repository.
     */
    private final RetrofitApiService.GetBillingInfo apiRequest = RetrofitClient.getRetrofitInstance().create(RetrofitApiService.GetBillingInfo.class);

    public LiveData<String> getBillingInfo(String patientId) {
        return SubscriptionDetailsRepository.responseText(apiRequest.getBillingInfo(ARHTTPClient.getBearerToken(), PrivateConstants.authToken, patientId));
    }
}
