package com.zalvalor.freestate.calls;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zalvalor.freestate.AppDriver;
import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.CallActivity;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.activities.VideoChatActivity;
import com.zalvalor.freestate.singleton.dataSingleton;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import io.ably.lib.realtime.AblyRealtime;
import io.ably.lib.types.AblyException;
import io.ably.lib.types.ClientOptions;

import apiserver.Store;

/**
 * Test support of the calls package: the home screen of a patient with a plan, the screens the
 * app starts, the dialogs it shows, and staff clients of the realtime service.
 */
final class Calls {

    private Calls() {
    }

    /*
     * The home screen of a new account given the plan, once its status is known and realtime is up */
    static MainActivity home(JsonObject patient, String plan) {
        // The plan is given before home opens, so the status that home loads includes it.
        AppDriver.store().givePlan(Store.s(patient, "id"), plan);
        MainActivity main = AppDriver.home(patient);
        // Tests act only once the plan status has left loading and the realtime connection is up.
        AppDriver.waitUntil("the plan status and realtime connection", () -> dataSingleton.getInstance().currentStatus != dataSingleton.SubStatus.loading
                && dataSingleton.getInstance().isAblyConnected);
        return main;
    }

    /*
     * The activity of that type that the given one started (the main clock moves on while waiting),
     * created as Android would; other screens started meanwhile are passed over */
    static <T extends Activity> T opened(Activity from, Class<T> type) {
        Intent[] found = new Intent[1];
        AppDriver.waitUntil(type.getSimpleName(), () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // getNextStartedActivity removes each intent it returns, so screens of other types are
            // dropped for good.
            for (Intent next; found[0] == null && (next = shadowOf(from).getNextStartedActivity()) != null; ) {
                found[0] = next.getComponent().getClassName().equals(type.getName()) ? next : null;
            }
            return found[0] != null;
        });
        return Robolectric.buildActivity(type, found[0]).setup().get();
    }

    /*
     * The message of the dialog shown last */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns an empty string when no dialog was shown, so wait conditions can call contains
        // on the result.
        if (dialog == null) {
            return "";
        }
        TextView message = dialog.findViewById(android.R.id.message);
        // Platform alert dialogs hold their text in android.R.id.message; the app's own dialog
        // layout uses txt_dia.
        return String.valueOf((message != null ? message : (TextView) dialog.findViewById(R.id.txt_dia)).getText());
    }

    static void clickYes() {
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
    }

    /*
     * Accepts the call on the ring screen: the video visit it opens, with the camera and microphone granted */
    static VideoChatActivity accept(CallActivity call) {
        // Camera, microphone and internet are granted up front, so accepting does not stop at a
        // permission request.
        shadowOf(call.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // the ring screen looks its session up half a second after it opens, as a user would wait for it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Accept is pressed only after the lookup has set videoId.
        AppDriver.waitUntil("the session looked up", () -> !dataSingleton.getInstance().videoId.isEmpty());
        call.findViewById(R.id.accept).performClick();
        return opened(call, VideoChatActivity.class);
    }

    static AblyRealtime staff(String clientId) {
        ClientOptions options = new ClientOptions();
        options.key = "staff-key";
        options.clientId = clientId;
        try {
            return new AblyRealtime(options);
        } catch (AblyException e) {
            // Wrapped as an AssertionError, so callers need not declare AblyException.
            throw new AssertionError(e);
        }
    }
}
