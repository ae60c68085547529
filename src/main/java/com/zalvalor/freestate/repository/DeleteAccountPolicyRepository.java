package com.zalvalor.freestate.repository;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.PrivateConstants;
import com.zalvalor.freestate.models.deleteaccount.GetDeletePolicyResponse;
import com.zalvalor.freestate.retrofit.RetrofitApiService;
import com.zalvalor.freestate.retrofit.RetrofitClient;
import com.zalvalor.freestate.utils.GlobalMethods;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fetches the deletion policy text. The LiveData gets the parsed body, or null on failure or a
 * non-2xx reply.
 */
public class DeleteAccountPolicyRepository {
    private final RetrofitApiService.GetDeleteAccountPolicy apiRequest = RetrofitClient.getRetrofitInstance().create(RetrofitApiService.GetDeleteAccountPolicy.class);


    public LiveData<GetDeletePolicyResponse> getDeleteAccountPolicy() {
        final MutableLiveData<GetDeletePolicyResponse> data = new MutableLiveData<>();
        apiRequest.getDeleteAccountPolicy(ARHTTPClient.getBearerToken(), PrivateConstants.authToken).enqueue(new Callback<GetDeletePolicyResponse>() {
            @Override
            public void onResponse(@NonNull Call<GetDeletePolicyResponse> call, @NonNull Response<GetDeletePolicyResponse> response) {
                GlobalMethods.GlobalLogs("=getResponse=", "=========getResponse=========" + response);
                // Retrofit runs this on the main thread, so setValue rather than postValue is
                // used.
                data.setValue(response.body());
            }

            @Override
            public void onFailure(@NonNull Call<GetDeletePolicyResponse> call, @NonNull Throwable t) {
                data.setValue(null);
            }
        });
        return data;
    }


}
