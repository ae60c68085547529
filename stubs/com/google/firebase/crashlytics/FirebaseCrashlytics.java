package com.google.firebase.crashlytics;

/**
 * Stand-in for Firebase Crashlytics (crash reporting): keeps whether collection is enabled; no
 * report leaves the process.
 */
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    /**
     * Starts false, where Crashlytics collects by default.
     */
    private volatile boolean collectionEnabled;

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public boolean isCrashlyticsCollectionEnabled() {
        return collectionEnabled;
    }
}
