/*
 * Robolectric tests that book visits through MainActivity. Each test seeds the apiserver Store
 * with an account, plan or doctor link, then reads back the reservation, appointment, subscription
 * and invoice records the app's requests leave there. Before each test the java.util and Joda
 * default zones are set to New York; afterwards they are restored, and Stripe's test token
 * issuing, which payByCard turns on, is turned off. The static helpers weekday, linkDoctor,
 * pickSlot and payByCard are shared with ChangeAndAttachmentsTest. pickSlot ends on the
 * confirmation screen with loading done, and payByCard ends back on MainActivity after the card
 * screen finishes.
 */
package com.zalvalor.freestate.appointments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.stripe.android.Stripe;
import com.zalvalor.freestate.AppDriver;
import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.AudioVideoMessageActivity;
import com.zalvalor.freestate.activities.CardActivity;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.fragments.AppFragment;
import com.zalvalor.freestate.fragments.AppointmentAttachmentFragment;
import com.zalvalor.freestate.fragments.DoctorAppointmentConfirmFragment;
import com.zalvalor.freestate.fragments.DoctorAppointmentSlotFragment;
import com.zalvalor.freestate.fragments.DoctorListTabFragment;
import com.zalvalor.freestate.fragments.PaymentFragment;
import com.zalvalor.freestate.fragments.PaymentPlanFragment;
import com.zalvalor.freestate.fragments.SpecialistDoctorListFragment;
import com.zalvalor.freestate.helpers.PrivateConstants;
import com.zalvalor.freestate.singleton.dataSingleton;

import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.TimeZone;

import apiserver.Store;

/**
 * Booking a general visit (with a plan, and without one: booked once the plan is
 * bought) and a specialist visit whose fee is paid by card.
 */
@RunWith(RobolectricTestRunner.class)
public class BookingTest {

    private final TimeZone deviceZone = TimeZone.getDefault();
    private final DateTimeZone deviceJodaZone = DateTimeZone.getDefault();

    /*
     * The device in the patient's zone, as the home screen's prompt leaves it */
    @Before
    public void deviceInThePatientsZone() {
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        // Joda keeps its own default zone apart from java.util.TimeZone, so both are set for code
        // that uses either.
        DateTimeZone.setDefault(DateTimeZone.forID("America/New_York"));
    }

    @After
    public void restore() {
        // Turned back off so the next card attempt in another test is declined until that test
        // turns issuing on itself.
        Stripe.setTestTokenIssuing(false);
        TimeZone.setDefault(deviceZone);
        DateTimeZone.setDefault(deviceJodaZone);
    }

    /*
     * A weekday a week ahead, in the doctors' zone: their hours are on weekdays */
    static LocalDate weekday(DayOfWeek wanted) {
        // Example: if today is Monday and Monday is wanted, the result is seven days on; if
        // Wednesday is wanted, the loop adds two more days, giving nine. The result always falls
        // seven to thirteen days ahead.
        LocalDate day = LocalDate.now(ZoneId.of("America/New_York")).plusDays(7);
        while (day.getDayOfWeek() != wanted) {
            day = day.plusDays(1);
        }
        return day;
    }

    static void linkDoctor(Store store, String patientId, String hcpId) {
        // The link is marked primary; the general-visit tests link hcp 11 before picking that
        // doctor from the list.
        store.insert("hcp_link", Store.obj("patient_id", patientId, "hcp_id", hcpId, "is_primary", true));
    }

    /*
     * On the slot screen: the day from the strip, then the first morning slot */
    static void pickSlot(MainActivity main, LocalDate day) {
        AppDriver.waitUntil("the slots screen", () -> main.mFragment instanceof DoctorAppointmentSlotFragment && main.mFragment.getView() != null);
        View slots = main.mFragment.getView();
        // Days in the strip carry the tag LocalDate.toString gives, the ISO year-month-day form.
        Screen.tap(slots.findViewWithTag(day.toString()));
        // The slots count as loaded once the not-available panel is no longer visible.
        AppDriver.waitUntil("the slots", () -> slots.findViewById(R.id.lytSlotNotAvailable).getVisibility() != View.VISIBLE);
        // The morning list is used when its section is visible; otherwise listView1 is used.
        int list = slots.findViewById(R.id.lytMorningSlot).getVisibility() == View.VISIBLE ? R.id.listView : R.id.listView1;
        Screen.tap(Screen.row(slots, list, "").findViewById(R.id.lytMain));
        Screen.tap(slots.findViewById(R.id.btnNext));
        AppDriver.waitUntil("the confirmation", () -> main.mFragment instanceof DoctorAppointmentConfirmFragment && main.mFragment.getView() != null);
        // Callers read and fill the confirmation screen after this, so loading is waited out here.
        Screen.waitForLoading();
    }

