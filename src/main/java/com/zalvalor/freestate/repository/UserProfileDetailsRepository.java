/*
 * Fetches one patient's profile through a Retrofit call whose path asks for with_hcps=true, and
 * hands the result to callers as LiveData. The call runs asynchronously, so the returned object
 * starts empty and receives one value when the callback fires: the parsed body, or null when
 * anything goes wrong.
 */
package com.zalvalor.freestate.repository;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.PrivateConstants;
import com.zalvalor.freestate.models.GetPatientProfileDetailsResponse;
import com.zalvalor.freestate.retrofit.RetrofitApiService;
import com.zalvalor.freestate.retrofit.RetrofitClient;
import com.zalvalor.freestate.utils.GlobalMethods;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserProfileDetailsRepository {

    /**
     * Built once per repository instance from the shared Retrofit client and reused for every
     * request this instance makes.
     */
    private final RetrofitApiService.GetUserProfileDetails apiRequest = RetrofitClient.getRetrofitInstance().create(RetrofitApiService.GetUserProfileDetails.class);

    /*
     * Loads the patient's profile details
     * { return a live data object holding the response, or null on failure}
     * */
    public LiveData<GetPatientProfileDetailsResponse> userProfileDetails(String patientId) {

        // A fresh LiveData per call, so each caller observes only its own request and nothing is
        // cached between calls.
        MutableLiveData<GetPatientProfileDetailsResponse> data = new MutableLiveData<>();

        //calling retrofit api
        apiRequest.getUserProfileDetails(ARHTTPClient.getBearerToken(), PrivateConstants.authToken, patientId).enqueue(new Callback<GetPatientProfileDetailsResponse>() {
            @Override
            public void onResponse(@NonNull Call<GetPatientProfileDetailsResponse> call, @NonNull Response<GetPatientProfileDetailsResponse> response) {
                GlobalMethods.GlobalLogs("=getResponse=", "=========getResponse=========" + response);
                try {
                    // Retrofit gives a null body for non-2xx responses, so an HTTP error reaches
                    // observers as null, the same as a network failure.
                    data.setValue(response.body());
                } catch (Exception e) {
                    e.printStackTrace();
                    data.setValue(null);
                }
            }

            @Override
            public void onFailure(@NonNull Call<GetPatientProfileDetailsResponse> call, @NonNull Throwable t) {
                // Network or parsing failures also deliver null, so observers cannot tell them
                // apart from an error response.
                data.setValue(null);
            }
        });
        return data;
    }


}
