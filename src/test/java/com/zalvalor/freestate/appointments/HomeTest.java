/*
 * Opens the home screen for a new patient and checks it against what the store holds: staffed
 * appointments, reminder lines, the subscribe or restore panel, the visit tiles and the time-zone
 * prompt. Tests that depend on the zone change the JVM default TimeZone, and the @After hook puts
 * back the zone captured with the test instance. Later steps change the store and then trigger a
 * reload, by pull to refresh or by going back from the plans, to see the change.
 */
package com.zalvalor.freestate.appointments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;
import com.zalvalor.freestate.AppDriver;
import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.activities.WaitingRoomActivity;
import com.zalvalor.freestate.fragments.AppFragment;
import com.zalvalor.freestate.fragments.AppointmentWithTypeFragment;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.zalvalor.freestate.fragments.PaymentPlanFragment;
import com.zalvalor.freestate.fragments.SubscriptionPlanDetailsDialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

import apiserver.Store;

/**
 * The home screen (appointments, pull to refresh, reminders, subscribe panel with
 * the restore of an old plan, the time-zone prompt) and its visit tiles.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * JUnit builds a new instance for each test, so this captures the default zone before that
     * test changes it.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(deviceZone);
    }

    @Test
    public void homeShowsAppointmentsRefreshedByPullWithRemindersAndTheSubscribePanel() {
        // With this default zone no time-zone prompt is expected below; the Chicago test expects
        // one.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        JsonObject patient = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        String id = Store.s(patient, "id");
        store.staffAppointment("11", id, Store.now() + 86400, "Virtual", "Follow-up");
        MainActivity main = AppDriver.home(patient);
        AppDriver.waitForText(main, "Follow-up");
        AppDriver.waitForText(main, "Subscribe plan");
        String screen = AppDriver.screenText(main);
        // The whole screen text is the failure message, so a failing run shows what was there.
        assertTrue(screen, screen.contains("Complete your medical history") && screen.contains("Complete your personal details") && screen.contains("Accept the medical terms and conditions"));
        assertFalse(Screen.dialog().contains("TIMEZONE"));

        // This appointment is added after home has loaded, so it can only show up through the pull
        // refresh below.
        store.staffAppointment("12", id, Store.now() + 2 * 86400, "In-Person", "Blood test");
        SwipeRefreshLayout swipe = main.findViewById(R.id.swiperefresh);
        Screen.pull(swipe);
        Screen.row(main.mFragment.getView(), R.id.listView, "Blood test");
        // Once the new row shows, the refresh spinner must have stopped.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void oldPlanIsOfferedBackWithItsDetails() {
        JsonObject patient = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        // givePlan hands back the plan's row, whose stripe_status is set to canceled in place.
        // With restored_at a minute in the past, home is expected to offer this old plan back.
        store.givePlan(Store.s(patient, "id"), "sub-specialist-plan").addProperty("stripe_status", "canceled");
        patient.addProperty("restored_at", String.valueOf(Store.now() - 60));
        MainActivity main = AppDriver.home(patient);
        AppDriver.waitUntil("the old plan", () -> main.findViewById(R.id.lytSubscribePlanRestore).isShown());
        AppDriver.waitForText(main, "SUB-SPECIALIST-PLAN");
        // The condition taps View plan details again on each check until the dialog fragment is
        // registered under its tag.
        AppDriver.waitUntil("the plans", () -> {
            Screen.tap(main.findViewById(R.id.tvViewPlanDetails));
            return main.getSupportFragmentManager().findFragmentByTag("planDetailsDialogFragment") != null;
        });
        SubscriptionPlanDetailsDialogFragment details = (SubscriptionPlanDetailsDialogFragment) main.getSupportFragmentManager().findFragmentByTag("planDetailsDialogFragment");
        assertTrue(Screen.find(details.getDialog().getWindow().getDecorView(), "Access to specialists.") != null);
    }

    @Test
    public void visitTilesOpenThePlansOrTheWaitingRoomAndTheBooking() {
        JsonObject patient = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        MainActivity main = AppDriver.home(patient);
        AppDriver.waitUntil("the subscribe panel", () -> main.findViewById(R.id.lytSubscribePlan).isShown());
        // Without a plan the emergency tile must lead to the plans screen; after a plan is given,
        // the same tile starts the waiting room.
        Screen.tap(main.findViewById(R.id.lytEmergencyView));
        AppDriver.waitUntil("the plans", () -> main.mFragment instanceof PaymentPlanFragment);

        store.givePlan(Store.s(patient, "id"), "family");
        // Going back to home must reload the subscription, so the wait requires both AppFragment
        // in the container and a currentStatus other than noSubscription.
        main.getSupportFragmentManager().popBackStack();
        AppDriver.waitUntil("home with the plan", () -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AppFragment
                && dataSingleton.getInstance().currentStatus != dataSingleton.SubStatus.noSubscription);
        Screen.tap(main.findViewById(R.id.lytEmergencyView));
        Screen.started(main, WaitingRoomActivity.class);
        Screen.tap(main.findViewById(R.id.lytInPersonView));
        AppDriver.waitUntil("the visit type", () -> main.mFragment instanceof AppointmentWithTypeFragment);
    }

    @Test
    public void timeZonePromptUpdatesTheAccount() {
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
        JsonObject patient = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        MainActivity main = AppDriver.home(patient);
        Screen.waitForDialog("TIMEZONE");
        Screen.tapInDialog("Yes");
        // Answering Yes must write the device zone into the patient's record, which is polled from
        // the store.
        AppDriver.waitUntil("the new zone", () -> Store.s(store.patient(Store.s(patient, "id")), "timezone").equals("America/Chicago"));
    }
}
