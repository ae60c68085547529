// Stand-in for Google Fit's entry point: hands out the history of this installation, one per
// application (so each Robolectric test starts with an empty one). Google sign-in is not part of
// the stand-in; the history holds only what was inserted.
package com.google.android.gms.fitness;

import android.content.Context;

public final class Fitness {
    private static Context application;
    private static HistoryClient historyClient;

    private Fitness() {
    }

    public static synchronized HistoryClient getHistoryClient(Context context) {
        Context app = context.getApplicationContext();
        if (historyClient == null || application != app) {
            application = app;
            historyClient = new HistoryClient();
        }
        return historyClient;
    }
}
