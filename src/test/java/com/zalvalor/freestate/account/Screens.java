/*
 * Holds the user-level steps the account tests share: starting logged out, finding views, typing,
 * tapping, advancing the main looper and reading or answering dialogs. Every tap idles the main
 * Looper, so work posted by the click has run before the caller checks anything. The dialog
 * helpers act on the most recent dialog Robolectric recorded, whether a framework or an AppCompat
 * AlertDialog.
 */
package com.zalvalor.freestate.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvalor.freestate.AppDriver;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.fragments.OnboardingIntroFragment;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the account tests do as a user: start the app, type and tap in the shown screen, read dialogs.
 */
final class Screens {

    /**
     * Static helpers only; the class is never instantiated.
     */
    private Screens() {
    }

    static MainActivity loggedOut() {
        AppDriver.restartProcess();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppDriver.waitUntil("the login screen", () -> main.mFragment instanceof OnboardingIntroFragment);
        return main;
    }

    /* The view of the shown screen (fragment views first, then the activity's own) */
    static View view(MainActivity main, int id) {
        // The fragment's view is searched first, so it wins over an activity view with the same
        // id. A fragment without a view falls through to the activity, and an id found nowhere
        // gives null.
        View root = main.mFragment.getView();
        View v = root == null ? null : root.findViewById(id);
        return v != null ? v : main.findViewById(id);
    }

    static void type(MainActivity main, int id, String text) {
        ((TextView) view(main, id)).setText(text);
    }

    static void tap(MainActivity main, int id) {
        tap(view(main, id));
    }

    static void tap(View v) {
        v.performClick();
        // idle() runs the tasks already due on the main looper but does not move its clock, so
        // delayed work needs later().
        shadowOf(Looper.getMainLooper()).idle();
    }

    /* Lets the app's delayed steps (slides, timed screen swaps) run */
    static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /* The shown view whose text contains the given text */
    static TextView text(View root, String text) {
        // Only VISIBLE views match, and a non-visible ViewGroup prunes its whole subtree. The
        // search is depth-first, and the first match in child order wins.
        if (root.getVisibility() == View.VISIBLE && root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup && root.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = text(((ViewGroup) root).getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /* Picks the item of the shown list dialog (a chooser) */
    static void choose(int item) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the framework and AppCompat AlertDialog are handled; any other dialog type fails
        // the cast.
        ListView list = d instanceof AlertDialog ? ((AlertDialog) d).getListView() : ((androidx.appcompat.app.AlertDialog) d).getListView();
        // The item's view is built from the adapter with no recycled view, and the position is
        // also passed as the row id.
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /* Sets the shown date dialog's picker and presses OK (month from 1) */
    static void pickDate(int year, int month, int day) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) shadowOf(d).getView()).updateDate(year, month - 1, day);
        tap(d.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    static void pressDialogButton(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        tap(d instanceof AlertDialog ? ((AlertDialog) d).getButton(which) : ((androidx.appcompat.app.AlertDialog) d).getButton(which));
    }

    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A missing or dismissed dialog gives "", so waitForDialog keeps waiting instead of
        // matching a closed dialog.
        if (d == null || !d.isShowing()) {
            return "";
        }
        StringBuilder all = new StringBuilder();
        collect(d.getWindow().getDecorView(), all);
        return all.toString();
    }

    private static void collect(View v, StringBuilder all) {
        if (v instanceof TextView) {
            // Every TextView, including buttons and hidden views, adds its text and a newline;
            // visibility is not checked here, unlike text().
            all.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), all);
            }
        }
    }

    static void waitForDialog(String text) {
        // The text is matched as a substring of all the dialog's text joined, so it may be part of
        // a longer message.
        AppDriver.waitUntil("a dialog saying \"" + text + "\"", () -> dialogText().contains(text));
    }
}
