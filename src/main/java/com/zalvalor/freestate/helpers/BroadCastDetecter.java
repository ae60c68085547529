/*
 * Rechecks network state whenever the receiver fires and pushes the result into the shared
 * dataSingleton. If any network reports CONNECTED, the banner is set to Connecting, the Ably
 * connection starts and chat is updated; otherwise the banner shows NoNetwork.
 */
package com.zalvalor.freestate.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.zalvalor.freestate.singleton.dataSingleton;

public class BroadCastDetecter extends BroadcastReceiver {


    public static boolean internet_status = false;

    public BroadCastDetecter() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Exceptions are swallowed here, so a throw inside the check skips the final
            // connectionUpdated call for this event.
            checkInternetConenction(context);
        } catch (Exception e) {

        }

    }

    public static void checkInternetConenction(Context context) {

        // The flag is reset first, so it ends true only when this call sees a connected network; a
        // null manager leaves it false.
        internet_status = false;
        Log.w("INTERNET", "CHANGED");
        ConnectivityManager con_manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (con_manager != null) {
            android.net.NetworkInfo[] activeNetwork = con_manager.getAllNetworkInfo();
            if (activeNetwork != null) {
                // The loop does not stop at the first hit, and one CONNECTED entry among any
                // number of networks is enough.
                for (int i = 0; i < activeNetwork.length; i++) {
                    if (activeNetwork[i].getState() == NetworkInfo.State.CONNECTED) {
                        internet_status = true;
                    }
                }
            }
            if (internet_status) {

                Log.w("INTERNET", "CONNECTING");
                dataSingleton.getInstance().currentBannerStatus = dataSingleton.BannerStatus.Connecting;
                dataSingleton.getInstance().connectAbly();
                dataSingleton.getInstance().updateChat();
            } else {
                Log.w("INTERNET", "NOT CONNECTED");
                dataSingleton.getInstance().currentBannerStatus = dataSingleton.BannerStatus.NoNetwork;
            }
        } else {
            Log.w("INTERNET", "NOT CONNECTED");
            dataSingleton.getInstance().currentBannerStatus = dataSingleton.BannerStatus.NoNetwork;
        }
        // Reached on every path that doesn't throw, and only after currentBannerStatus has been
        // set.
        dataSingleton.getInstance().connectionUpdated();

    }

}
