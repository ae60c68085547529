/*
 * Fetches the delete-account policy through DeleteAccountPolicyRepository and hands it to the UI
 * as LiveData, using one repository created with the ViewModel.
 */
package com.zalvalor.freestate.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.zalvalor.freestate.models.deleteaccount.GetDeletePolicyResponse;
import com.zalvalor.freestate.repository.DeleteAccountPolicyRepository;

public class DeleteAccountPolicyViewModel extends AndroidViewModel {

    private LiveData<GetDeletePolicyResponse> listDeletePolicyLiveData;
    private final DeleteAccountPolicyRepository listRepository;

    public DeleteAccountPolicyViewModel(@NonNull Application application) {
        super(application);
        listRepository = new DeleteAccountPolicyRepository();
    }

    /**
     * Needs no arguments, and each call replaces the stored LiveData with the one the repository
     * returns now.
     */
    public LiveData<GetDeletePolicyResponse> deleteAccountPolicy() {
        listDeletePolicyLiveData = listRepository.getDeleteAccountPolicy();
        return listDeletePolicyLiveData;
    }
}
