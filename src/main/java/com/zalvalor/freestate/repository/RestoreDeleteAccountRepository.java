/*
 * Asks the server to restore a patient's account. restoreUserAccount wraps the patient id in a
 * JSON body, also passes it as a separate argument to the Retrofit call, and returns the LiveData
 * from SubscriptionDetailsRepository.responseText.
 */
package com.zalvalor.freestate.repository;

import androidx.lifecycle.LiveData;

import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.PrivateConstants;
import com.zalvalor.freestate.retrofit.RetrofitApiService;
import com.zalvalor.freestate.retrofit.RetrofitClient;

import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Repository for restoring an account being deleted; returns the raw response text, or null on
 * failure.
 */
public class RestoreDeleteAccountRepository {

    private final RetrofitApiService.RestoreDeleteAccount apiRequest = RetrofitClient.getRetrofitInstance().create(RetrofitApiService.RestoreDeleteAccount.class);

    public LiveData<String> restoreUserAccount(String patientId) {
        JSONObject jsonObject = new JSONObject();
        try {
            // A null patientId leaves the key out, because JSONObject drops null values, so the
            // body becomes {}.
            jsonObject.put("patient_id", patientId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Built even if the put failed, so the request still goes out.
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), String.valueOf(jsonObject));
        return SubscriptionDetailsRepository.responseText(apiRequest.restoreDeleteAccount(ARHTTPClient.getBearerToken(), PrivateConstants.authToken, patientId, body));
    }
}
