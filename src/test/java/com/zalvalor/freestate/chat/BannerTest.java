/*
 * Checks that the connection bar follows the realtime connection's state. Connection.setReachable
 * switches the realtime service on and off. Ui.banner reads the bar's text, and the @After hook
 * makes the service reachable again for later tests.
 */
package com.zalvalor.freestate.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.zalvalor.freestate.AppDriver;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.singleton.dataSingleton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.ably.lib.realtime.Connection;

/**
 * The connection bar over the screens follows the realtime connection.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerTest {

    @After
    public void reachable() {
        // Without this reset, a test that cut the connection would leave later tests unable to
        // connect.
        Connection.setReachable(true);
    }

    private MainActivity connected() {
        MainActivity main = AppDriver.home(AppDriver.account("Secret12"));
        AppDriver.waitUntil("the connected notice", () -> Ui.banner(main).equals("Connected\nApp is now connected."));
        return main;
    }

    @Test
    public void theBannerFollowsTheConnection() {
        MainActivity main = connected();
        // The connected notice disappears on its own: after 3000 ms the bar is empty.
        Ui.idle(3000);
        assertEquals("", Ui.banner(main));

        // Cutting the connection brings back the connecting notice and clears the singleton's
        // connected flag.
        Connection.setReachable(false);
        AppDriver.waitUntil("the connecting notice", () -> Ui.banner(main).equals("Connecting\nApp is now connecting."));
        assertFalse(dataSingleton.getInstance().isAblyConnected);

        Connection.setReachable(true);
        // Reconnecting takes time, so the clock is moved ten seconds before waiting for the
        // connected notice.
        Ui.idle(10000);
        AppDriver.waitUntil("the connected notice", () -> Ui.banner(main).startsWith("Connected"));
    }

    @Test
    public void withoutANetworkTheBannerSaysSo() {
        MainActivity main = connected();
        ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the bar shows the no-network notice instead of the connecting
        // one, even though the connection is cut too.
        shadowOf(network).setActiveNetworkInfo(null);
        Connection.setReachable(false);
        AppDriver.waitUntil("the no-network notice", () -> Ui.banner(main).startsWith("No Network Detected"));
    }
}
