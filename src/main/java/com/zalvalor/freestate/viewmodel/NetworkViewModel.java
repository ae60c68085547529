/*
 * Exposes network availability as LiveData of Boolean, backed by one NetworkLiveData made from the
 * Application when the ViewModel is built.
 */
package com.zalvalor.freestate.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.zalvalor.freestate.utils.NetworkLiveData;

public class NetworkViewModel extends AndroidViewModel {

    private NetworkLiveData networkLiveData;

    public NetworkViewModel(@NonNull Application application) {
        super(application);
        networkLiveData = new NetworkLiveData(application);
    }

    /**
     * Returns the same instance on every call, so all observers share it.
     */
    public LiveData<Boolean> isInternetAvailable() {
        return networkLiveData;
    }

}