    /*
     * Pays on the card screen; the billing stand-in pays once this test's own call lets it, and
     * declines before (shown when declinedFirst) */
    static void payByCard(MainActivity main, boolean declinedFirst) {
        CardActivity card = Screen.started(main, CardActivity.class);
        // The card widget's first three children are taken as the number, expiry and CVC fields,
        // in that order.
        ViewGroup form = card.findViewById(R.id.card_multiline_widget);
        ((EditText) form.getChildAt(0)).setText("4242424242424242");
        ((EditText) form.getChildAt(1)).setText("12/35");
        ((EditText) form.getChildAt(2)).setText("123");
        if (declinedFirst) {
            // Tapped while issuing is still off, so the Invalid Card Data dialog must show.
            Screen.tap(card.findViewById(R.id.done));
            Screen.waitForDialog("Invalid Card Data");
        }
        // Issuing stays on until restore turns it off after the test.
        Stripe.setTestTokenIssuing(true);
        Screen.tap(card.findViewById(R.id.done));
        // The card screen finishing is taken as the token having been produced.
        AppDriver.waitUntil("the card token", card::isFinishing);
        Screen.returnTo(main);
    }

    /*
     * A patient with the family plan and Dr. Reyes, from home through a general virtual visit to
     * her times */
    private static MainActivity generalVisitWithDrReyes(Store store, JsonObject patient) {
        store.givePlan(Store.s(patient, "id"), "family");
        linkDoctor(store, Store.s(patient, "id"), "11");
        MainActivity main = AppDriver.home(patient);
        // Waiting for the current subscription in dataSingleton keeps the visit taps from running
        // before the app knows the plan.
        AppDriver.waitUntil("the plan", () -> dataSingleton.getInstance().currentSubcription != null);
        Screen.tap(main.findViewById(R.id.lytVirtualView));
        ((CheckBox) main.mFragment.getView().findViewById(R.id.cbGeneral)).setChecked(true);
        Screen.tap(main.mFragment.getView().findViewById(R.id.btnNext));
        Screen.tap(Screen.row(main.mFragment.getView(), R.id.listView, "Alma Reyes"));
        return main;
    }

    @Test
    public void generalVisitWithAPhotoAndAnAudioMessage() {
        JsonObject patient = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        String id = Store.s(patient, "id");
        store.givePlan(id, "family");
        linkDoctor(store, id, "11");
        MainActivity main = AppDriver.home(patient);
        AppDriver.waitUntil("the plan", () -> dataSingleton.getInstance().currentSubcription != null);

        Screen.tap(main.findViewById(R.id.lytVirtualView));
        Screen.tap(main.mFragment.getView().findViewById(R.id.btnNext));
        // Next with no visit type checked must give the select-type dialog.
        Screen.waitForDialog(main.getString(R.string.select_appointment_with_type));
        ((CheckBox) main.mFragment.getView().findViewById(R.id.cbGeneral)).setChecked(true);
        Screen.tap(main.mFragment.getView().findViewById(R.id.btnNext));
        AppDriver.waitUntil("the doctors", () -> main.mFragment instanceof DoctorListTabFragment);
        Screen.tap(Screen.row(main.mFragment.getView(), R.id.listView, "Alma Reyes"));
        LocalDate day = weekday(DayOfWeek.MONDAY);
        pickSlot(main, day);
        // Picking a slot already reserves it in the Store, before confirmation; its start is kept
        // to compare with the booked time.
        AppDriver.waitUntil("the reservation", () -> store.first("reservation", "patient_id", id) != null);
        long start = store.first("reservation", "patient_id", id).get("start").getAsLong();
        View confirm = main.mFragment.getView();

        Screen.attachCameraPhoto(main, confirm.findViewById(R.id.tvAttachFile));
        // The camera photo is uploaded as soon as it is attached, which gives a file row for the
        // patient.
        AppDriver.waitUntil("the photo upload", () -> store.first("file", "patient_id", id) != null);

        // RECORD_AUDIO is granted before the recorder opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Screen.tap(confirm.findViewById(R.id.tvAudioMessage));
        AudioVideoMessageActivity recorder = Screen.started(main, AudioVideoMessageActivity.class);
        Screen.tap(recorder.findViewById(R.id.btnRecord));
        // Starting a recording creates a video_session row for the patient.
        AppDriver.waitUntil("the recording", () -> !store.where("video_session", "patient_id", id).isEmpty());
        // Save may be refused with the record-a-message-first dialog while the recording is not
        // yet ready. Each round dismisses the latest dialog and taps save again, until the
        // recorder finishes.
        while (!recorder.isFinishing()) {
            Screen.tap(recorder.findViewById(R.id.btnSave));
            AppDriver.waitUntil("the saved message", () -> recorder.isFinishing() || Screen.dialog().contains("Please record a message first."));
            ShadowDialog.getLatestDialog().dismiss();
        }
        Screen.returnTo(main);
        // The count covers the photo and the recording together.
        AppDriver.waitForText(main, "2 attachments");

        ((EditText) confirm.findViewById(R.id.etReason)).setText("Persistent cough");
        Screen.tap(confirm.findViewById(R.id.btnConfirm));
        Screen.waitForDialog(main.getString(R.string.appointment_scheduled));
        JsonObject booked = store.first("appointment", "patient_id", id);
        // The appointment keeps the start of the reservation made when the slot was picked.
        assertEquals(start, booked.get("date_time").getAsLong());
        assertEquals("Persistent cough", Store.s(booked, "topic"));
        assertEquals("Virtual", Store.s(booked, "type"));
        assertEquals("scheduled", Store.s(booked, "status"));
        // The photo and the recording sit in separate id arrays, one entry each.
        assertEquals(1, booked.getAsJsonArray("file_id").size());
        assertEquals(1, booked.getAsJsonArray("recording_id").size());
    }

