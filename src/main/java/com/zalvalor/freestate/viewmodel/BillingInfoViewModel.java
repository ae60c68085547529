/*
 * Exposes billing info for a patient as LiveData of a String, fetched through a single
 * BillingInfoRepository created with the ViewModel.
 */
package com.zalvalor.freestate.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.zalvalor.freestate.repository.BillingInfoRepository;

public class BillingInfoViewModel extends AndroidViewModel {

    private LiveData<String> listBillingInfoLiveData;
    private final BillingInfoRepository listRepository;

    public BillingInfoViewModel(@NonNull Application application) {
        super(application);
        listRepository = new BillingInfoRepository();
    }

    /**
     * Each call asks the repository again and overwrites the stored field, so observers of an
     * earlier call keep their old LiveData.
     */
    public LiveData<String> getBillingInfo(String patientId) {
        listBillingInfoLiveData = listRepository.getBillingInfo(patientId);
        return listBillingInfoLiveData;
    }
}
