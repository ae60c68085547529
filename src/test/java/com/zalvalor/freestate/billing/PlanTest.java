/*
 * Drives the plan chooser through the real activity under Robolectric and checks which screen each
 * choice leads to. Each test creates an account, opens home and reaches the plan list from home,
 * from the payment menu or from a chat row. The plan list waits on its last plan before any
 * assertion. The Next button then leads to a different screen by plan kind: the payment details
 * for a single member, a question about adding members for the family and insurance plans, then
 * either the member list or the policy form.
 */
package com.zalvalor.freestate.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.zalvalor.freestate.AppDriver;
import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.fragments.FamilyMemberFragment;
import com.zalvalor.freestate.fragments.HealthInsuranceFragment;
import com.zalvalor.freestate.fragments.InviteFamilyMemberFragment;
import com.zalvalor.freestate.fragments.LearnMoreFragment;
import com.zalvalor.freestate.fragments.MyChatsFragment;
import com.zalvalor.freestate.fragments.PaymentFragment;
import com.zalvalor.freestate.fragments.PaymentPlanFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import apiserver.Store;

/**
 * Choosing a plan from home, the payment screen and a chat: the plans of the server, learn more,
 * and Next by plan kind.
 */
@RunWith(RobolectricTestRunner.class)
public class PlanTest {

    /**
     * Opens the plan list from the home button for a new account and returns once the plan list
     * shows its specialist plan, so callers can assert on the full list.
     */
    private MainActivity plans() {
        JsonObject patient = AppDriver.account("Secret12");
        MainActivity main = AppDriver.home(patient);
        Billing.tap(main, R.id.btnSubscribePlan);
        AppDriver.waitForText(main, "SPECIALIST PLAN");
        return main;
    }

    @Test
    public void plansFromHomeWithLearnMoreAndNextToPayment() {
        MainActivity main = plans();
        String screen = AppDriver.screenText(main);
        // The plan's name, price, period and description are laid out as consecutive text lines,
        // so the match needs them in exactly this order.
        assertTrue(screen, screen.contains("FAMILY PLAN\n$49.00\nmonth\nCare for you and your family members."));
        assertTrue(screen, screen.contains("INSURANCE PLAN\n$29.00"));

        // No plan is chosen yet, so Next must refuse with a dialog and stay on the list; the
        // dialog is dismissed so later taps reach the activity.
        Billing.tap(main, R.id.btnNext);
        assertTrue(Billing.dialogText().contains("Please select a plan."));
        Billing.dismissDialogs();

        // The info icon is looked up inside the current fragment's container, which scopes the
        // lookup to the plan list's own views.
        Billing.tap(Billing.current(main).getView().findViewById(R.id.container).findViewById(R.id.imgInfo));
        assertTrue(main.mFragment instanceof LearnMoreFragment);
        // Popping the back stack must bring the plan list back before a plan can be chosen again.
        main.getSupportFragmentManager().popBackStack();
        AppDriver.waitUntil("the plans", () -> Billing.current(main) instanceof PaymentPlanFragment);

        // A single-member plan skips the member question and goes straight to the payment details,
        // which show its own charge of $19.00.
        Billing.choosePlan(main, "FAMILY MEMBER");
        Billing.tap(main, R.id.btnNext);
        AppDriver.waitForText(main, "Plan Details");
        assertTrue(main.mFragment instanceof PaymentFragment);
        assertTrue(AppDriver.screenText(main).contains("Family Member\nPlan charges\n$19.00"));
    }

    @Test
    public void familyPlanAsksForMembersAndInsuranceGoesToThePolicy() {
        MainActivity main = plans();
        Billing.choosePlan(main, "FAMILY PLAN");
        Billing.tap(main, R.id.btnNext);
        // The family plan asks whether to add anyone before paying; answering yes must open the
        // member list.
        assertTrue(Billing.dialogText().contains("DO YOU WANT TO ADD ANYONE TO YOUR PLAN?"));
        Billing.tapInDialog(R.id.btn_yes);
        AppDriver.waitUntil("the members before paying", () -> main.mFragment instanceof FamilyMemberFragment);
        main.getSupportFragmentManager().popBackStack();
        AppDriver.waitUntil("the plans", () -> Billing.current(main) instanceof PaymentPlanFragment);
        Billing.choosePlan(main, "INSURANCE PLAN");
        Billing.tap(main, R.id.btnNext);
        // For the insurance plan, answering no skips the members and goes to the policy form.
        Billing.tapInDialog(R.id.btn_no);
        AppDriver.waitUntil("the policy form", () -> main.mFragment instanceof HealthInsuranceFragment);
    }

