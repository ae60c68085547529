/*
 * Sends the subscription requests and turns each reply into a LiveData string. The three public
 * methods pass the bearer token, PrivateConstants.authToken and an id to their Retrofit service.
 * responseText, which the other repositories in this package share, enqueues the call and later
 * sets either the body text or null. Callers observe the returned LiveData; nothing blocks while
 * waiting for the reply.
 */
package com.zalvalor.freestate.repository;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.PrivateConstants;
import com.zalvalor.freestate.retrofit.RetrofitApiService;
import com.zalvalor.freestate.retrofit.RetrofitClient;
import com.zalvalor.freestate.utils.GlobalMethods;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Repository for the subscription requests; each call returns its own LiveData holding the raw
 * response text, or null on failure.
 */
public class SubscriptionDetailsRepository {

    /**
     * Each service is bound to the Retrofit instance current when this repository is built; after
     * a change of the API URL, a new repository is needed.
     */
    private final RetrofitApiService.GetSubscriptionWithId subscriptionWithId = RetrofitClient.getRetrofitInstance().create(RetrofitApiService.GetSubscriptionWithId.class);
    private final RetrofitApiService.GetSubscriptionInfo subscriptionInfo = RetrofitClient.getRetrofitInstance().create(RetrofitApiService.GetSubscriptionInfo.class);
    private final RetrofitApiService.CancelSubscription cancelSubscription = RetrofitClient.getRetrofitInstance().create(RetrofitApiService.CancelSubscription.class);

    public LiveData<String> getSubscriptionWithId(String subscriptionId) {
        return responseText(subscriptionWithId.getSubscriptionWithId(ARHTTPClient.getBearerToken(), PrivateConstants.authToken, subscriptionId));
    }

    public LiveData<String> getSubscriptionInfo(String patientId) {
        return responseText(subscriptionInfo.getSubscriptionInfo(ARHTTPClient.getBearerToken(), PrivateConstants.authToken, patientId));
    }

    public LiveData<String> cancelSubscription(String subscriptionId) {
        return responseText(cancelSubscription.cancelSubscription(ARHTTPClient.getBearerToken(), PrivateConstants.authToken, subscriptionId));
    }

    /*
     * Sends the request and posts the body text, or null for a non-2xx reply or a network failure
     * */
    static LiveData<String> responseText(Call<ResponseBody> request) {
        // A new LiveData for each call, so an observer sees only this request's reply. Until the
        // reply arrives it holds no value and observers are not called, so a later null always
        // means failure.
        final MutableLiveData<String> data = new MutableLiveData<>();
        request.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                try {
                    // For a non-2xx status Retrofit leaves body() null, so the text ends up null.
                    // string() reads the whole body once and closes it, which is why its result is
                    // kept.
                    String responseString = response.body() != null ? response.body().string() : null;
                    GlobalMethods.GlobalLogs("=response=", "=========response=========" + responseString);
                    // setValue rather than postValue works here because RetrofitClient runs
                    // callbacks on the main thread, where setValue must be called.
                    data.setValue(responseString);
                } catch (IOException e) {
                    e.printStackTrace();
                    data.setValue(null);
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                // Network errors and cancelled calls end up here alike, and the cause is dropped.
                data.setValue(null);
            }
        });
        return data;
    }
}
