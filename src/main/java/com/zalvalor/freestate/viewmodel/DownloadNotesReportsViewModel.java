/*
 * Fetches a patient's notes and reports for download through DownloadNotesReportsRepository and
 * returns the response as the LiveData that repository builds.
 */
package com.zalvalor.freestate.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.zalvalor.freestate.models.deleteaccount.GetDownloadNotesReportsResponse;
import com.zalvalor.freestate.repository.DownloadNotesReportsRepository;

public class DownloadNotesReportsViewModel extends AndroidViewModel {

    private LiveData<GetDownloadNotesReportsResponse> listDeleteAccountLiveData;
    private final DownloadNotesReportsRepository listRepository;

    public DownloadNotesReportsViewModel(@NonNull Application application) {
        super(application);
        listRepository = new DownloadNotesReportsRepository();
    }

    /**
     * The patientId is passed through unchecked, and the stored field is overwritten on each call
     * with the latest LiveData.
     */
    public LiveData<GetDownloadNotesReportsResponse> getDownloadNotesReports(String patientId) {
        listDeleteAccountLiveData = listRepository.getDownloadNotesReports(patientId);
        return listDeleteAccountLiveData;
    }
}
