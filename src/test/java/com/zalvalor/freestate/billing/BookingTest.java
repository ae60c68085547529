/*
 * Books a virtual visit through the app's screens, buys a plan on the way and checks the store
 * once a test card pays. bookToThePayment ticks the general checkbox, picks doctor 11, next
 * Tuesday and the first slot found, and enters a reason. It then confirms and chooses "FAMILY
 * MEMBER" among the plans, stopping on the plan details. One test expects the appointment to be
 * booked with that reason and plan. The other fills the reserved slot first and expects a "Please
 * try again later" message, leaving the payment screen and booking nothing.
 */
package com.zalvalor.freestate.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.stripe.android.Stripe;
import com.zalvalor.freestate.AppDriver;
import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.CardActivity;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.fragments.DoctorAppointmentConfirmFragment;
import com.zalvalor.freestate.fragments.DoctorAppointmentSlotFragment;
import com.zalvalor.freestate.fragments.DoctorListTabFragment;
import com.zalvalor.freestate.fragments.PaymentFragment;
import com.zalvalor.freestate.fragments.PaymentPlanFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import apiserver.Store;

/**
 * A plan bought while booking: the appointment is booked once the payment goes through.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class BookingTest {

    @After
    public void unpaid() {
        // Stripe test tokens are switched on inside each card activity, so they are switched off
        // after every test.
        Stripe.setTestTokenIssuing(false);
    }

    /*
     * The patient's home screen, after a slot of doctor 11 is picked and confirmed and a plan is
     * chosen on the way: the plan's details, to pay for */
    private MainActivity bookToThePayment(JsonObject patient, Store store) {
        MainActivity main = AppDriver.home(patient);
        Billing.tap(main, R.id.lytVirtualView);
        ((CheckBox) main.findViewById(R.id.cbGeneral)).setChecked(true);
        Billing.tap(main, R.id.btnNext);
        AppDriver.waitUntil("the doctors", () -> Billing.current(main) instanceof DoctorListTabFragment);
        String doctor = Store.s(store.doctor("11"), "name");
        AppDriver.waitUntil("the doctor listed", () -> Billing.row(main, doctor) != null);
        // In a doctor's row, the view with id back is the one that opens that doctor's slots.
        Billing.tap(Billing.row(main, doctor).findViewById(R.id.back));
        AppDriver.waitUntil("the slots", () -> Billing.current(main) instanceof DoctorAppointmentSlotFragment);
        // TemporalAdjusters.next is strictly after today, so on a Tuesday this gives the Tuesday a
        // week later. The ISO text, e.g. 2025-06-10, is the tag the date picker's day is looked up
        // by.
        String tuesday = java.time.LocalDate.now().with(java.time.temporal.TemporalAdjusters.next(java.time.DayOfWeek.TUESDAY)).toString();
        Billing.tap(main.findViewById(R.id.datePicker).findViewWithTag(tuesday));
        // A slot may show in any of these three lists, so the wait accepts the first list that is
        // not empty and the loop below taps its first row.
        int[] lists = {R.id.listView, R.id.listView1, R.id.listView2};
        AppDriver.waitUntil("a slot", () -> {
            for (int id : lists) {
                if (((ViewGroup) main.findViewById(id)).getChildCount() > 0) {
                    return true;
                }
            }
            return false;
        });
        for (int id : lists) {
            if (((ViewGroup) main.findViewById(id)).getChildCount() > 0) {
                Billing.tap(((ViewGroup) main.findViewById(id)).getChildAt(0));
                break;
            }
        }
        Billing.tap(main, R.id.btnNext);
        AppDriver.waitUntil("the confirmation", () -> Billing.current(main) instanceof DoctorAppointmentConfirmFragment);
        ((TextView) main.findViewById(R.id.etReason)).setText("Cough for a week");
        Billing.tap(main, R.id.btnConfirm);
        Billing.tapInDialog(R.id.btn_yes);
        AppDriver.waitUntil("the plans", () -> Billing.current(main) instanceof PaymentPlanFragment);
        // This plan's title showing means the plan list has loaded before a row is ticked.
        AppDriver.waitForText(main, "SPECIALIST PLAN");
        Billing.choosePlan(main, "FAMILY MEMBER");
        Billing.tap(main, R.id.btnNext);
        // "Plan Details" marks the payment screen where the card is chosen.
        AppDriver.waitForText(main, "Plan Details");
        return main;
    }

    @Test
    public void planBoughtDuringBookingBooksTheAppointment() {
        JsonObject patient = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        MainActivity main = bookToThePayment(patient, store);
        Billing.tap(main, R.id.card);
        Billing.visit(main, CardActivity.class, card -> {
            Stripe.setTestTokenIssuing(true);
            Billing.enterCard(card, "4242 4242 4242 4242", "12/40", "123");
        });
        // The appointment only appears after the card activity finishes and the payment goes
        // through.
        AppDriver.waitUntil("the appointment", () -> store.first("appointment", "patient_id", Store.s(patient, "id")) != null);
        AppDriver.waitUntil("the message", () -> Billing.dialogText().contains("Your appointment has been scheduled."));
        assertEquals("Cough for a week", Store.s(store.first("appointment", "patient_id", Store.s(patient, "id")), "topic"));
        // The plan listed as "FAMILY MEMBER" is stored with stripe_plan "family-member".
        assertEquals("family-member", Store.s(store.subscriptionOf(Store.s(patient, "id")), "stripe_plan"));
    }

    @Test
    public void slotTakenWhilePayingIsToldAndLeavesThePayment() {
        JsonObject patient = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        MainActivity main = bookToThePayment(patient, store);
        // Confirming the slot left a reservation for the patient, and its start is the slot's
        // time.
        long slot = store.first("reservation", "patient_id", Store.s(patient, "id")).get("start").getAsLong();
        // Another patient's appointment with doctor 11 at that same start takes the slot while the
        // card is entered.
        store.staffAppointment("11", "another", slot, "Virtual", "Follow-up");
        Billing.tap(main, R.id.card);
        Billing.visit(main, CardActivity.class, card -> {
            Stripe.setTestTokenIssuing(true);
            Billing.enterCard(card, "4242 4242 4242 4242", "12/40", "123");
        });
        AppDriver.waitUntil("the message", () -> Billing.dialogText().contains("Please try again later"));
        // After the message, the app no longer shows the payment screen.
        assertFalse(Billing.current(main) instanceof PaymentFragment);
        assertNull(store.first("appointment", "patient_id", Store.s(patient, "id")));
    }
}
