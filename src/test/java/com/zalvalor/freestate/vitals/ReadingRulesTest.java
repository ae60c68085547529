/*
 * Robolectric tests of the rules a blood pressure reading must pass, driven by clicking views. Two
 * tests fill the entry screen through entry() and follow it to New reading, and the third opens My
 * Vitals and swipes a row away. Each test then waits for a dialog through Vitals and checks that
 * the screen stayed put or that nothing changed. The server's side is checked and set up through
 * the Store from AppDriver, whose rows are read or removed directly.
 */
package com.zalvalor.freestate.vitals;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.zalvalor.freestate.AppDriver;
import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.activities.NewReadingActivity;
import com.zalvalor.freestate.activities.VitalEntryViewActivity;
import com.zalvalor.freestate.fragments.MyVitalsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import apiserver.Store;

/**
 * The rules a reading must pass: systolic above diastolic by at least 10 on the entry screen, the
 * server's range errors shown on New reading, and a delete the server refuses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2500dp")
public class ReadingRulesTest {

    /**
     * JUnit 4 builds a new instance for each test method, so each test calls AppDriver.account
     * again.
     */
    private final JsonObject patient = AppDriver.account("Secret12");
    /**
     * Lets a test inspect server rows, as in the range test, or change them behind the app's back,
     * as in the delete test.
     */
    private final Store store = AppDriver.store();

    /**
     * Returns the entry activity still open, so a test can change a field and press Next again, or
     * pick up the activity the press started.
     */
    private VitalEntryViewActivity entry(String sys, String dia, String rate) {
        AppDriver.home(patient);
        VitalEntryViewActivity entry = Robolectric.buildActivity(VitalEntryViewActivity.class).setup().get();
        ((EditText) entry.findViewById(R.id.systolic)).setText(sys);
        ((EditText) entry.findViewById(R.id.diastolic)).setText(dia);
        ((EditText) entry.findViewById(R.id.heartrate)).setText(rate);
        entry.findViewById(R.id.btnNext).performClick();
        return entry;
    }

    @Test
    public void systolicMustBeAboveDiastolicByTen() {
        // 125 is above 120, which triggers the first rule.
        VitalEntryViewActivity entry = entry("120", "125", "70");
        Vitals.waitForDialog("Diastolic must be less than systolic.");
        // Dismissed so the next wait can only match a new dialog: dialogText reads only the latest
        // dialog, and only while it shows.
        Vitals.dialog().dismiss();
        ((EditText) entry.findViewById(R.id.diastolic)).setText("115");
        // 115 is below 120 but by only 5, so the second rule now fails.
        entry.findViewById(R.id.btnNext).performClick();
        Vitals.waitForDialog("Systolic should be at least 10 higher than diastolic.");
        // No activity was started, so the entry screen held the user back both times.
        assertNull(shadowOf(entry).peekNextStartedActivity());
    }

    @Test
    public void theServersRangeErrorIsShown() {
        // 128 over 82 is 46 apart and passes the entry rules, so the heart rate of 300 reaches the
        // server unchecked.
        NewReadingActivity reading = Vitals.started(entry("128", "82", "300"), NewReadingActivity.class);
        reading.findViewById(R.id.btnSave).performClick();
        // This is the text ApiServer.addVital builds for a heart_rate outside 20 to 250.
        Vitals.waitForDialog("The heart rate must be between 20 and 250.");
        assertFalse(reading.isFinishing());
        // The refused reading left no vital row for this patient.
        assertTrue(store.where("vital", "patient_id", Store.s(patient, "id")).isEmpty());
    }

    @Test
    public void aDeleteTheServerRefusesIsShown() {
        // 131/81 with pulse 71, dated 3600 seconds (one hour) ago.
        JsonObject gone = Vitals.reading(store, patient, 131, 81, 71, 3600);
        MainActivity main = AppDriver.home(patient);
        Vitals.open(main);
        RecyclerView list = Vitals.tab(main, MyVitalsFragment.class).getView().findViewById(R.id.listView);
        AppDriver.waitUntil("the reading", () -> Vitals.text(list).contains("131"));
        // The row is removed only after the list shows it, so the app still lists the reading but
        // the server's DELETE finds no row and answers "Unknown reading".
        store.rows("vital").remove(gone);

        Vitals.swipeLeft(list, 1);
        Vitals.waitForDialog("ARE YOU SURE YOU WANT TO REMOVE THIS READING?");
        Vitals.dialog().findViewById(R.id.btn_yes).performClick();
        Vitals.waitForDialog("Unknown reading");
        // The row is still bound at its position, so the app kept it after the refusal.
        assertNotNull(list.findViewHolderForAdapterPosition(1));
    }
}
