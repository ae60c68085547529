package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

/**
 * Stand-in for Firebase Cloud Messaging (push): getToken completes a Task with this
 * installation's registration token, made once from a random UUID and kept in the shared
 * preferences of the default FirebaseApp's context.
 */
public class FirebaseMessaging {
    private static final String PREFS = "com.google.firebase.messaging";
    private static final String TOKEN = "token";
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        Context context = FirebaseApp.getInstance().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        synchronized (this) {
            String token = prefs.getString(TOKEN, null);
            if (token == null) {
                // A random UUID, where FCM issues its tokens from its servers.
                token = UUID.randomUUID().toString();
                prefs.edit().putString(TOKEN, token).apply();
            }
            return Tasks.forResult(token);
        }
    }
}
