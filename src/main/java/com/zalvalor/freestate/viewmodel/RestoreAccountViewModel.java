/*
 * Asks RestoreDeleteAccountRepository to restore a patient's account and returns its String reply
 * as LiveData.
 */
package com.zalvalor.freestate.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.zalvalor.freestate.repository.RestoreDeleteAccountRepository;

public class RestoreAccountViewModel extends AndroidViewModel {

    private LiveData<String> listDeleteAccountLiveData;
    private final RestoreDeleteAccountRepository listRepository;

    public RestoreAccountViewModel(@NonNull Application application) {
        super(application);
        listRepository = new RestoreDeleteAccountRepository();
    }

    /**
     * Each call goes to the repository again and overwrites the stored field, and the patientId is
     * not checked here.
     */
    public LiveData<String> restoreUserAccount(String patientId) {
        listDeleteAccountLiveData = listRepository.restoreUserAccount(patientId);
        return listDeleteAccountLiveData;
    }
}
