package com.zalvalor.freestate.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvalor.freestate.AppDriver;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.fragments.OnboardingIntroFragment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the account tests do as a user: start the app, type and tap in the shown screen, read dialogs.
 */
final class Screens {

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
        shadowOf(Looper.getMainLooper()).idle();
    }

    /* The shown view whose text contains the given text */
    static TextView text(View root, String text) {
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

    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) {
            return "";
        }
        StringBuilder all = new StringBuilder();
        collect(d.getWindow().getDecorView(), all);
        return all.toString();
    }

    private static void collect(View v, StringBuilder all) {
        if (v instanceof TextView) {
            all.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), all);
            }
        }
    }

    static void waitForDialog(String text) {
        AppDriver.waitUntil("a dialog saying \"" + text + "\"", () -> dialogText().contains(text));
    }
}
