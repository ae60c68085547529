/*
 * Handles subscription data through SubscriptionDetailsRepository: look up one subscription by id,
 * get a patient's subscription info, or cancel a subscription. Each result arrives as String
 * LiveData from the repository and is kept in its own field.
 */
package com.zalvalor.freestate.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.zalvalor.freestate.repository.SubscriptionDetailsRepository;

public class PaymentDetailsViewModel extends AndroidViewModel {

    private LiveData<String> listSubscriptionWihIdLiveData;
    private LiveData<String> listSubscriptionInfoLiveData;
    private LiveData<String> listCancelSubscriptionLiveData;
    private final SubscriptionDetailsRepository listRepository;

    public PaymentDetailsViewModel(@NonNull Application application) {
        super(application);
        listRepository = new SubscriptionDetailsRepository();
    }

    /**
     * Keyed by subscription id, not patient id, unlike getSubscriptionInfo.
     */
    public LiveData<String> getSubscriptionWithId(String subscriptionId) {
        listSubscriptionWihIdLiveData = listRepository.getSubscriptionWithId(subscriptionId);
        return listSubscriptionWihIdLiveData;
    }

    public LiveData<String> getSubscriptionInfo(String patientId) {
        listSubscriptionInfoLiveData = listRepository.getSubscriptionInfo(patientId);
        return listSubscriptionInfoLiveData;
    }

    /**
     * Takes the subscription id, and the raw String result is left to callers to interpret.
     */
    public LiveData<String> cancelSubscription(String subscriptionId) {
        listCancelSubscriptionLiveData = listRepository.cancelSubscription(subscriptionId);
        return listCancelSubscriptionLiveData;
    }

}
