package com.zalvalor.freestate.repository;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.PrivateConstants;
import com.zalvalor.freestate.models.deleteaccount.GetDownloadNotesReportsResponse;
import com.zalvalor.freestate.retrofit.RetrofitApiService;
import com.zalvalor.freestate.retrofit.RetrofitClient;
import com.zalvalor.freestate.utils.GlobalMethods;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Requests downloadable notes and reports for one patient; the result is delivered once through
 * the returned LiveData.
 */
public class DownloadNotesReportsRepository {

    private final RetrofitApiService.GetDownloadNotesReports apiRequest = RetrofitClient.getRetrofitInstance().create(RetrofitApiService.GetDownloadNotesReports.class);


    /**
     * patientId is passed through as given. Observers get the parsed body, or null when the
     * request fails or the server returns an error status.
     */
    public LiveData<GetDownloadNotesReportsResponse> getDownloadNotesReports(String patientId) {
        final MutableLiveData<GetDownloadNotesReportsResponse> data = new MutableLiveData<>();
        apiRequest.getDownloadNotesReports(ARHTTPClient.getBearerToken(), PrivateConstants.authToken, patientId).enqueue(new Callback<GetDownloadNotesReportsResponse>() {
            @Override
            public void onResponse(@NonNull Call<GetDownloadNotesReportsResponse> call, @NonNull Response<GetDownloadNotesReportsResponse> response) {
                GlobalMethods.GlobalLogs("=getResponse=", "=========getResponse=========" + response);
                // Each call builds new LiveData, so repeated calls do not share or replay earlier
                // results.
                data.setValue(response.body());
            }

            @Override
            public void onFailure(@NonNull Call<GetDownloadNotesReportsResponse> call, @NonNull Throwable t) {
                data.setValue(null);
            }
        });
        return data;
    }
}
