/*
 * Loads a patient's profile details through UserProfileDetailsRepository and exposes them as
 * LiveData of GetPatientProfileDetailsResponse, using one repository made in the constructor.
 */
package com.zalvalor.freestate.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.zalvalor.freestate.models.GetPatientProfileDetailsResponse;
import com.zalvalor.freestate.repository.UserProfileDetailsRepository;

public class UserProfileDetailsViewModel extends AndroidViewModel {

    private LiveData<GetPatientProfileDetailsResponse> listDeleteAccountLiveData;
    private final UserProfileDetailsRepository listRepository;

    public UserProfileDetailsViewModel(@NonNull Application application) {
        super(application);
        listRepository = new UserProfileDetailsRepository();
    }

    /**
     * Each call fetches again for the given patientId and overwrites the stored field with the
     * latest LiveData.
     */
    public LiveData<GetPatientProfileDetailsResponse> userProfileDetails(String patientId) {
        listDeleteAccountLiveData = listRepository.userProfileDetails(patientId);
        return listDeleteAccountLiveData;
    }
}
