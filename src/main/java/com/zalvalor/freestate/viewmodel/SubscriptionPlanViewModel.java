/*
 * Fetches subscription plans through SubscriptionPlanRepository for a given coupon and returns the
 * String reply as LiveData.
 */
package com.zalvalor.freestate.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.zalvalor.freestate.repository.SubscriptionPlanRepository;

public class SubscriptionPlanViewModel extends AndroidViewModel {

    private LiveData<String> listDeletePolicyLiveData;
    private final SubscriptionPlanRepository listRepository;

    public SubscriptionPlanViewModel(@NonNull Application application) {
        super(application);
        listRepository = new SubscriptionPlanRepository();
    }

    /**
     * The coupon is forwarded unchanged, so how a null or empty coupon is treated depends on the
     * repository.
     */
    public LiveData<String> getSubscriptionPlan(String coupon) {
        listDeletePolicyLiveData = listRepository.getSubscriptionPlan(coupon);
        return listDeletePolicyLiveData;
    }
}
