/*
 * Exercises My Vitals, opened from the side menu, on readings seeded with Vitals.reading or placed
 * in the Google Fit history client. Both tabs put a header at adapter position 0, holding the
 * paging arrows and, on the readings tab, the date range, chart and zoom controls; the rows follow
 * it. The swipe and paging checks show the newest reading first. Each test waits for list text
 * with AppDriver.waitUntil and idles the looper with Vitals.idleFor after taps that redraw. A
 * reading typed by hand goes through the entry screen and New reading, and the saved Store row is
 * checked field by field.
 */
package com.zalvalor.freestate.vitals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import android.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.github.mikephil.charting.charts.LineChart;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.HistoryClient;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.zalvalor.freestate.AppDriver;
import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.GoogleFitActivity;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.activities.NewReadingActivity;
import com.zalvalor.freestate.activities.VitalEntryViewActivity;
import com.zalvalor.freestate.fragments.BloodPressureReadingFragment;
import com.zalvalor.freestate.fragments.MyVitalsFragment;
import com.zalvalor.freestate.fragments.ThreshholdsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import apiserver.Store;

/**
 * My Vitals from the side menu: its two tabs, the readings with their date range, paging, chart and
 * zoom, deleting by a swipe, a reading added by hand, the Google Fit sync and the alerts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2500dp")
public class MyVitalsTest {

    /**
     * JUnit builds a new instance per test method, so each test gets its own account and Store.
     */
    private final JsonObject patient = AppDriver.account("Secret12");
    private final Store store = AppDriver.store();

    /**
     * The header is the view holder at adapter position 0; findViewHolderForAdapterPosition
     * returns null until the RecyclerView has laid it out.
     */
    private View header(RecyclerView list) {
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    /**
     * Vitals.text of a single view ends in a newline, which is why the expected strings below end
     * with "\n".
     */
    private String header(RecyclerView list, int id) {
        return Vitals.text(header(list).findViewById(id));
    }

    @Test
    public void sideMenuOpensMyVitalsWithReadingsAndAlertsTabs() {
        // One reading an hour back; the list is expected to label it Manual (Web).
        Vitals.reading(store, patient, 121, 79, 66, 3600);
        MainActivity main = AppDriver.home(patient);
        Vitals.open(main);

        TabLayout tabs = main.findViewById(R.id.sliding_tabs);
        assertEquals("My Vitals", tabs.getTabAt(0).getText().toString());
        assertEquals("Alerts", tabs.getTabAt(1).getText().toString());
        View readings = Vitals.tab(main, MyVitalsFragment.class).getView();
        AppDriver.waitUntil("the reading", () -> Vitals.text(readings).contains("121"));
        assertTrue(Vitals.text(readings).contains("Manual (Web)"));

        // Selecting the Alerts tab and idling 500 ms lets that fragment build its view before it
        // is looked up.
        tabs.getTabAt(1).select();
        Vitals.idleFor(500);
        View alerts = Vitals.tab(main, ThreshholdsFragment.class).getView();
        // The thresholds show, but there are no alert rows, because 121/79 stays inside the
        // systolic 90 - 140 and diastolic 60 - 90 ranges.
        AppDriver.waitUntil("the thresholds", () -> Vitals.text(alerts).contains("140-90"));
        assertTrue(Vitals.text(alerts).contains("No alerts"));
    }

    @Test
    public void readingsInTheChosenRangeArePagedAndCharted() {
        // Offsets of i × 86400 put reading i i days back, going by the range checks below: these
        // eleven fall inside the default 30-day range, and the twelfth, 171, at 40 days back,
        // falls outside it.
        for (int i = 1; i <= 11; i++) {
            Vitals.reading(store, patient, 100 + i, 70, 60, i * 86400L);
        }
        Vitals.reading(store, patient, 171, 70, 60, 40 * 86400L);
        MainActivity main = AppDriver.home(patient);
        Vitals.open(main);
        RecyclerView list = Vitals.tab(main, MyVitalsFragment.class).getView().findViewById(R.id.listView);
        // Eleven readings in range make two pages.
        AppDriver.waitUntil("the readings", () -> Vitals.text(list).contains("Page 1 of 2"));
        SimpleDateFormat day = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        Calendar c = Calendar.getInstance();
        // The default range ends today and starts 30 days earlier, both formatted MM/dd/yyyy in
        // Locale.US.
        assertEquals(day.format(c.getTime()) + "\n", header(list, R.id.end));
        c.add(Calendar.DAY_OF_YEAR, -30);
        assertEquals(day.format(c.getTime()) + "\n", header(list, R.id.start));
        // Page 1 holds 11 adapter items, the header plus ten readings, which leaves the oldest
        // in-range reading, 111 at eleven days back, for page 2.
        assertEquals(11, list.getAdapter().getItemCount());
        header(list).findViewById(R.id.rightarrow).performClick();
        Vitals.idleFor(100);
        assertEquals("Page 2 of 2\n", header(list, R.id.currentPage));
        assertTrue(Vitals.text(list).contains("111"));

        // Tapping the start date opens a date dialog; moving c a further 15 days back sets the
        // start to 45 days before today, which now covers the 40-day reading.
        header(list).findViewById(R.id.start).performClick();
        Vitals.idleFor(100);
        AlertDialog picker = (AlertDialog) Vitals.dialog();
        c.add(Calendar.DAY_OF_YEAR, -15);
        datePicker(picker.getWindow().getDecorView()).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Vitals.idleFor(100);
        assertEquals(day.format(c.getTime()) + "\n", header(list, R.id.start));
        // action applies the new range: twelve readings still make two pages with ten on the
        // first, and 171, the oldest, lands on page 2.
        header(list).findViewById(R.id.action).performClick();
        AppDriver.waitUntil("the wider range", () -> Vitals.text(list).contains("Page 1 of 2") && list.getAdapter().getItemCount() == 11);
        header(list).findViewById(R.id.rightarrow).performClick();
        Vitals.idleFor(100);
        assertTrue(Vitals.text(list).contains("171"));

        // The chart lives in the header and plots the whole range, not one page: the first of its
        // three data sets has 12 entries, one per reading in range.
        header(list).findViewById(R.id.graph).performClick();
        Vitals.idleFor(100);
        LineChart chart = header(list).findViewById(R.id.chart);
        assertEquals(View.VISIBLE, chart.getVisibility());
        assertEquals(3, chart.getData().getDataSets().size());
        assertEquals(12, chart.getData().getDataSets().get(0).getEntryCount());
        // Zoom in must scale the chart above 1 along x, and zoom out must bring it back to exactly
        // 1, checked with a delta of 0.
        header(list).findViewById(R.id.tvZoomIn).performClick();
        assertTrue(chart.getScaleX() > 1f);
        header(list).findViewById(R.id.tvZoomOut).performClick();
        assertEquals(1f, chart.getScaleX(), 0f);
    }

    /**
     * Depth-first search for the first DatePicker under view, returning null if there is none.
     */
    private static DatePicker datePicker(View view) {
        if (view instanceof DatePicker) {
            return (DatePicker) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                DatePicker found = datePicker(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void swipingARowDeletesItsReading() {
        // newer is one hour back and older two, so with the header at position 0 the rows are
        // newer at 1 and older at 2.
        JsonObject newer = Vitals.reading(store, patient, 131, 81, 71, 3600);
        JsonObject older = Vitals.reading(store, patient, 142, 92, 72, 7200);
        MainActivity main = AppDriver.home(patient);
        Vitals.open(main);
        RecyclerView list = Vitals.tab(main, MyVitalsFragment.class).getView().findViewById(R.id.listView);
        AppDriver.waitUntil("the readings", () -> Vitals.text(list).contains("142"));

        // Swiping position 2 asks for confirmation and then removes the 142 reading, from the
        // store as well as from the list.
        Vitals.swipeLeft(list, 2);
        Vitals.waitForDialog("ARE YOU SURE YOU WANT TO REMOVE THIS READING?");
        Vitals.dialog().findViewById(R.id.btn_yes).performClick();
        AppDriver.waitUntil("the reading gone", () -> !Vitals.text(list).contains("142"));
        assertNull(store.byId("vital", Store.s(older, "id")));
        assertTrue(Vitals.text(list).contains("131"));

        // The remaining reading is still at position 1, and deleting it leaves neither row in the
        // store.
        Vitals.swipeLeft(list, 1);
        Vitals.waitForDialog("ARE YOU SURE YOU WANT TO REMOVE THIS READING?");
        Vitals.dialog().findViewById(R.id.btn_yes).performClick();
        AppDriver.waitUntil("the list empty", () -> store.byId("vital", Store.s(newer, "id")) == null && !Vitals.text(list).contains("131"));
    }

    /*
     * Types the text with key events, as a keyboard does, so the field's input type applies */
    private static void type(EditText field, String text) {
        // The field takes focus first, then receives the key events that KeyCharacterMap gives for
        // each character; a character the field's input rules reject is dropped, so 98.6 typed
        // into temperature becomes 986.
        field.requestFocus();
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())) {
            field.dispatchKeyEvent(key);
        }
    }

    @Test
    public void readingAddedByHandIsSavedAndListed() {
        MainActivity main = AppDriver.home(patient);
        Vitals.open(main);
        Vitals.tab(main, MyVitalsFragment.class).getView().findViewById(R.id.addentry).performClick();
        AppDriver.waitUntil("Add reading", () -> main.mFragment instanceof BloodPressureReadingFragment && main.findViewById(R.id.btnManualReading) != null);
        main.findViewById(R.id.btnManualReading).performClick();
        VitalEntryViewActivity entry = Vitals.started(main, VitalEntryViewActivity.class);
        String shown = AppDriver.screenText(entry);
        // The entry screen shows the three threshold ranges before any value is typed.
        assertTrue(shown, shown.contains("140-90") && shown.contains("90-60") && shown.contains("100-50"));

        type(entry.findViewById(R.id.systolic), "128");
        type(entry.findViewById(R.id.heartrate), "70");
        // With diastolic, oxygen and temperature still empty, Next shows the fill-in alert and
        // stays put; the values typed so far survive dismissing it, since they are not typed
        // again.
        entry.findViewById(R.id.btnNext).performClick();
        Vitals.waitForDialog("Please fill in all fields before continuing.");
        Vitals.dialog().dismiss();
        type(entry.findViewById(R.id.diastolic), "82");
        type(entry.findViewById(R.id.oxygen), "97");
        type(entry.findViewById(R.id.temperature), "98.6");
        // The field dropped the decimal point, so 986 is what gets saved.
        assertEquals("986", ((EditText) entry.findViewById(R.id.temperature)).getText().toString());
        entry.findViewById(R.id.btnNext).performClick();

        NewReadingActivity reading = Vitals.started(entry, NewReadingActivity.class);
        shown = AppDriver.screenText(reading);
        assertTrue(shown, shown.contains("128") && shown.contains("82") && shown.contains("70") && shown.contains("Manual (App)"));
        ((Spinner) reading.findViewById(R.id.spTag)).setSelection(1);
        ((Spinner) reading.findViewById(R.id.spArm)).setSelection(2);
        ((Spinner) reading.findViewById(R.id.spPosition)).setSelection(1);
        ((EditText) reading.findViewById(R.id.edNote)).setText("After coffee");
        // Runs the work queued by the spinner selections and the note before Save reads the form.
        Vitals.idleFor(100);
        // Spinner positions 1, 2 and 1 come back in the row as Morning, Right Arm and Sitting, and
        // the note as notes.
        reading.findViewById(R.id.btnSave).performClick();
        Vitals.waitForDialog("Blood pressure reading added successfully");
        Vitals.dialog().findViewById(R.id.btnOk).performClick();
        assertTrue(reading.isFinishing());
        // Robolectric does not hand a finished activity's result back to its caller, so the test
        // delivers RESULT_OK for New reading's intent to the entry screen, which then finishes
        // too.
        shadowOf(entry).receiveResult(reading.getIntent(), Activity.RESULT_OK, null);
        assertTrue(entry.isFinishing());

        // Exactly one vital row exists, so the rejected first Next saved nothing.
        List<JsonObject> saved = store.where("vital", "patient_id", Store.s(patient, "id"));
        assertEquals(1, saved.size());
        JsonObject row = saved.get(0);
        // Fields joined in order: 128/82/70, oxygen 97, temperature 986, source app, then tags,
        // arm, position and notes.
        assertEquals("128/82/70 97 986 app Morning Right Arm Sitting After coffee", Store.s(row, "systolic") + "/" + Store.s(row, "diastolic") + "/"
                + Store.s(row, "heart_rate") + " " + Store.s(row, "oxygen") + " " + Store.s(row, "temperature") + " " + Store.s(row, "source") + " " + Store.s(row, "tags") + " " + Store.s(row, "measured_arm")
                + " " + Store.s(row, "body_position") + " " + Store.s(row, "notes"));

        // Back on My Vitals, the hand-entered reading is labelled Manual (App).
        main.findViewById(R.id.head_back).performClick();
        Vitals.idleFor(100);
        View readings = Vitals.tab(main, MyVitalsFragment.class).getView();
        AppDriver.waitUntil("the new reading listed", () -> Vitals.text(readings).contains("Manual (App)"));
        assertTrue(Vitals.text(readings).contains("128"));
    }

    @Test
    public void googleFitReadingsAreSyncedIntoTheList() {
        // The data points go into the Google Fit history before the app opens, so the sync finds
        // them.
        HistoryClient history = Fitness.getHistoryClient(RuntimeEnvironment.getApplication());
        // Five hours before now, in epoch milliseconds.
        long t = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(5);
        // A blood-pressure summary averaging 133/83 and a heart-rate summary averaging 73.6, both
        // over the same one-minute span starting at t.
        history.insertData(DataPoint.builder(DataType.AGGREGATE_BLOOD_PRESSURE_SUMMARY).setTimeInterval(t, t + 60000, TimeUnit.MILLISECONDS)
                .setField(Field.FIELD_BLOOD_PRESSURE_SYSTOLIC_AVERAGE, 133f).setField(Field.FIELD_BLOOD_PRESSURE_DIASTOLIC_AVERAGE, 83f).build());
        history.insertData(DataPoint.builder(DataType.AGGREGATE_HEART_RATE_SUMMARY).setTimeInterval(t, t + 60000, TimeUnit.MILLISECONDS)
                .setField(Field.FIELD_AVERAGE, 73.6f).build());
        MainActivity main = AppDriver.home(patient);
        Vitals.open(main);
        View readings = Vitals.tab(main, MyVitalsFragment.class).getView();
        // The sync button starts GoogleFitActivity, which shows the received-data dialog and
        // finishes.
        readings.findViewById(R.id.sync).performClick();

        GoogleFitActivity fit = Vitals.started(main, GoogleFitActivity.class);
        Vitals.waitForDialog("We have received your health data");
        assertTrue(fit.isFinishing());
        AppDriver.waitUntil("the synced reading", () -> Vitals.text(readings).contains("Google Fit"));
        assertTrue(Vitals.text(readings).contains("133"));
        JsonObject row = store.first("vital", "patient_id", Store.s(patient, "id"));
        // The 73.6 heart rate is stored as 73, cut rather than rounded; date_time is t in seconds
        // (t / 1000), the start of the span; the source is googlefit, listed as Google Fit.
        assertEquals("133/83/73 googlefit " + t / 1000, Store.s(row, "systolic") + "/" + Store.s(row, "diastolic") + "/"
                + Store.s(row, "heart_rate") + " " + Store.s(row, "source") + " " + Store.s(row, "date_time"));
    }

    @Test
    public void googleFitReadingWithTwoHeartRatesInItsSpanIsSyncedOnce() {
        HistoryClient history = Fitness.getHistoryClient(RuntimeEnvironment.getApplication());
        // t is floored to a multiple of 100000 ms, e.g. 123,456,789 becomes 123,400,000.
        long t = (System.currentTimeMillis() - TimeUnit.HOURS.toMillis(5)) / 100000 * 100000;
        history.insertData(DataPoint.builder(DataType.AGGREGATE_BLOOD_PRESSURE_SUMMARY).setTimeInterval(t, t + 60000, TimeUnit.MILLISECONDS)
                .setField(Field.FIELD_BLOOD_PRESSURE_SYSTOLIC_AVERAGE, 133f).setField(Field.FIELD_BLOOD_PRESSURE_DIASTOLIC_AVERAGE, 83f).build());
        // Two heart-rate summaries, 73.6 over the first half-minute and 80 over the second, both
        // fall inside the single one-minute blood-pressure span.
        history.insertData(DataPoint.builder(DataType.AGGREGATE_HEART_RATE_SUMMARY).setTimeInterval(t, t + 30000, TimeUnit.MILLISECONDS)
                .setField(Field.FIELD_AVERAGE, 73.6f).build());
        history.insertData(DataPoint.builder(DataType.AGGREGATE_HEART_RATE_SUMMARY).setTimeInterval(t + 30000, t + 60000, TimeUnit.MILLISECONDS)
                .setField(Field.FIELD_AVERAGE, 80f).build());
        MainActivity main = AppDriver.home(patient);
        Vitals.open(main);
        View readings = Vitals.tab(main, MyVitalsFragment.class).getView();
        readings.findViewById(R.id.sync).performClick();

        Vitals.started(main, GoogleFitActivity.class);
        Vitals.waitForDialog("We have received your health data");
        AppDriver.waitUntil("the synced reading", () -> Vitals.text(readings).contains("Google Fit"));
        // There is still only one vital row for the single blood-pressure summary, even though two
        // heart rates fall in its span.
        assertEquals(1, store.where("vital", "patient_id", Store.s(patient, "id")).size());
    }

    @Test
    public void alertsTabShowsTheThresholdsAndPagedAlerts() {
        // Six readings of 150/95, one to six hours back, each above both the systolic 90 - 140 and
        // diastolic 60 - 90 ranges checked below.
        for (int i = 1; i <= 6; i++) {
            Vitals.reading(store, patient, 150, 95, 70, i * 3600L);
        }
        MainActivity main = AppDriver.home(patient);
        Vitals.open(main);
        ((TabLayout) main.findViewById(R.id.sliding_tabs)).getTabAt(1).select();
        Vitals.idleFor(500);
        RecyclerView list = Vitals.tab(main, ThreshholdsFragment.class).getView().findViewById(R.id.listView);
        // The item counts in this test and the next fit two alerts per reading and ten alerts per
        // page: 12 alerts make two pages, and page 2 holds the header plus 2 alerts, 3 items.
        AppDriver.waitUntil("the alerts", () -> Vitals.text(list).contains("Page 1 of 2") && Vitals.text(list).contains("140-90"));
        String shown = Vitals.text(list);
        assertTrue(shown, shown.contains("90-60") && shown.contains("100-50") && shown.contains("Systolic") && shown.contains("90 - 140")
                && shown.contains("150/95") && shown.contains("Diastolic") && shown.contains("60 - 90"));
        assertFalse(shown.contains("No alerts"));
        // The right arrow sits in the header at position 0, as on the readings tab.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rightarrow).performClick();
        Vitals.idleFor(100);
        assertTrue(Vitals.text(list).contains("Page 2 of 2"));
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void alertsBackOnScreenWithFewerPagesShowTheLastPage() {
        // The rows are kept so that three of them can be removed from the store while page 2 is
        // showing.
        List<JsonObject> readings = new ArrayList<>();
        for (int i = 1; i <= 6; i++) {
            readings.add(Vitals.reading(store, patient, 150, 95, 70, i * 3600L));
        }
        MainActivity main = AppDriver.home(patient);
        Vitals.open(main);
        ((TabLayout) main.findViewById(R.id.sliding_tabs)).getTabAt(1).select();
        Vitals.idleFor(500);
        RecyclerView list = Vitals.tab(main, ThreshholdsFragment.class).getView().findViewById(R.id.listView);
        AppDriver.waitUntil("the alerts", () -> Vitals.text(list).contains("Page 1 of 2"));
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rightarrow).performClick();
        Vitals.idleFor(100);
        assertTrue(Vitals.text(list).contains("Page 2 of 2"));

        // Removing three of the six readings leaves 6 alerts by the same count, which fit on one
        // page, while the screen still shows page 2.
        store.rows("vital").removeAll(readings.subList(0, 3));
        // Pause, stop, restart, start and resume take the activity through leaving and coming
        // back, after which the alerts are expected to be fetched again.
        Instrumentation inst = InstrumentationRegistry.getInstrumentation();
        inst.callActivityOnPause(main);
        inst.callActivityOnStop(main);
        inst.callActivityOnRestart(main);
        inst.callActivityOnStart(main);
        inst.callActivityOnResume(main);
        ((TabLayout) main.findViewById(R.id.sliding_tabs)).getTabAt(1).select();
        Vitals.idleFor(500);
        RecyclerView shown = Vitals.tab(main, ThreshholdsFragment.class).getView().findViewById(R.id.listView);
        AppDriver.waitUntil("the alerts fetched again", () -> Vitals.text(shown).contains("Page 1 of 1"));
        // The shown page falls back from 2 to the only page left: the header plus six alerts make
        // 7 items.
        assertEquals(7, shown.getAdapter().getItemCount());
    }
}
