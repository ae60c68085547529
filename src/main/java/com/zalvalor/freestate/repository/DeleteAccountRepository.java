package com.zalvalor.freestate.repository;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.PrivateConstants;
import com.zalvalor.freestate.models.deleteaccount.DeleteAccountData;
import com.zalvalor.freestate.retrofit.RetrofitApiService;
import com.zalvalor.freestate.retrofit.RetrofitClient;
import com.zalvalor.freestate.utils.GlobalMethods;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Issues the delete-account request for a patient id, which is passed as a call argument rather
 * than in a JSON body.
 */
public class DeleteAccountRepository {

    private final RetrofitApiService.DeleteAccount apiRequest = RetrofitClient.getRetrofitInstance().create(RetrofitApiService.DeleteAccount.class);

    public LiveData<DeleteAccountData> deleteUserAccount(String patientID) {
        // Observers see a single emission: the parsed result, or null on network failure or a
        // non-2xx response.
        final MutableLiveData<DeleteAccountData> data = new MutableLiveData<>();
        // This JSON body is built but never passed to deleteAccount; only patientID goes in the
        // request.
        JSONObject jsonObject = new JSONObject();
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), String.valueOf(jsonObject));
        apiRequest.deleteAccount(ARHTTPClient.getBearerToken(), PrivateConstants.authToken, patientID).enqueue(new Callback<DeleteAccountData>() {
            @Override
            public void onResponse(@NonNull Call<DeleteAccountData> call, @NonNull Response<DeleteAccountData> response) {
                GlobalMethods.GlobalLogs("=deleteUserAccount call=", "=========deleteUserAccount=========" + call);
                GlobalMethods.GlobalLogs("=deleteUserAccount=", "=========deleteUserAccount=========" + response);
                data.setValue(response.body());
            }

            @Override
            public void onFailure(@NonNull Call<DeleteAccountData> call, @NonNull Throwable t) {
                // Null is emitted before logging, so observers are notified even if the log call
                // throws.
                data.setValue(null);
                GlobalMethods.GlobalLogs("=deleteUserAccount call 2=", "=========deleteUserAccount call 2=========" + call);
            }
        });
        return data;
    }

}
