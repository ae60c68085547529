/*
 * Runs the booking screens of AppointmentsActivity against the store, started only after a home
 * start has set the primary HCP in dataSingleton. Each booking walks type, day and slot
 * (pickFirstSlot) to the confirmation, where a reservation row in the store holds the chosen time
 * until cont books it. The tests check the stored appointment's time, topic and type and the
 * calendar offer's browser intent. They also check that changing the visit type drops the slot
 * selection, that a lapsed reservation blocks booking, and that edit mode rewrites an existing
 * appointment in place.
 */
package com.zalvalor.freestate.appointments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.zalvalor.freestate.AppDriver;
import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.AppointmentsActivity;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.fragments.AppointmentSlotFragment;
import com.zalvalor.freestate.fragments.ConfirmAppointmentFragment;
import com.zalvalor.freestate.singleton.dataSingleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;

import apiserver.Store;

/**
 * The older booking flow hosted by AppointmentsActivity (intro, calendar of the primary
 * doctor's days, slots, confirmation with the calendar link), and its edit mode.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderBookingTest {

    static AppointmentsActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(AppointmentsActivity.class, intent).setup().get();
    }

    /*
     * On the slot screen: selects the first slot, then its action */
    static void pickFirstSlot(AppointmentsActivity host) {
        // The slot list can be shown while still empty; waiting for a positive count keeps
        // position 0 from being tapped on an empty adapter.
        AppDriver.waitUntil("the slots", () -> host.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AppointmentSlotFragment
                && ((ListView) host.findViewById(R.id.listView)).getCount() > 0);
        ListView slots = host.findViewById(R.id.listView);
        slots.performItemClick(slots.getAdapter().getView(0, null, slots), 0, 0);
        AppDriver.waitUntil("the selected slot", () -> true);
        // The row is selected first, then the action view of a freshly built row 0 from the
        // adapter is tapped.
        Screen.tap(slots.getAdapter().getView(0, null, slots).findViewById(R.id.action));
        AppDriver.waitUntil("the confirmation", () -> host.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ConfirmAppointmentFragment);
    }

    @Test
    public void bookedThroughTheCalendarWithTheCalendarLink() {
        JsonObject patient = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        String id = Store.s(patient, "id");
        BookingTest.linkDoctor(store, id, "11");
        MainActivity main = AppDriver.home(patient);
        // The booking activity is started only once the home start has put a primary HCP in
        // dataSingleton.
        AppDriver.waitUntil("the doctors", () -> dataSingleton.getInstance().primaryHCP != null);

        AppointmentsActivity host = start(new Intent(main, AppointmentsActivity.class));
        Screen.tap(host.findViewById(R.id.virtual));
        AppDriver.waitForText(host, "Alma Reyes");
        LinearLayout days = host.findViewById(R.id.days);
        AppDriver.waitUntil("the days", () -> days.getChildCount() > 0);
        Screen.tap(days.getChildAt(0));
        pickFirstSlot(host);
        AppDriver.waitUntil("the reservation", () -> store.first("reservation", "patient_id", id) != null);
        // The held start time is read now so it can be compared with the booked appointment after
        // confirmation.
        Screen.waitForLoading();
        long start = store.first("reservation", "patient_id", id).get("start").getAsLong();

        Screen.tap(host.findViewById(R.id.cont));
        // A first tap on cont with field1 still empty must bring up the prompt for a reason.
        Screen.waitForDialog("Please describe why you are requesting an appointment");
        Screen.tapInDialog("OK");
        ((EditText) host.findViewById(R.id.field1)).setText("Rash on the arm");
        Screen.tap(host.findViewById(R.id.cont));
        Screen.waitForDialog("Do you want to add this event to Google Calender?");
        // By the time the calendar offer shows, the appointment row must exist, with date_time
        // equal to the reservation start.
        JsonObject booked = store.first("appointment", "patient_id", id);
        assertEquals(start, booked.get("date_time").getAsLong());
        assertEquals("Rash on the arm", Store.s(booked, "topic"));
        assertEquals("Virtual", Store.s(booked, "type"));
        Screen.tapInDialog("YES");
        // YES must start an ACTION_VIEW intent with the URL prefix checked below and finish the
        // host activity.
        Intent browser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith("https://accounts.google.com/"));
        assertTrue(host.isFinishing());
    }

    @Test
    public void aSlotSelectedBeforeTheTypeChangesLeavesNoSlotSelected() {
        JsonObject patient = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        BookingTest.linkDoctor(store, Store.s(patient, "id"), "11");
        MainActivity main = AppDriver.home(patient);
        AppDriver.waitUntil("the doctors", () -> dataSingleton.getInstance().primaryHCP != null);
        AppointmentsActivity host = start(new Intent(main, AppointmentsActivity.class));
        Screen.tap(host.findViewById(R.id.virtual));
        // weekday gives a LocalDate, whose toString is ISO yyyy-MM-dd, the text expected in the
        // day strip.
        String monday = BookingTest.weekday(DayOfWeek.MONDAY).toString();
        AppDriver.waitForText(host, monday);
        Screen.tap(Screen.find(host.findViewById(R.id.days), monday));
        AppDriver.waitUntil("the slots", () -> host.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AppointmentSlotFragment
                && ((ListView) host.findViewById(R.id.listView)).getCount() > 0);
        ListView slots = host.findViewById(R.id.listView);
        slots.performItemClick(slots.getAdapter().getView(0, null, slots), 0, 0);
        AppDriver.waitUntil("the selected slot", () -> true);
        // The virtual slots' adapter is kept so the wait below can tell when the list gets a new
        // one.
        ListAdapter virtual = slots.getAdapter();

        // nav_text opens a dialog listing visit types, and item 1 is picked, the one the wait
        // below calls in-person.
        Screen.tap(host.findViewById(R.id.nav_text));
        ListView types = ((Dialog) Screen.showing().get(0)).findViewById(R.id.listView1);
        types.performItemClick(types.getAdapter().getView(1, null, types), 1, 1);
        AppDriver.waitUntil("the in-person slots", () -> slots.getAdapter() != virtual);
        Screen.waitForLoading();
        // No row of the new list may show its action view, so the earlier selection did not carry
        // over.
        for (int i = 0; i < slots.getCount(); i++) {
            View action = slots.getAdapter().getView(i, null, slots).findViewById(R.id.action);
            assertTrue("in-person slot " + i + " shows its action", action.getVisibility() != View.VISIBLE);
        }
    }

    @Test
    public void aLapsedReservationIsShownAndNothingIsBooked() {
        JsonObject patient = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        String id = Store.s(patient, "id");
        BookingTest.linkDoctor(store, id, "11");
        MainActivity main = AppDriver.home(patient);
        AppDriver.waitUntil("the doctors", () -> dataSingleton.getInstance().primaryHCP != null);
        AppointmentsActivity host = start(new Intent(main, AppointmentsActivity.class));
        Screen.tap(host.findViewById(R.id.inperson));
        LinearLayout days = host.findViewById(R.id.days);
        AppDriver.waitUntil("the days", () -> days.getChildCount() > 0);
        Screen.tap(days.getChildAt(0));
        pickFirstSlot(host);
        AppDriver.waitUntil("the reservation", () -> store.first("reservation", "patient_id", id) != null);
        Screen.waitForLoading();

        // Emptying the store's reservation rows lets the hold run out while the confirmation
        // screen is open.
        store.rows("reservation").clear();
        ((EditText) host.findViewById(R.id.field1)).setText("Rash on the arm");
        Screen.tap(host.findViewById(R.id.cont));
        Screen.waitForDialog("Your reservation has expired. Please choose the time again.");
        // No appointment row may be written once the reservation is gone.
        assertEquals(null, store.first("appointment", "patient_id", id));
    }

    @Test
    public void editModeMovesTheAppointmentToAnotherSlot() throws Exception {
        JsonObject patient = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        String id = Store.s(patient, "id");
        LocalDate day = BookingTest.weekday(DayOfWeek.THURSDAY);
        // 11:30 on the chosen Thursday in the New York zone, turned into epoch seconds, the unit
        // the store's times use elsewhere, as in Store.now() + 86400.
        long first = day.atTime(11, 30).atZone(ZoneId.of("America/New_York")).toEpochSecond();
        JsonObject appointment = store.staffAppointment("11", id, first, "Virtual", "Follow-up");
        MainActivity main = AppDriver.home(patient);

        dataSingleton data = dataSingleton.getInstance();
        // Exactly one appointment, the one staffed above, must be loaded before the activity is
        // started with its id.
        AppDriver.waitUntil("the appointments", () -> data.appointments != null && data.appointments.length() == 1);
        AppointmentsActivity host = start(new Intent(main, AppointmentsActivity.class).putExtra("appointment_id", Store.s(appointment, "id")));
        AppDriver.waitForText(host, "Editing your");
        assertTrue(AppDriver.screenText(host), AppDriver.screenText(host).contains("Virtual") && AppDriver.screenText(host).contains("Alma Reyes"));
        assertEquals("Follow-up", ((EditText) host.findViewById(R.id.field1)).getText().toString());
        // The free slots must be in dataSingleton before change3 opens the slot screen.
        AppDriver.waitUntil("the free slots", () -> data.appointmentsSelectedSlots != null);

        Screen.tap(host.findViewById(R.id.change3));
        pickFirstSlot(host);
        AppDriver.waitUntil("the new time held", () -> store.first("reservation", "patient_id", id) != null);
        Screen.waitForLoading();
        long moved = store.first("reservation", "patient_id", id).get("start").getAsLong();
        ((EditText) host.findViewById(R.id.field1)).setText("Follow-up on the rash");
        Screen.tap(host.findViewById(R.id.cont));
        Screen.waitForDialog("Appointment Updated");
        // These checks read the very JsonObject returned by staffAppointment, so the update must
        // change that stored row in place.
        assertEquals(moved, appointment.get("date_time").getAsLong());
        assertEquals("Follow-up on the rash", Store.s(appointment, "topic"));
        // The first free slot must differ from the original time, or the move would go unnoticed.
        assertTrue(moved != first);
        Screen.tapInDialog("OK");
        assertTrue(host.isFinishing());
    }
}
