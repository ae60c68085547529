/*
 * Grants and then removes a family member's credit card access from the card access screen opened
 * through the side menu, following the invite's is_parent_cc flag in the store. The patient holds
 * a family plan, and an invite inserted straight into the store links the spouse with every flag
 * at "0". Granting must set the flag to "1" and show its message. Removal, offered only after
 * that, must set it back to "0".
 */
package com.zalvalor.freestate.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.zalvalor.freestate.AppDriver;
import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.fragments.CardAccessFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import apiserver.Store;

/**
 * Card access from the side menu: the members, access granted and removed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class CardAccessTest {

    @Test
    public void accessGrantedThenRemoved() {
        JsonObject patient = AppDriver.account("Secret12");
        JsonObject spouse = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        store.givePlan(Store.s(patient, "id"), "family");
        // The invite is created directly in the store rather than through the app, so the screen
        // lists the spouse at once.
        JsonObject invite = store.insert("invite", Store.obj("parent_patient_id", Store.s(patient, "id"), "email", Store.s(spouse, "email"),
                "name", Store.s(spouse, "name"), "is_kid", "0", "token", store.newToken(), "patient_id", Store.s(spouse, "id"),
                "is_parent_policy", "0", "is_parent_cc", "0", "is_insurance", "0"));
        MainActivity main = AppDriver.home(patient);
        Billing.menu(main, R.id.cardAccess);
        AppDriver.waitUntil("card access", () -> Billing.current(main) instanceof CardAccessFragment);
        String name = Store.s(spouse, "name");
        AppDriver.waitUntil("the member listed", () -> Billing.row(main, name) != null);
        assertTrue(AppDriver.screenText(main).contains(Store.s(spouse, "email")));

        Billing.tap(Billing.row(main, name).findViewById(R.id.tvAccess));
        Billing.tapInDialog(R.id.btn_yes);
        AppDriver.waitUntil("the access", () -> Billing.dialogText().contains("Credit card access provided."));
        assertEquals("1", Store.s(invite, "is_parent_cc"));
        // Dismisses the dialogs and resets the shadow's list, so the removal check below cannot
        // match text left from the grant.
        Billing.dismissDialogs();

        // The row is looked up again on each poll, since the list may be redrawn after the grant;
        // tvRemove must be shown before it is tapped.
        AppDriver.waitUntil("remove offered", () -> Billing.row(main, name) != null && Billing.row(main, name).findViewById(R.id.tvRemove).isShown());
        Billing.tap(Billing.row(main, name).findViewById(R.id.tvRemove));
        Billing.tapInDialog(R.id.btn_yes);
        AppDriver.waitUntil("the removal", () -> Billing.dialogText().contains("Removed credit card access successfully."));
        assertEquals("0", Store.s(invite, "is_parent_cc"));
    }
}