    @Test
    public void theAttachmentsAndBackKeepTheReservation() {
        JsonObject patient = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        String id = Store.s(patient, "id");
        MainActivity main = generalVisitWithDrReyes(store, patient);
        pickSlot(main, weekday(DayOfWeek.MONDAY));
        AppDriver.waitUntil("the reservation", () -> store.first("reservation", "patient_id", id) != null);
        // The reservation id is kept to compare after the trip to the attachments list and back.
        String reservation = Store.s(store.first("reservation", "patient_id", id), "id");
        View confirm = main.mFragment.getView();
        Screen.attachCameraPhoto(main, confirm.findViewById(R.id.tvAttachFile));
        AppDriver.waitForText(main, "1 attachments");

        Screen.tap(confirm.findViewById(R.id.tvFileCount));
        AppDriver.waitUntil("the attachments", () -> main.mFragment instanceof AppointmentAttachmentFragment && main.mFragment.getView() != null);
        Screen.tap(main.mFragment.getView().findViewById(R.id.head_back));
        AppDriver.waitUntil("the confirmation again", () -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DoctorAppointmentConfirmFragment);
        Screen.waitForLoading();
        // The first reservation for the patient must still be the one made when the slot was
        // picked.
        assertEquals("the reservation held", reservation, Store.s(store.first("reservation", "patient_id", id), "id"));
    }