    @Test
    public void insuranceMembersShownAgainAfterARotationStillGoOnToThePolicy() {
        // The activity is kept as a controller so the test can re-create it as a rotation does.
        ActivityController<MainActivity> app = AppDriver.homeApp(AppDriver.account("Secret12"));
        Billing.tap(app.get(), R.id.btnSubscribePlan);
        AppDriver.waitForText(app.get(), "INSURANCE PLAN");
        Billing.choosePlan(app.get(), "INSURANCE PLAN");
        Billing.tap(app.get(), R.id.btnNext);
        Billing.tapInDialog(R.id.btn_yes);
        AppDriver.waitUntil("the members", () -> Billing.current(app.get()) instanceof FamilyMemberFragment);
        Billing.tap(app.get(), R.id.btnInvite);
        AppDriver.waitUntil("the invite form", () -> Billing.current(app.get()) instanceof InviteFamilyMemberFragment);
        // Re-creating replaces the activity, so the new instance is taken from the controller
        // afterwards and the old reference is not used again.
        app.recreate();
        MainActivity main = app.get();
        // Back from the invite form must return to the member list rebuilt after the rotation, and
        // its Next must still lead to the policy form rather than stay on the members.
        main.onBackPressed();
        AppDriver.waitUntil("the members again", () -> Billing.current(main) instanceof FamilyMemberFragment);
        Billing.tap(Billing.current(main).getView().findViewById(R.id.btnNext));
        AppDriver.waitUntil("the next screen", () -> !(Billing.current(main) instanceof FamilyMemberFragment));
        // The exact class is compared, so a subclass or any other screen fails here.
        assertEquals(HealthInsuranceFragment.class, Billing.current(main).getClass());
    }

    @Test
    public void plansFromThePaymentScreenWithoutAPlan() {
        JsonObject patient = AppDriver.account("Secret12");
        MainActivity main = AppDriver.home(patient);
        // The payment screen of a patient without a plan offers a subscribe button.
        Billing.menu(main, R.id.payment);
        // The activity-level lookup is checked first so the fragment's view is only searched once
        // the button exists, then it must also be shown.
        AppDriver.waitUntil("the subscribe button", () -> main.findViewById(R.id.btnSubscribePlan) != null
                && Billing.current(main).getView().findViewById(R.id.btnSubscribePlan).isShown());
        Billing.tap(Billing.current(main).getView().findViewById(R.id.btnSubscribePlan));
        AppDriver.waitUntil("the plans", () -> Billing.current(main) instanceof PaymentPlanFragment);
        AppDriver.waitForText(main, "SPECIALIST PLAN");
    }

    @Test
    public void plansFromAChatWithoutAPlan() {
        JsonObject patient = AppDriver.account("Secret12");
        // The store of the test server gets a chat between doctor 11 and this patient before home
        // opens, so the chat list has a row to tap.
        Store store = AppDriver.store();
        store.startChat("11", Store.s(patient, "id"));
        MainActivity main = AppDriver.home(patient);
        Billing.tap(main, R.id.tvChat);
        // The doctor's name is read from the store so the row is found by the same name the app
        // shows.
        String doctor = Store.s(store.doctor("11"), "name");
        AppDriver.waitUntil("the chat listed", () -> Billing.current(main) instanceof MyChatsFragment && Billing.row(main, doctor) != null);
        // The row's back view is tapped; a patient without a plan must be sent to the plans
        // instead of the chat.
        Billing.tap(Billing.row(main, doctor).findViewById(R.id.back));
        AppDriver.waitUntil("the plans", () -> Billing.current(main) instanceof PaymentPlanFragment);
        AppDriver.waitForText(main, "SPECIALIST PLAN");
    }
}
