/*
 * Exposes internet availability as a Boolean LiveData that only listens while it has active
 * observers. onActive registers a connectivity broadcast receiver and publishes the current state
 * at once; each broadcast re-reads GlobalMethods.isInternetAvailable, and onInactive unregisters
 * the receiver.
 */
package com.zalvalor.freestate.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import androidx.lifecycle.LiveData;

public class NetworkLiveData extends LiveData<Boolean> {
    private final Context context;
    private final ConnectivityReceiver connectivityReceiver;

    public NetworkLiveData(Context context) {
        // The receiver is registered on the application context, so the registration is not tied
        // to the caller's lifetime.
        this.context = context.getApplicationContext();
        this.connectivityReceiver = new ConnectivityReceiver();
    }

    @Override
    protected void onActive() {
        super.onActive();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(connectivityReceiver, filter);
        // Publishes the current state right away, so a new observer does not wait for the next
        // broadcast.
        updateConnectivityStatus();
    }

    @Override
    protected void onInactive() {
        super.onInactive();
        context.unregisterReceiver(connectivityReceiver);
    }

    private void updateConnectivityStatus() {
        // postValue delivers the value on the main thread, so this can be called from the
        // broadcast callback.
        postValue(GlobalMethods.isInternetAvailable());
    }

    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateConnectivityStatus();
        }
    }
}
