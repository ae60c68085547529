/*
 * Sends an account-deletion request for a patient through DeleteAccountRepository and exposes the
 * reply as LiveData of DeleteAccountData.
 */
package com.zalvalor.freestate.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.zalvalor.freestate.models.deleteaccount.DeleteAccountData;
import com.zalvalor.freestate.repository.DeleteAccountRepository;

public class DeleteAccountViewModel extends AndroidViewModel {

    private LiveData<DeleteAccountData> listDeleteAccountLiveData;
    private final DeleteAccountRepository listRepository;

    public DeleteAccountViewModel(@NonNull Application application) {
        super(application);
        listRepository = new DeleteAccountRepository();
    }

    /**
     * Each call goes to the repository again, and nothing here blocks a repeat call for the same
     * patient id.
     */
    public LiveData<DeleteAccountData> deleteUserAccount(String patientId) {
        listDeleteAccountLiveData = listRepository.deleteUserAccount(patientId);
        return listDeleteAccountLiveData;
    }
}
