/*
 * Checks the call log reached from the side menu, on a patient whose calls are put into the test
 * store before the log opens. home() creates the account and sets store and patientId, which
 * finishedCall() needs, so home() must run first. openCallLog() and pick() tap through the menu
 * and the date dialogs, moving the main clock so the taps take effect. The tests then read the
 * visible text for names, durations, charges and the total, and follow a recording into the media
 * player.
 */
package com.zalvalor.freestate.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.VideoView;

import com.google.gson.JsonObject;
import com.zalvalor.freestate.AppDriver;
import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.activities.MediaPlayerActivity;
import com.zalvalor.freestate.fragments.CallLogFragment;
import com.zalvalor.freestate.fragments.VideoDetailsFragment;
import com.zalvalor.freestate.helpers.PrivateConstants;
import com.zalvalor.freestate.singleton.dataSingleton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;

import apiserver.Store;

/**
 * The call log from the side menu: the calls with doctor, date, duration and charge, the total on
 * an insurance plan, the date range and name filter, and a call's recording played.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp")
public class CallLogTest {

    /**
     * Both fields are set by home() and used by finishedCall().
     */
    private Store store;
    private String patientId;

    @After
    public void close() {
        // Closes the realtime connection that Calls.home waits for, so it does not outlive the
        // test.
        dataSingleton.getInstance().disconnectAbly();
    }

    private JsonObject finishedCall(String hcpId, long startedAt, int seconds, int dollars) {
        // The duration is ended_at minus joined_at in seconds, for example 75 gives "1 mins 15
        // secs". The dollars passed to endCall become the row's charge.
        JsonObject session = store.startCall(hcpId, patientId);
        session.addProperty("joined_at", startedAt);
        store.endCall(Store.s(session, "id"), dollars);
        session.addProperty("ended_at", startedAt + seconds);
        return session;
    }

    private MainActivity home(String plan) {
        JsonObject patient = AppDriver.account("Secret12");
        store = AppDriver.store();
        patientId = Store.s(patient, "id");
        return Calls.home(patient, plan);
    }

    private static void openCallLog(MainActivity main) {
        main.mFragment.getView().findViewById(R.id.head_menu).performClick();
        // The clock is moved a second after each tap so the menu opens and the log fragment can
        // replace the home screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.findViewById(R.id.callLog).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppDriver.waitUntil("the call log", () -> main.mFragment instanceof CallLogFragment);
    }

    private static void pick(int field, MainActivity main, Calendar date) {
        main.mFragment.getView().findViewById(field).performClick();
        // Sets the date in the picker of the dialog the field opened, then confirms it with the
        // positive button.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) shadowOf(dialog).getView()).updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void callsFilteredByDatesAndNameAndTheRecordingPlays() {
        // An insurance plan, so the log shows a total.
        MainActivity main = home("insurance");
        // Two calls: 40 days ago lasting 75 s for $10, and an hour ago lasting 600 s for $25.
        finishedCall("12", Store.now() - 40L * 86400, 75, 10);
        JsonObject recent = finishedCall("11", Store.now() - 3600, 600, 25);
        JsonObject file = store.addFile(patientId, "visit.mp4", "video/mp4", new byte[]{0, 0, 0, 24});
        String archive = PrivateConstants.apiUrl + "blob/" + Store.s(file, "id");
        // The archive address on the recent call is what the recording link later hands to the
        // player.
        recent.addProperty("archive", archive);
        openCallLog(main);
        AppDriver.waitForText(main, "Ben Okafor");
        String screen = AppDriver.screenText(main);
        assertTrue(screen, screen.contains("Alma Reyes") && screen.contains("10 mins") && screen.contains("Charges : $25"));
        // Total $35 is the $25 call plus the $10 call.
        assertTrue(screen, screen.contains("1 mins 15 secs") && screen.contains("Charges : $10") && screen.contains("TOTAL: $35"));

        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_YEAR, -10);
        pick(R.id.start, main, start);
        main.findViewById(R.id.btnSubmit).performClick();
        // Submitting with only a start date picked is refused with this message.
        assertEquals("Select valid dates", Calls.dialogMessage());
        pick(R.id.end, main, Calendar.getInstance());
        main.findViewById(R.id.btnSubmit).performClick();
        // The range runs from ten days ago to today, so the 40-day-old call drops out and the
        // total is its $25 alone.
        AppDriver.waitUntil("the calls of the range", () -> !AppDriver.screenText(main).contains("Ben Okafor")
                && AppDriver.screenText(main).contains("TOTAL: $25"));

        ((EditText) main.findViewById(R.id.etName)).setText("Okafor");
        // Filtering by the other doctor's name leaves no row in the range. Typing the remaining
        // doctor's name brings the row back.
        AppDriver.waitUntil("no call of that name in the range", () -> !AppDriver.screenText(main).contains("Alma Reyes"));
        ((EditText) main.findViewById(R.id.etName)).setText("Reyes");
        AppDriver.waitForText(main, "Alma Reyes");

        main.findViewById(R.id.tvCallRecording).performClick();
        AppDriver.waitUntil("the recording", () -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof VideoDetailsFragment);
        AppDriver.waitForText(main, "Dr Alma Reyes");
        // The dialog shown while the recording's address is fetched must close before the
        // thumbnail is tapped.
        AppDriver.waitUntil("the recording's address", () -> !ShadowDialog.getLatestDialog().isShowing());
        main.findViewById(R.id.thumbcontainer).performClick();
        MediaPlayerActivity player = Calls.opened(main, MediaPlayerActivity.class);
        assertEquals(archive, player.getIntent().getStringExtra("url"));
        // The player receives the archive address both as its intent extra and as the video view's
        // URI.
        assertEquals(archive, shadowOf((VideoView) player.findViewById(R.id.videoView)).getVideoURIString());
    }

    @Test
    public void totalIsShownOnlyOnAnInsurancePlan() {
        MainActivity main = home("family");
        finishedCall("11", Store.now() - 3600, 600, 25);
        openCallLog(main);
        AppDriver.waitForText(main, "Charges : $25");
        // On a family plan the rows and charges are shown, but no total.
        assertFalse(AppDriver.screenText(main).contains("TOTAL"));
    }
}
