/*
 * Opens payment info from the side menu for a patient given a plan in the store, and checks what
 * the screen shows and what each action writes back. The tests read the subscription's date,
 * price, card and invoice text, and replace the card through CardActivity. They link a bank by
 * feeding PlaidActivity's web view a redirect URL. They also cancel with a required reason, read
 * the call charges in the billing history and raise a dispute, which reuses the reason form. The
 * default time zone and Stripe token issuing are changed by tests and put back after each one.
 */
package com.zalvalor.freestate.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.stripe.android.Stripe;
import com.zalvalor.freestate.AppDriver;
import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.CardActivity;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.activities.PlaidActivity;
import com.zalvalor.freestate.fragments.BillingHistoryFragment;
import com.zalvalor.freestate.fragments.DisputeFragment;
import com.zalvalor.freestate.fragments.PaymentInfoFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;
import java.util.TimeZone;

import apiserver.Store;

/**
 * Payment info from the side menu: the subscription and its card or bank, replacing the card,
 * linking a bank, cancelling with a reason, a billing dispute, the call charges and the invoices.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentInfoTest {

    /**
     * JUnit builds a fresh instance for each test, so this holds the zone from before the test
     * changes it.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();

    @After
    public void restore() {
        Stripe.setTestTokenIssuing(false);
        TimeZone.setDefault(deviceZone);
    }

    private static MainActivity paymentInfo(JsonObject patient) {
        MainActivity main = AppDriver.home(patient);
        Billing.menu(main, R.id.payment);
        AppDriver.waitUntil("payment info", () -> Billing.current(main) instanceof PaymentInfoFragment);
        AppDriver.waitForText(main, "Expiration Date");
        return main;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void detailsInThePatientsZoneInvoicesAndTheCardReplaced() {
        // With the device in UTC, 2027-03-01T02:00Z would read 03/01/2027. The screen must show
        // 02/28/2027 instead, so the date is formatted in a zone at least two hours behind UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        JsonObject patient = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        JsonObject sub = store.givePlan(Store.s(patient, "id"), "family");
        sub.addProperty("expires_at", Instant.parse("2027-03-01T02:00:00Z").getEpochSecond());
        MainActivity main = paymentInfo(patient);

        String screen = AppDriver.screenText(main);
        assertTrue(screen, screen.contains("Care for you and your family members."));
        // Checks that the plan name, expiry, the $49 price and the cancel action appear together
        // and in this order.
        assertTrue(screen, screen.contains("FAMILY\nExpiration Date:\n02/28/2027\n$49\nCANCEL"));
        // The card ending 1111 and expiring 12/2030 comes from the store's plan setup, not from
        // this test.
        assertTrue(screen, screen.contains("**** **** **** 1111\n12/2030\nEDIT DETAILS"));
        AppDriver.waitForText(main, "Family Plan subscription");
        assertEquals("support@example.com", text(main, R.id.tvSubscribeEmail));
        assertFalse(Billing.dialogText().contains("waiting for approval"));

        Billing.tap(main, R.id.cont);
        Billing.visit(main, CardActivity.class, card -> {
            Stripe.setTestTokenIssuing(true);
            Billing.enterCard(card, "5555 5555 5555 4444", "11/39", "321");
        });
        // The new number's last four digits, 4444, replace the masked number, and "11/39" shows as
        // 11/2039.
        AppDriver.waitUntil("the card replaced", () -> text(main, R.id.ccnum).equals("**** **** **** 4444"));
        assertEquals("11/2039", text(main, R.id.ccdate));
    }

    @Test
    public void aBankLinkedThroughPlaid() {
        JsonObject patient = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        JsonObject sub = store.givePlan(Store.s(patient, "id"), "family-member");
        MainActivity main = paymentInfo(patient);
        Billing.tap(main, R.id.bank);
        // Choosing the bank tab relabels the button to "ADD DETAILS" before it is tapped.
        assertEquals("ADD DETAILS", text(main, R.id.cont));
        Billing.tap(main, R.id.cont);
        Billing.visit(main, PlaidActivity.class, plaid -> {
            WebView web = plaid.findViewById(R.id.webview);
            // Plaid's result arrives as this plaidlink redirect. The account_id acct-5678 is why
            // the screen then reads "Account ending with 5678", and the store's default source
            // becomes a bank_account.
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                    "plaidlink://connected?public_token=public-test-1&account_id=acct-5678&account_name=Checking");
        });
        AppDriver.waitForText(main, "Account ending with 5678");
        assertEquals("bank_account", Store.s(sub.getAsJsonObject("customer").getAsJsonObject("default_source"), "object"));
    }

    @Test
    public void cancelledWithAReason() {
        JsonObject patient = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        JsonObject sub = store.givePlan(Store.s(patient, "id"), "family");
        MainActivity main = paymentInfo(patient);
        // The plan's cancel action opens the reason form that DisputeFragment also serves.
        Billing.tap(main, R.id.action);
        AppDriver.waitForText(main, "Cancellation Reason");
        assertTrue(Billing.current(main) instanceof DisputeFragment);
        Billing.tap(main, R.id.btnSubmit);
        // The empty reason is refused right after the tap, with no wait for an answer.
        assertTrue(Billing.dialogText().contains("Please enter the reason"));
        Billing.dismissDialogs();
        ((TextView) main.findViewById(R.id.field1)).setText("Moving abroad");
        Billing.tap(main, R.id.btnSubmit);
        AppDriver.waitUntil("the answer", () -> Billing.dialogText().contains("Subscription Canceled Successfully."));
        assertEquals("Moving abroad", Store.s(sub, "cancellation_reason"));
        // canceled_at just has to be set; its value is not checked.
        assertFalse(Store.s(sub, "canceled_at").isEmpty());
    }

    @Test
    public void aDisputeAndTheCallChargesSummary() {
        JsonObject patient = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        store.givePlan(Store.s(patient, "id"), "family");
        // A call with doctor 11 ends with a charge of 15, which the history shows as $15 next to
        // the $49 plan, for a total of $64.
        store.endCall(Store.s(store.startCall("11", Store.s(patient, "id")), "id"), 15);
        MainActivity main = paymentInfo(patient);

        Billing.tap(main, R.id.btnHistory);
        AppDriver.waitUntil("the call charges", () -> Billing.current(main) instanceof BillingHistoryFragment
                && AppDriver.screenText(main).contains("Call Charges"));
        String screen = AppDriver.screenText(main);
        assertTrue(screen, screen.contains(Store.s(patient, "name") + " Call Charges\n$15\n$64\n$49\nSubscription charges for 1 people"));
        // Pops back to payment info and waits until its text is shown again.
        main.getSupportFragmentManager().popBackStack();
        AppDriver.waitForText(main, "Expiration Date");

        // Clears earlier dialogs so that dialogText only holds what the dispute brings up.
        Billing.dismissDialogs();
        Billing.tap(main, R.id.btnDispute);
        AppDriver.waitUntil("the dispute", () -> Billing.current(main) instanceof DisputeFragment);
        ((TextView) main.findViewById(R.id.field1)).setText("Charged twice for one call");
        Billing.tap(main, R.id.btnSubmit);
        AppDriver.waitUntil("the answer", () -> Billing.dialogText().contains("Dispute raised successfully."));
        assertEquals("Charged twice for one call", Store.s(store.first("dispute", "patient_id", Store.s(patient, "id")), "description"));
    }
}
