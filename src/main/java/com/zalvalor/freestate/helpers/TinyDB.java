/*
 * Reads and writes single values in the app's default SharedPreferences. Missing keys come back as
 * "" or false. Each write goes through apply, which updates memory at once and writes to disk in
 * the background.
 */
package com.zalvalor.freestate.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Small wrapper around the app's default SharedPreferences.
 */
public class TinyDB {

    private final SharedPreferences preferences;

    public TinyDB(Context appContext) {
        // The default preferences file is shared by every caller of PreferenceManager's default,
        // so removeAll clears keys written elsewhere in the app too.
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    /**
     * Returns "" when the key is absent.
     */
    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public boolean getBoolean(String key) {
        // Returns false both for a missing key and for a stored false.
        return preferences.getBoolean(key, false);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    /**
     * Removes every stored key.
     */
    public void removeAll() {
        preferences.edit().clear().apply();
    }
}
