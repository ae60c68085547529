package com.zalvalor.freestate.repository;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.PrivateConstants;
import com.zalvalor.freestate.models.deleteaccount.GetOTPData;
import com.zalvalor.freestate.models.deleteaccount.VerifyOTPData;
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
 * Repository for the account-deletion one-time code flow: request, resend and verify. Each call
 * returns its own LiveData, which receives null on any failure.
 */
public class DeleteAccountOTPRepository {
    private final RetrofitApiService.GetOTPForDeleteAccount apiRequest = RetrofitClient.getRetrofitInstance().create(RetrofitApiService.GetOTPForDeleteAccount.class);
    private final RetrofitApiService.ResendOTPForDeleteAccount apiResendOtpRequest = RetrofitClient.getRetrofitInstance().create(RetrofitApiService.ResendOTPForDeleteAccount.class);
    private final RetrofitApiService.VerifyOTPForDeleteAccount apiVerifyOtpRequest = RetrofitClient.getRetrofitInstance().create(RetrofitApiService.VerifyOTPForDeleteAccount.class);

    /**
     * Emits the parsed body, or null on network failure or a non-2xx reply.
     */
    public LiveData<GetOTPData> getOTPDetails() {
        final MutableLiveData<GetOTPData> data = new MutableLiveData<>();
        apiRequest.getOTP(ARHTTPClient.getBearerToken(), PrivateConstants.authToken).enqueue(new Callback<GetOTPData>() {
            @Override
            public void onResponse(@NonNull Call<GetOTPData> call, @NonNull Response<GetOTPData> response) {
                GlobalMethods.GlobalLogs("=getNurseDashboardDetails=", "=========getNurseDashboardDetails=========" + response);
                data.setValue(response.body());
            }

            @Override
            public void onFailure(@NonNull Call<GetOTPData> call, @NonNull Throwable t) {
                data.setValue(null);
            }
        });
        return data;
    }


    /**
     * Uses a separate Retrofit interface from getOTPDetails, although both expose a method named
     * getOTP; keep the two services distinct.
     */
    public LiveData<GetOTPData> resendOTPDetails() {
        final MutableLiveData<GetOTPData> data = new MutableLiveData<>();
        apiResendOtpRequest.getOTP(ARHTTPClient.getBearerToken(), PrivateConstants.authToken).enqueue(new Callback<GetOTPData>() {
            @Override
            public void onResponse(@NonNull Call<GetOTPData> call, @NonNull Response<GetOTPData> response) {
                GlobalMethods.GlobalLogs("=getNurseDashboardDetails=", "=========getNurseDashboardDetails=========" + response);
                data.setValue(response.body());
            }

            @Override
            public void onFailure(@NonNull Call<GetOTPData> call, @NonNull Throwable t) {
                data.setValue(null);
            }
        });
        return data;
    }


    /**
     * Sends {"otp": otp} as JSON. The code is passed on unchanged; any format check is left to the
     * server.
     */
    public LiveData<VerifyOTPData> verifyOTPDetails(String otp) {
        final MutableLiveData<VerifyOTPData> data = new MutableLiveData<>();

        // put with a String value will not throw in practice; the catch only satisfies
        // JSONException.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("otp", otp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), String.valueOf(jsonObject));
        GlobalMethods.GlobalLogs("===json====", "========json=========" + jsonObject);

        apiVerifyOtpRequest.postVerifyOTP(ARHTTPClient.getBearerToken(), PrivateConstants.authToken, body).enqueue(new Callback<VerifyOTPData>() {
            @Override
            public void onResponse(@NonNull Call<VerifyOTPData> call, @NonNull Response<VerifyOTPData> response) {
                GlobalMethods.GlobalLogs("=getNurseDashboardDetails=", "=========getNurseDashboardDetails=========" + response);
                // A rejected code with an error status gives a null body, indistinguishable here
                // from a network failure.
                data.setValue(response.body());
            }

            @Override
            public void onFailure(@NonNull Call<VerifyOTPData> call, @NonNull Throwable t) {
                data.setValue(null);
            }
        });
        return data;
    }

}
