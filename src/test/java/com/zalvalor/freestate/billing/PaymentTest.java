/*
 * Drives a signed-in patient from the home screen to a plan's payment screen and checks what
 * paying does there. The payment helpers tap through the plan list and return the activity, and
 * line() reads the price rows of whatever fragment is current. Each test then pays by card,
 * applies coupons or uses a parent's card, and checks the subscription the test store keeps for
 * the patient. Card tokens are issued only after a test switches them on inside the card screen,
 * and the @After hook switches them off again so each test starts with cards declined.
 */
package com.zalvalor.freestate.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.google.gson.JsonObject;
import com.stripe.android.Stripe;
import com.zalvalor.freestate.AppDriver;
import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.CardActivity;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.fragments.AppFragment;
import com.zalvalor.freestate.fragments.PaymentFragment;
import com.zalvalor.freestate.singleton.dataSingleton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apiserver.Store;

/**
 * Paying for a plan: the price lines with call charges and a coupon, the card (declined while
 * the billing stand-in is unpaid), a coupon the server refuses, and the parent's card.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    @After
    public void unpaid() {
        // Resets token issuing so a test that switched it on cannot let the next test's first card
        // attempt succeed.
        Stripe.setTestTokenIssuing(false);
    }

    /* From home to the payment screen of the plan named as the list shows it */
    static MainActivity payment(JsonObject patient, String plan) {
        // Builds the home screen for the account first; the other overload does the actual
        // navigation.
        return payment(AppDriver.home(patient), plan);
    }

    static MainActivity payment(MainActivity main, String plan) {
        // The steps must run in this order: open the plan list, wait until it shows, pick the plan
        // by its displayed name, then press Next.
        Billing.tap(main, R.id.btnSubscribePlan);
        AppDriver.waitForText(main, "SPECIALIST PLAN");
        Billing.choosePlan(main, plan);
        Billing.tap(main, R.id.btnNext);
        // Next does not always land on the payment screen; when it doesn't, the dialog left up is
        // answered with no before waiting for the plan details.
        if (!(Billing.current(main) instanceof PaymentFragment)) {
            Billing.tapInDialog(R.id.btn_no);
        }
        AppDriver.waitForText(main, "Plan Details");
        return main;
    }

    private static String line(MainActivity main, int id) {
        // Looks the id up only in the current fragment's view and casts it, so the id must belong
        // to a TextView on the screen being shown.
        return ((TextView) Billing.current(main).getView().findViewById(id)).getText().toString();
    }

    @Test
    public void payByCardDeclinedThenPaidGoesHomeWithTheSuccessMessage() {
        JsonObject patient = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        MainActivity main = payment(patient, "FAMILY MEMBER");

        Billing.tap(main, R.id.card);
        Billing.visit(main, CardActivity.class, card -> {
            // A four-digit number is rejected as invalid card data. The full number with issuing
            // still off is rejected the same way.
            Billing.enterCard(card, "4242", "12/40", "123");
            assertTrue(Billing.dialogText().contains("Invalid Card Data"));
            Billing.dismissDialogs();
            Billing.enterCard(card, "4242 4242 4242 4242", "12/40", "123");
            assertTrue(Billing.dialogText().contains("Invalid Card Data"));
            Billing.tap(card.findViewById(R.id.back));
        });
        // After backing out of declined attempts, no subscription is stored and the app is back on
        // the payment screen.
        assertNull(store.subscriptionOf(Store.s(patient, "id")));
        assertTrue(Billing.current(main) instanceof PaymentFragment);

        Billing.tap(main, R.id.card);
        Billing.visit(main, CardActivity.class, card -> {
            // Issuing is switched on inside the card screen, just before entering the card, so
            // only this attempt succeeds.
            Stripe.setTestTokenIssuing(true);
            Billing.enterCard(card, "4242 4242 4242 4242", "12/40", "123");
        });
        AppDriver.waitUntil("the home screen", () -> Billing.current(main) instanceof AppFragment);
        assertTrue(Billing.dialogText().contains("Your payment was successful."));
        JsonObject sub = store.subscriptionOf(Store.s(patient, "id"));
        assertEquals("family-member", Store.s(sub, "stripe_plan"));
        assertEquals("card", Store.s(sub.getAsJsonObject("customer").getAsJsonObject("default_source"), "object"));
    }

    @Test
    public void callChargesAndACouponMakeTheSubtotalAndTotal() {
        JsonObject patient = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        // Ends a call with a charge of 15 dollars, which the payment screen shows as $15 of call
        // charges.
        store.endCall(Store.s(store.startCall("11", Store.s(patient, "id")), "id"), 15);
        MainActivity main = payment(patient, "FAMILY PLAN");
        // Call charges arrive after the screen opens, so the test waits for them before reading
        // the other rows.
        AppDriver.waitUntil("the call charges", () -> line(main, R.id.tvVideoCallCharges).equals("$15"));
        assertEquals("$49", line(main, R.id.tvPlanCharges));
        // Subtotal is plan plus calls: $49 + $15 = $64. With no coupon applied, the total equals
        // the subtotal.
        assertEquals("$64", line(main, R.id.tvSubTotal));
        assertEquals("$64", line(main, R.id.tvTotal));

        ((TextView) main.findViewById(R.id.code)).setText("FAMILY10");
        Billing.tap(main, R.id.applycoupon);
        AppDriver.waitUntil("the coupon", () -> line(main, R.id.tvCouponCode).equals("- $5"));
        assertEquals("Coupon Code (FAMILY10)", line(main, R.id.tvCouponCodeLbl));
        assertEquals("$64", line(main, R.id.tvSubTotal));
        // Subtotal stays at $64, and the total drops by the coupon's $5 to $59.
        assertEquals("$59", line(main, R.id.tvTotal));

        Billing.tap(main, R.id.card);
        Billing.visit(main, CardActivity.class, card -> {
            Stripe.setTestTokenIssuing(true);
            Billing.enterCard(card, "4242 4242 4242 4242", "12/40", "123");
        });
        AppDriver.waitUntil("the plan bought", () -> store.subscriptionOf(Store.s(patient, "id")) != null);
        // The bought subscription records the coupon code that was applied.
        assertEquals("FAMILY10", Store.s(store.subscriptionOf(Store.s(patient, "id")), "coupon"));
    }

    @Test
    public void aRefusedCouponAfterAnAppliedOneShowsTheFullTotalAndNothingIsBought() {
        JsonObject patient = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        MainActivity main = payment(patient, "SPECIALIST PLAN");
        ((TextView) main.findViewById(R.id.code)).setText("SPEC20");
        Billing.tap(main, R.id.applycoupon);
        // The full total for this plan is $39, and the first coupon brings it to $31.
        AppDriver.waitUntil("the coupon", () -> line(main, R.id.tvTotal).equals("$31"));
        ((TextView) main.findViewById(R.id.code)).setText("INSURE5");
        Billing.tap(main, R.id.applycoupon);
        // Applying the second, refused code drops the earlier discount, so the total goes back to
        // $39 and the coupon line is empty.
        AppDriver.waitUntil("the full total", () -> line(main, R.id.tvTotal).equals("$39"));
        assertEquals("", line(main, R.id.tvCouponCode));
        Billing.tap(main, R.id.card);
        Billing.visit(main, CardActivity.class, card -> {
            Stripe.setTestTokenIssuing(true);
            Billing.enterCard(card, "4242 4242 4242 4242", "12/40", "123");
        });
        // The card itself is accepted, but the payment is answered with the coupon refusal, and no
        // subscription is stored.
        AppDriver.waitUntil("the answer", () -> Billing.dialogText().contains("The coupon is not valid for this plan."));
        assertNull(store.subscriptionOf(Store.s(patient, "id")));
    }

    @Test
    public void aMemberPaysWithTheParentsCard() {
        JsonObject parent = AppDriver.account("Secret12");
        JsonObject member = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        // The parent needs a family plan, and the invite row with is_parent_cc "1" links the
        // member to the parent's card.
        store.givePlan(Store.s(parent, "id"), "family");
        store.insert("invite", Store.obj("parent_patient_id", Store.s(parent, "id"), "email", Store.s(member, "email"),
                "name", Store.s(member, "name"), "is_kid", "0", "token", store.newToken(), "patient_id", Store.s(member, "id"),
                "is_parent_policy", "0", "is_parent_cc", "1", "is_insurance", "0"));
        MainActivity home = AppDriver.home(member);
        // The app must know about the parent's card before the payment screen opens, or the
        // parent-card button would not be there to tap.
        AppDriver.waitUntil("the parent's card known", () -> dataSingleton.getInstance().isParentCardAccess);
        MainActivity main = payment(home, "FAMILY MEMBER");
        assertTrue(main.findViewById(R.id.parentCard).isShown());
        Billing.tap(main, R.id.parentCard);
        AppDriver.waitUntil("the plan bought", () -> store.subscriptionOf(Store.s(member, "id")) != null);
        JsonObject sub = store.subscriptionOf(Store.s(member, "id"));
        assertEquals("family-member", Store.s(sub, "stripe_plan"));
        // The charged card ends in 1111, not the 4242 entered in the other tests, so it is the
        // parent's card.
        assertEquals("1111", Store.s(sub.getAsJsonObject("customer").getAsJsonObject("default_source"), "last4"));
        AppDriver.waitUntil("home", () -> Billing.current(main) instanceof AppFragment);
        assertFalse(Billing.dialogText().contains("try again"));
    }
}
