package com.zalvalor.freestate.documents;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zalvalor.freestate.AppDriver;
import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.fragments.MyAccountFragment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Steps these tests share: the account screen's popup, the fragments inside pagers, and the texts of
 * one fragment's views.
 */
final class Screens {

    private Screens() {
    }

    /*
     * From the home screen: the account icon, then the account screen's menu, then a row of its popup */
    static void accountPopup(MainActivity main, int row) {
        // The same id is the home screen's account icon and, at the second tap, the account
        // screen's menu; the wait between lets the account screen replace home.
        main.mFragment.getView().findViewById(R.id.account).performClick();
        AppDriver.waitUntil("the account screen", () -> main.mFragment instanceof MyAccountFragment && main.mFragment.getView() != null);
        main.mFragment.getView().findViewById(R.id.account).performClick();
        // The popup is taken from the application, as the newest one shown.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        popup.getContentView().findViewById(row).performClick();
        AppDriver.waitUntil("the next screen", () -> true);
    }

    /*
     * The side menu opened from the screen's header, then one of its rows; both slide for half a second */
    static void sideMenu(MainActivity main, int row) {
        main.mFragment.getView().findViewById(R.id.head_menu).performClick();
        // A second of idling covers the half-second slide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.findViewById(row).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /*
     * The shown fragment of a class, searched through the child fragments too */
    static <T extends Fragment> T fragment(FragmentManager fm, Class<T> type) {
        // Depth first, giving the first match that has a view, or null. Only added fragments have
        // their children searched.
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f) && f.getView() != null) {
                return type.cast(f);
            }
            T child = f.isAdded() ? fragment(f.getChildFragmentManager(), type) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    static <T extends Fragment> T waitForFragment(MainActivity main, Class<T> type) {
        AppDriver.waitUntil(type.getSimpleName(), () -> fragment(main.getSupportFragmentManager(), type) != null);
        // Looked up again, since the wait gives back no value.
        return fragment(main.getSupportFragmentManager(), type);
    }

    /*
     * Until the loading indicator that the last request showed is gone */
    static void waitForIndicator() {
        // Also passes when no dialog was ever shown or the latest one is of another kind.
        AppDriver.waitUntil("the request", () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
    }

    /*
     * The app's alert (BaseActivity.simpleDialog) with this message, once it shows */
    static Dialog waitForAlert(String message) {
        AppDriver.waitUntil("the alert \"" + message + "\"", () -> alert(message) != null);
        return alert(message);
    }

    private static Dialog alert(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            View text = d.findViewById(android.R.id.message);
            // The message is a CharSequence, so it is compared by content.
            if (d instanceof AlertDialog && d.isShowing() && text != null && message.contentEquals(((TextView) text).getText())) {
                return d;
            }
        }
        return null;
    }

    /*
     * Yes on the app's confirmation (GlobalDialogAlert) */
    static void confirm() {
        AppDriver.waitUntil("a confirmation", () -> confirmation() != null);
        confirmation().findViewById(R.id.btnOk).performClick();
        AppDriver.waitUntil("the answer", () -> true);
    }

    private static Dialog confirmation() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Any showing dialog with an OK button counts; the first one found is used.
            if (d.isShowing() && d.findViewById(R.id.btnOk) != null) {
                return d;
            }
        }
        return null;
    }

    static void waitForText(Fragment fragment, String text) {
        AppDriver.waitUntil("\"" + text + "\" in " + fragment.getClass().getSimpleName(), () -> AppDriver.text(fragment.getView()).contains(text));
    }
}
