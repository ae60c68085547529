/*
 * Checks two rules of the primary policy form, reached through openInsuranceForm. A policy held by
 * someone else needs an address, and nothing is stored until one is given; that test then answers
 * NO to the secondary question and lands on payment. The other test removes the stored policy
 * after the form has loaded it, so the save fails with the retry alert and no row is written.
 */
package com.zalvalor.freestate.insurance;

import static com.zalvalor.freestate.insurance.InsurancePolicyTest.fillPrimary;
import static com.zalvalor.freestate.insurance.InsurancePolicyTest.openInsuranceForm;
import static com.zalvalor.freestate.insurance.Screens.*;
import static org.junit.Assert.*;

import com.google.gson.JsonObject;
import com.zalvalor.freestate.AppDriver;
import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.fragments.PaymentFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import apiserver.Store;

/**
 * The rules of the primary policy form: the holder's address, no second policy, a failed save.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InsuranceRulesTest {

    @Test
    public void anotherHolderNeedsAnAddressAndNoSecondPolicyLeadsToPayment() {
        JsonObject patient = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        MainActivity main = openInsuranceForm(patient);
        fillPrimary(main);
        // fillPrimary leaves the patient as holder; switching to another holder is what makes the
        // empty address block Continue, and the empty store confirms nothing was saved.
        click(main, R.id.btnOther);
        click(main, R.id.cont);
        assertEquals("Please enter address", alert());
        assertTrue(store.where("policy", "patient_id", Store.s(patient, "id")).isEmpty());

        type(main, R.id.etAddress, "2 Oak St");
        click(main, R.id.cont);
        AppDriver.waitUntil("the secondary question", () -> dialogText().contains("SECONDARY INSURANCE POLICY?"));
        tapInLatestDialog("NO");
        AppDriver.waitUntil("the payment screen", () -> main.mFragment instanceof PaymentFragment);
        JsonObject policy = store.first("policy", "patient_id", Store.s(patient, "id"));
        assertEquals("2 Oak St", Store.s(policy, "policy_holder_address"));
        // No expiry date was picked, so the saved row has no policy_end_at key at all.
        assertFalse(policy.has("policy_end_at"));
    }

    @Test
    public void aPolicyRemovedMeanwhileShowsTheError() {
        JsonObject patient = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        // The card array is seeded empty, so the photo taken below is the policy's only card.
        JsonObject policy = store.insert("policy", Store.obj("patient_id", Store.s(patient, "id"), "is_primary", "0",
                "provider", "ACME1", "number", "A-1", "holder_name", "Ada", "holder_last_name", "Tester", "provider_type", "0",
                "policy_start_at", "2025-03-01", "dob", "1990-04-02", "insurance_card", new com.google.gson.JsonArray()));
        MainActivity main = openInsuranceForm(patient);
        AppDriver.waitForText(main, "Acme Health Insurance");
        // With no stored card, the upload row is at index 0.
        takePhoto(main, ((android.view.ViewGroup) main.findViewById(R.id.cards)).getChildAt(0).findViewById(R.id.btn));
        // The row is removed from the store's policy list only after the form has loaded it, so
        // the failure comes from the save itself.
        store.rows("policy").remove(policy);
        click(main, R.id.cont);
        AppDriver.waitUntil("the error", () -> alert().equals("Please try again later"));
        // The failed save does not create a replacement row.
        assertTrue(store.where("policy", "patient_id", Store.s(patient, "id")).isEmpty());
    }
}