    @Test
    public void withoutAPlanTheVisitIsBookedOnceThePlanIsBought() {
        JsonObject patient = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        String id = Store.s(patient, "id");
        linkDoctor(store, id, "11");
        MainActivity main = AppDriver.home(patient);
        // With no plan, the home screen shows the subscribe panel, yet booking goes on through the
        // same visit, doctor and slot steps.
        AppDriver.waitUntil("the subscribe panel", () -> main.findViewById(R.id.lytSubscribePlan).isShown());

        Screen.tap(main.findViewById(R.id.lytInPersonView));
        ((CheckBox) main.mFragment.getView().findViewById(R.id.cbGeneral)).setChecked(true);
        Screen.tap(main.mFragment.getView().findViewById(R.id.btnNext));
        Screen.tap(Screen.row(main.mFragment.getView(), R.id.listView, "Alma Reyes"));
        pickSlot(main, weekday(DayOfWeek.WEDNESDAY));
        ((EditText) main.mFragment.getView().findViewById(R.id.etReason)).setText("Check-up");
        Screen.tap(main.mFragment.getView().findViewById(R.id.btnConfirm));
        // Confirming without a plan asks to proceed and leads to the plans screen; the appointment
        // is only looked for after payment.
        Screen.tapInDialog(main.getString(R.string.proceed));
        AppDriver.waitUntil("the plans", () -> main.mFragment instanceof PaymentPlanFragment);
        View plans = main.mFragment.getView();
        AppDriver.waitForText(main, "FAMILY MEMBER");
        ViewGroup rows = plans.findViewById(R.id.container);
        // Every plan row whose text holds FAMILY MEMBER gets its checkbox set; the Store then
        // records the family-member plan.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (Screen.find(rows.getChildAt(i), "FAMILY MEMBER") != null) {
                ((CheckBox) rows.getChildAt(i).findViewById(R.id.cbPlan)).setChecked(true);
            }
        }
        Screen.tap(plans.findViewById(R.id.btnNext));
        AppDriver.waitUntil("the payment", () -> main.mFragment instanceof PaymentFragment);
        Screen.tap(main.mFragment.getView().findViewById(R.id.card));
        // No decline is wanted here, so issuing is turned on before the first card tap.
        payByCard(main, false);
        AppDriver.waitUntil("the appointment", () -> store.first("appointment", "patient_id", id) != null);
        // The subscription holds the family-member plan, and the appointment keeps the reason and
        // the in-person type chosen before the plans screen.
        assertEquals("family-member", Store.s(store.subscriptionOf(id), "stripe_plan"));
        assertEquals("Check-up", Store.s(store.first("appointment", "patient_id", id), "topic"));
        assertEquals("In-Person", Store.s(store.first("appointment", "patient_id", id), "type"));
    }

    @Test
    public void specialistVisitWithItsFeePaidByCard() {
        JsonObject patient = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        String id = Store.s(patient, "id");
        store.givePlan(id, "sub-specialist-plan");
        MainActivity main = AppDriver.home(patient);
        AppDriver.waitUntil("the plan", () -> dataSingleton.getInstance().currentSubcription != null);

        // With only the specialist plan, the virtual tap leads straight to the specialists list,
        // with no visit type to check.
        Screen.tap(main.findViewById(R.id.lytVirtualView));
        AppDriver.waitUntil("the specialists", () -> main.mFragment instanceof SpecialistDoctorListFragment);
        View list = main.mFragment.getView();
        // A row that the search will later filter out is looked up first, to have the full list on
        // screen before searching.
        Screen.row(list, R.id.listView, "Dev Malhotra");
        EditText search = list.findViewById(R.id.edtSearch);
        search.setText("Clara");
        // The search runs on the IME search action; the wait ends once the non-matching row is
        // gone.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppDriver.waitUntil("the search", () -> Screen.find(list, "Dev Malhotra") == null);
        View row = Screen.row(list, R.id.listView, "Clara Lindqvist");
        // The matching row shows the specialist's fee.
        assertTrue(Screen.find(row, "$75") != null);
        Screen.tap(row);
        pickSlot(main, weekday(DayOfWeek.TUESDAY));
        ((EditText) main.mFragment.getView().findViewById(R.id.etReason)).setText("Palpitations");
        Screen.tap(main.mFragment.getView().findViewById(R.id.btnConfirm));
        AppDriver.waitUntil("the appointment", () -> store.first("appointment", "patient_id", id) != null);
        JsonObject booked = store.first("appointment", "patient_id", id);
        // A specialist appointment is stored as pending until its fee is paid.
        assertEquals("pending", Store.s(booked, "status"));

        // Declined first, then paid. Payment moves the appointment to scheduled and marks it paid,
        // and the newest invoice names the doctor searched for.
        payByCard(main, true);
        Screen.waitForDialog("Appointment Confirmed.");
        assertEquals("scheduled", Store.s(booked, "status"));
        assertTrue(booked.get("paid").getAsBoolean());
        List<JsonObject> invoices = store.where("invoice", "patient_id", id);
        assertTrue(Store.s(invoices.get(invoices.size() - 1), "description").contains("Clara"));
    }

    @Test
    public void slotsThatFailToLoadShowNoneOfTheDayBefore() {
        JsonObject patient = AppDriver.account("Secret12");
        MainActivity main = generalVisitWithDrReyes(AppDriver.store(), patient);
        AppDriver.waitUntil("the slots screen", () -> main.mFragment instanceof DoctorAppointmentSlotFragment && main.mFragment.getView() != null);
        Screen.waitForLoading();
        View slots = main.mFragment.getView();
        Screen.tap(slots.findViewWithTag(weekday(DayOfWeek.MONDAY).toString()));
        // Monday's slots are loaded first, so there are slots on screen for the failed load to
        // clear.
        AppDriver.waitUntil("Monday's slots", () -> slots.findViewById(R.id.lytMorningSlot).getVisibility() == View.VISIBLE);
        Screen.waitForLoading();

        // Requests from here on go to the API base with down/ appended, and Tuesday's slot request
        // is expected to fail there.
        PrivateConstants.apiUrl = PrivateConstants.apiUrl + "down/";
        Screen.tap(slots.findViewWithTag(weekday(DayOfWeek.TUESDAY).toString()));
        Screen.waitForLoading();
        // A failed load must hide Monday's morning slots and show the not-available message,
        // rather than leave the earlier day's slots on screen.
        AppDriver.waitUntil("Monday's slots taken off", () -> slots.findViewById(R.id.lytMorningSlot).getVisibility() != View.VISIBLE);
        assertEquals(View.VISIBLE, slots.findViewById(R.id.lytSlotNotAvailable).getVisibility());
        assertEquals(main.getString(R.string.time_slot_not_available), ((TextView) slots.findViewById(R.id.lblSlotNotAvailable)).getText().toString());
    }
}
