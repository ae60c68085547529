/*
 * Drives the insurance step of plan signup under Robolectric, using a Store from AppDriver that
 * the tests seed before the screens open and read back after each save. openInsuranceForm walks
 * from the home screen to the primary policy form. fillPrimary completes that form for a policy
 * the patient holds, and choosePayer picks a payer from the provider dialog; InsuranceRulesTest
 * reuses the first two. The first test loads a stored policy into the form and checks that edits
 * update that same row. The second saves a primary policy, answers yes to a secondary one and
 * checks both rows, the secondary found by is_primary "1".
 */
package com.zalvalor.freestate.insurance;

import static com.zalvalor.freestate.insurance.Screens.*;
import static org.junit.Assert.*;

import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zalvalor.freestate.AppDriver;
import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.fragments.HealthInsuranceSecondFragment;
import com.zalvalor.freestate.fragments.PaymentFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import apiserver.Store;

/**
 * The insurance policies: the primary policy form from the insurance plan, and the secondary policy.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InsurancePolicyTest {

    @Test
    public void primaryFormShowsTheStoredPolicyAndSavesTheChanges() {
        JsonObject patient = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        String id = Store.s(patient, "id");
        // The card file's id goes into the policy's insurance_card array, so the form lists the
        // card by its file name, which the later check on front.jpeg expects.
        JsonObject card = store.addFile(id, "front.jpeg", "image/jpeg", new byte[]{1, 2});
        JsonArray cards = new JsonArray();
        cards.add(Store.s(card, "id"));
        // Dates are stored as yyyy-MM-dd and shown on the form as MM/dd/yyyy, e.g. 2025-03-01
        // appears as 03/01/2025; provider_type starts at "0" here.
        JsonObject policy = store.insert("policy", Store.obj("patient_id", id, "is_primary", "0", "provider", "ACME1",
                "number", "A-1", "holder_name", "Ada", "holder_last_name", "Tester", "group_policy_number", "G-1",
                "provider_type", "0", "policy_start_at", "2025-03-01", "dob", "1990-04-02", "insurance_card", cards));
        MainActivity main = openInsuranceForm(patient);
        // The provider is stored as a code but the form shows the payer's display name, so waiting
        // for that name lets the form finish loading the policy before its fields are read.
        AppDriver.waitForText(main, "Acme Health Insurance");
        assertEquals("A-1", text(main, R.id.policynumber));
        assertEquals("03/01/2025", text(main, R.id.etStartDate));
        assertEquals("04/02/1990", text(main, R.id.etDOB));
        assertTrue(AppDriver.screenText(main).contains("front.jpeg"));

        // Clearing the required policy number makes Continue show the generic form alert instead
        // of saving.
        type(main, R.id.policynumber, "");
        click(main, R.id.cont);
        assertEquals("Please fill out the form", alert());

        click(main, R.id.provider);
        // The test keeps this ListView across the search and waits on its adapter, so it relies on
        // the search refilling the same list; exactly one payer must match "blue", and position 0
        // selects it.
        ListView payers = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        type(ShadowDialog.getLatestDialog(), R.id.etSearch, "blue");
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btnSearch));
        AppDriver.waitUntil("the payers found", () -> payers.getAdapter().getCount() == 1);
        payers.performItemClick(null, 0, 0);
        type(main, R.id.policynumber, "B-22");
        pickDate(main, R.id.etStartDate, 2026, 1, 15);
        // Marking the holder as someone else is what turns provider_type into "1" on save and
        // makes the address field required, as InsuranceRulesTest shows.
        click(main, R.id.btnOther);
        type(main, R.id.etAddress, "2 Oak St");
        // Only this edit picks an expiry date; without one the saved row has no policy_end_at key.
        pickDate(main, R.id.etExpiryDate, 2030, 12, 31);
        ViewGroup rows = main.findViewById(R.id.cards);
        // The upload below targets the row at index 1, so this tap on the first card row's action
        // must leave a second row in the cards container; the saved array then holds the stored
        // card first and the new photo second.
        click(rows.getChildAt(0).findViewById(R.id.action));
        takePhoto(main, ((ViewGroup) main.findViewById(R.id.cards)).getChildAt(1).findViewById(R.id.btn));
        click(main, R.id.cont);
        // A successful primary save is signalled by the question about a secondary policy; this
        // test leaves that dialog unanswered.
        AppDriver.waitUntil("the secondary question", () -> dialogText().contains("SECONDARY INSURANCE POLICY?"));

        // The asserts read the JsonObject that insert returned, so they pass only if the save
        // updated that row in place, and the count of one rules out a second row; 2026, 1, 15
        // picked with months 1-12 is stored as 2026-01-15, while the unedited date of birth keeps
        // its stored value.
        assertEquals(1, store.where("policy", "patient_id", id).size());
        assertEquals("BLUE2", Store.s(policy, "provider"));
        assertEquals("B-22", Store.s(policy, "number"));
        assertEquals("1", Store.s(policy, "provider_type"));
        assertEquals("2 Oak St", Store.s(policy, "policy_holder_address"));
        assertEquals("2026-01-15", Store.s(policy, "policy_start_at"));
        assertEquals("2030-12-31", Store.s(policy, "policy_end_at"));
        assertEquals("1990-04-02", Store.s(policy, "dob"));
        assertEquals(2, policy.getAsJsonArray("insurance_card").size());
        assertEquals(Store.s(card, "id"), policy.getAsJsonArray("insurance_card").get(0).getAsString());
    }

    @Test
    public void secondaryPolicyIsSavedThenPaymentOpens() {
        JsonObject patient = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        String id = Store.s(patient, "id");
        MainActivity main = openInsuranceForm(patient);
        // fillPrimary keeps the patient as holder, so no address is needed before Continue.
        fillPrimary(main);
        click(main, R.id.cont);
        AppDriver.waitUntil("the secondary question", () -> dialogText().contains("SECONDARY INSURANCE POLICY?"));
        tapInLatestDialog("YES");
        // Waiting on the type of mFragment confirms the move to the secondary form, not just the
        // closing of the dialog.
        AppDriver.waitUntil("the secondary form", () -> main.mFragment instanceof HealthInsuranceSecondFragment);
        // The secondary form opens with the holder name and date of birth already entered on the
        // primary form; pickDate(1990, 4, 2) there shows here as 04/02/1990.
        assertEquals("Ada", text(main, R.id.holder));
        assertEquals("04/02/1990", text(main, R.id.etDOB));

        // The payer is picked by its display name, but the saved row holds the payer's code.
        choosePayer(main, "Cedar Care Plans");
        type(main, R.id.policynumber, "C-3");
        pickDate(main, R.id.etStartDate, 2026, 2, 1);
        pickDate(main, R.id.etExpiryDate, 2029, 6, 30);
        // No card is stored for the secondary policy yet, so the photo goes into row 0 and becomes
        // its single card.
        takePhoto(main, ((ViewGroup) main.findViewById(R.id.cards)).getChildAt(0).findViewById(R.id.btn));
        click(main, R.id.cont);
        // Saving the secondary policy leads straight to payment, with no further question.
        AppDriver.waitUntil("the payment screen", () -> main.mFragment instanceof PaymentFragment);

        // store.first returns the first policy with is_primary "1"; its patient_id ties it to this
        // account, and the total of two rows shows the primary policy was saved as well.
        JsonObject second = store.first("policy", "is_primary", "1");
        assertEquals(id, Store.s(second, "patient_id"));
        assertEquals("CEDR3", Store.s(second, "provider"));
        assertEquals("2026-02-01", Store.s(second, "policy_start_at"));
        assertEquals("2029-06-30", Store.s(second, "policy_end_at"));
        assertEquals(1, second.getAsJsonArray("insurance_card").size());
        assertEquals(2, store.where("policy", "patient_id", id).size());
    }

    /*
     * Home, the plans, the insurance plan, Next, yes to adding people, Next: the primary form */
    static MainActivity openInsuranceForm(JsonObject patient) {
        MainActivity main = AppDriver.home(patient);
        click(main, R.id.btnSubscribePlan);
        AppDriver.waitForText(main, "INSURANCE PLAN");
        // Every plan row whose header reads INSURANCE PLAN gets its checkbox tapped, since the
        // loop does not stop at the first match; if no row matches, nothing is ticked and Next is
        // still tapped.
        ViewGroup plans = main.mFragment.getView().findViewById(R.id.container);
        for (int i = 0; i < plans.getChildCount(); i++) {
            if (text(plans.getChildAt(i), R.id.header_title4).equals("INSURANCE PLAN")) {
                click(plans.getChildAt(i).findViewById(R.id.cbPlan));
            }
        }
        click(main, R.id.btnNext);
        // YES answers the dialog opened by Next about adding people; the Invite screen must appear
        // before the second Next leads to the primary form.
        tapInLatestDialog("YES");
        AppDriver.waitForText(main, "Invite");
        click(main, R.id.btnNext);
        AppDriver.waitForText(main, "Primary Insurance");
        return main;
    }

    /**
     * Opens the provider dialog and waits until the list has an adapter holding exactly three
     * payers, so any other count never satisfies the wait. Each item is compared with equals
     * against the String name, and a match is clicked with both position and id set to its index.
     * If no item matches, nothing is selected.
     */
    static void choosePayer(MainActivity main, String name) {
        click(main, R.id.provider);
        ListView payers = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        AppDriver.waitUntil("the payers", () -> payers.getAdapter() != null && payers.getAdapter().getCount() == 3);
        for (int i = 0; i < payers.getAdapter().getCount(); i++) {
            if (payers.getAdapter().getItem(i).equals(name)) {
                payers.performItemClick(null, i, i);
            }
        }
    }

    /*
     * A self-held primary policy with one card, ready to save */
    static void fillPrimary(MainActivity main) {
        choosePayer(main, "Acme Health Insurance");
        type(main, R.id.policynumber, "A-1");
        type(main, R.id.holder, "Ada");
        type(main, R.id.etLastName, "Tester");
        // Months here run 1-12, so 2026, 1, 1 is the first of January.
        pickDate(main, R.id.etStartDate, 2026, 1, 1);
        pickDate(main, R.id.etDOB, 1990, 4, 2);
        takePhoto(main, ((ViewGroup) main.findViewById(R.id.cards)).getChildAt(0).findViewById(R.id.btn));
    }
}
