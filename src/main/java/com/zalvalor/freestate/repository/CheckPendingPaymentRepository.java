package com.zalvalor.freestate.repository;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.PrivateConstants;
import com.zalvalor.freestate.models.deleteaccount.GetPendingChargesResponse;
import com.zalvalor.freestate.retrofit.RetrofitApiService;
import com.zalvalor.freestate.retrofit.RetrofitClient;
import com.zalvalor.freestate.utils.GlobalMethods;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Wraps the pending-payment lookup and the pay-outstanding call. Each method returns a fresh
 * LiveData that the Retrofit callback fills once.
 */
public class CheckPendingPaymentRepository {

    private final RetrofitApiService.CheckPendingPaymentDeleteAccount apiRequest = RetrofitClient.getRetrofitInstance().create(RetrofitApiService.CheckPendingPaymentDeleteAccount.class);
    private final RetrofitApiService.PayOutstandingPendingPayment payOutstandingPendingPayment = RetrofitClient.getRetrofitInstance().create(RetrofitApiService.PayOutstandingPendingPayment.class);


    /**
     * Posts the response body, or null on network failure. A non-2xx reply also yields null
     * because body() is null then, so observers cannot tell the two apart.
     */
    public LiveData<GetPendingChargesResponse> getPendingPayment(String id) {
        final MutableLiveData<GetPendingChargesResponse> data = new MutableLiveData<>();
        apiRequest.getPendingPayment(ARHTTPClient.getBearerToken(), PrivateConstants.authToken, id).enqueue(new Callback<GetPendingChargesResponse>() {
            @Override
            public void onResponse(@NonNull Call<GetPendingChargesResponse> call, @NonNull Response<GetPendingChargesResponse> response) {
                GlobalMethods.GlobalLogs("=getPendingChargesResponse=", "=========getPendingChargesResponse=========" + response);
                // setValue is allowed here because Retrofit on Android delivers enqueue callbacks
                // on the main thread.
                data.setValue(response.body());
            }

            @Override
            public void onFailure(@NonNull Call<GetPendingChargesResponse> call, @NonNull Throwable t) {
                data.setValue(null);
            }
        });
        return data;
    }

    /**
     * Sends {"patient_id": id} and emits the raw response text, not a parsed model, hence LiveData
     * of Object.
     */
    public LiveData<Object> payOutstandingPendingPayment(String patientID) {

        final MutableLiveData<Object> data = new MutableLiveData<>();

        // Building the body cannot fail for a String value; the catch only satisfies the checked
        // JSONException.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("patient_id", patientID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), String.valueOf(jsonObject));
        GlobalMethods.GlobalLogs("===json====", "========json=========" + jsonObject);

        payOutstandingPendingPayment.payOutstandingPendingPayment(ARHTTPClient.getBearerToken(), PrivateConstants.authToken, body).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                try {
                    if (response.body() != null) {

                        // the body can only be read once
                        String responseString = response.body().string();
                        data.setValue(responseString);
                        GlobalMethods.GlobalLogs("=payOutstandingPendingPayment=", "=========payOutstandingPendingPayment=========" + responseString);
                    } else {
                        // Null means no body, e.g. a non-2xx response; observers get the same null
                        // on network failure.
                        data.setValue(null);
                    }
                } catch (IOException e1) {
                    // If reading the body throws, nothing is emitted and observers keep waiting.
                    e1.printStackTrace();
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                data.setValue(null);
            }
        });
        return data;
    }
}
