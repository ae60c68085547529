package com.zalvalor.freestate.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalvalor.freestate.AppDriver;
import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;

import com.google.gson.JsonObject;

import io.ably.lib.realtime.AblyRealtime;
import io.ably.lib.realtime.ConnectionState;
import io.ably.lib.types.AblyException;
import io.ably.lib.types.ClientOptions;
import io.ably.lib.types.PresenceMessage;

import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * What the chat and doctor tests do as a user: open the side menu, find a row by its text, pull
 * to refresh, read and answer the dialog on top.
 */
final class Ui {

    private Ui() {
    }

    /*
     * Lets the main looper's clock run, for the app's delayed steps (the menu slides in 500 ms) */
    static void idle(long millis) {
        // Runs the tasks due on the main looper over that much of its clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void menu(MainActivity main, int item) {
        // The side menu opens from the current fragment's head. 1000 ms covers its 500 ms slide
        // before and after the tap.
        main.mFragment.getView().findViewById(R.id.head_menu).performClick();
        idle(1000);
        main.findViewById(item).performClick();
        idle(1000);
    }

    /*
     * The shown view whose text is exactly the text, or null */
    static TextView text(View root, String text) {
        // A hidden view hides its whole subtree, whether invisible or gone.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The match must be exact; the first in depth-first order wins.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /*
     * The list row (id back) that shows the text */
    static View row(View root, String text) {
        View v = text(root, text);
        // Walks up to the row's view with id back. null when the text isn't shown.
        while (v != null && v.getId() != R.id.back) {
            v = (View) v.getParent();
        }
        return v;
    }

    static <T extends Fragment> T child(MainActivity main, Class<T> type) {
        // Only the direct children of the container's fragment are searched; the first of the type
        // wins.
        for (Fragment f : main.getSupportFragmentManager().findFragmentById(R.id.container).getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    /*
     * A pull on the list, as the layout reports it to its listener */
    static void pull(View swipe) {
        try {
            // setRefreshing(true) does not call the refresh listener, so the layout's private
            // listener is taken and called, as a real pull would. If the field is renamed this
            // fails with an AssertionError.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout) swipe).setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Dialog dialog() {
        // The latest dialog may already be closed; dialogText checks that it shows.
        return ShadowDialog.getLatestDialog();
    }

    /*
     * The texts of the dialog on top, or "" when none shows */
    static String dialogText() {
        Dialog d = dialog();
        if (d == null || !d.isShowing()) {
            return "";
        }
        StringBuilder s = new StringBuilder();
        collect(d.getWindow().getDecorView(), s);
        return s.toString();
    }

    private static void collect(View v, StringBuilder s) {
        if (v instanceof TextView) {
            // Each text ends with a newline, so a text of one or more lines can be matched with
            // contains.
            s.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), s);
            }
        }
    }

    /*
     * A doctor's realtime client, as the staff side connects */
    static AblyRealtime staff(String hcpId) {
        try {
            ClientOptions options = new ClientOptions();
            options.key = "local-ably-key";
            // Staff connect as "hcp-" + id, as the app's patient is seen as "patient-" + id.
            options.clientId = "hcp-" + hcpId;
            AblyRealtime staff = new AblyRealtime(options);
            // Returns only once connected, so what the caller publishes goes out at once.
            AppDriver.waitUntil("the staff connection", () -> staff.connection.state == ConnectionState.connected);
            return staff;
        } catch (AblyException e) {
            // Checked exceptions become assertion failures, so tests and waits need not declare
            // them.
            throw new AssertionError(e);
        }
    }

    static void publish(AblyRealtime client, String channel, String name, JsonObject data) {
        try {
            client.channels.get(channel).publish(name, data);
        } catch (AblyException e) {
            throw new AssertionError(e);
        }
    }

    static boolean present(AblyRealtime client, String channel, String clientId) {
        try {
            for (PresenceMessage m : client.channels.get(channel).presence.get()) {
                if (clientId.equals(m.clientId)) {
                    return true;
                }
            }
            return false;
        } catch (AblyException e) {
            throw new AssertionError(e);
        }
    }

    /*
     * The text of the connection bar over the screen's content, or "" when it is hidden */
    static String banner(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Starts at 1 to skip the screen's own layout, the content's first child. The bar is a
        // later child drawn over it.
        for (int i = 1; i < content.getChildCount(); i++) {
            View bar = content.getChildAt(i);
            // A bar that is visible but empty counts as hidden.
            if (bar instanceof TextView && bar.getVisibility() == View.VISIBLE && ((TextView) bar).getText().length() > 0) {
                return ((TextView) bar).getText().toString();
            }
        }
        return "";
    }

    static void waitForDialog(String text) {
        // A part of the dialog's text is enough.
        AppDriver.waitUntil("a dialog saying \"" + text + "\"", () -> dialogText().contains(text));
    }

    /*
     * Taps a button of the dialog on top and lets it close */
    static void tapDialog(int id) {
        dialog().findViewById(id).performClick();
        // Lets the dialog's dismissal run before the caller goes on.
        idle(100);
    }
}
