/*
 * Robolectric tests drive MainActivity through the family-member screens against the in-process
 * Store. Each test creates accounts, seeds plans or invite rows directly into the store, and opens
 * the screen through a helper. It then taps views and waits with AppDriver.waitUntil, and checks
 * both the text on screen and the stored rows. members opens the side-menu list for a patient who
 * holds a plan, while familyPlanMembers walks the plan purchase to its members step. member links
 * a second account as an existing invite row.
 */
package com.zalvalor.freestate.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalvalor.freestate.AppDriver;
import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.fragments.AddFamilyMemberFragment;
import com.zalvalor.freestate.fragments.DissociateInsuranceMemberFragment;
import com.zalvalor.freestate.fragments.SeparateMemberFragment;
import com.zalvalor.freestate.fragments.FamilyMemberFragment;
import com.zalvalor.freestate.fragments.InviteFamilyMemberFragment;
import com.zalvalor.freestate.fragments.PaymentFragment;
import com.zalvalor.freestate.singleton.dataSingleton;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import apiserver.Store;

/**
 * Family members from the side menu: quick invite, resend, delete, the full invite and edit form,
 * disassociating, the insurance plan's dissociation and card access; and the members before
 * paying a family plan.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class FamilyTest {

    /**
     * Opens the side-menu members screen and returns once AddFamilyMemberFragment is current; the
     * patient needs a plan given in the store first, as every caller does.
     */
    private static MainActivity members(JsonObject patient) {
        MainActivity main = AppDriver.home(patient);
        // The menu is tapped only after dataSingleton holds the current subscription, so the
        // members entry is not opened before home has loaded the plan.
        AppDriver.waitUntil("the plan known", () -> dataSingleton.getInstance().currentSubcription != null);
        Billing.menu(main, R.id.familyMember);
        AppDriver.waitUntil("the members", () -> Billing.current(main) instanceof AddFamilyMemberFragment);
        return main;
    }

    /**
     * Inserts an invite row for a member who already has an account, so the list shows them as
     * Active rather than Pending; insurance ("0" or "1") fills both is_parent_policy and
     * is_insurance, and card access starts off at "0".
     */
    private static JsonObject member(Store store, JsonObject parent, JsonObject member, String insurance) {
        // Tests keep the returned object and later see the server's changes on it (name,
        // is_parent_cc, is_insurance), so it is the row the store itself updates.
        return store.insert("invite", Store.obj("parent_patient_id", Store.s(parent, "id"), "email", Store.s(member, "email"),
                "name", Store.s(member, "name"), "is_kid", "0", "token", store.newToken(), "patient_id", Store.s(member, "id"),
                "is_parent_policy", insurance, "is_parent_cc", "0", "is_insurance", insurance, "relationship", "1",
                "relationship_name", "Spouse", "dob", "1991-02-03"));
    }

    /* The members before paying a family plan, once the listed member shows */
    private static MainActivity familyPlanMembers(JsonObject patient, String memberName) {
        // Starts from home with no plan given, so the subscribe flow is used; seeded invite rows
        // already count as members here.
        MainActivity main = AppDriver.home(patient);
        Billing.tap(main, R.id.btnSubscribePlan);
        AppDriver.waitForText(main, "SPECIALIST PLAN");
        Billing.choosePlan(main, "FAMILY PLAN");
        // Next is tapped only once the plan fragment's mInsuranceList field, read by reflection
        // through Billing.field, is set.
        AppDriver.waitUntil("the members known", () -> Billing.field(Billing.current(main), "mInsuranceList") != null);
        Billing.tap(main, R.id.btnNext);
        AppDriver.waitUntil("the members", () -> Billing.current(main) instanceof FamilyMemberFragment);
        // Waiting for the member's name makes sure the seeded row has loaded before any price or
        // count is read.
        AppDriver.waitForText(main, memberName);
        return main;
    }

    @Test
    public void quickInviteResendAndDelete() {
        JsonObject patient = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        store.givePlan(Store.s(patient, "id"), "family");
        MainActivity main = members(patient);

        ((TextView) main.findViewById(R.id.etEmail)).setText("bob@example.com");
        Billing.tap(main, R.id.btnInvite);
        // Checked without waiting: the missing name shows its dialog at once, before any request
        // goes out.
        assertTrue(Billing.dialogText().contains("Please enter a name."));
        Billing.dismissDialogs();
        ((TextView) main.findViewById(R.id.etName)).setText("Me Again");
        ((TextView) main.findViewById(R.id.etEmail)).setText(Store.s(patient, "email"));
        Billing.tap(main, R.id.btnInvite);
        // Inviting the patient's own email is refused, which needs a wait because the dialog comes
        // only after the tap has been handled.
        AppDriver.waitUntil("the refusal", () -> Billing.dialogText().contains("You can not invite yourself."));
        Billing.dismissDialogs();
        ((TextView) main.findViewById(R.id.etName)).setText("Bob Member");
        ((TextView) main.findViewById(R.id.etEmail)).setText("bob@example.com");
        Billing.tap(main, R.id.btnInvite);
        AppDriver.waitUntil("the invite listed", () -> Billing.row(main, "Bob Member") != null);
        View row = Billing.row(main, "Bob Member");
        // An invite typed into the form has no account behind it, so its status reads Pending.
        assertEquals("Pending", ((TextView) row.findViewById(R.id.tvStatus)).getText().toString());
        assertEquals("bob@example.com", Store.s(store.first("invite", "parent_patient_id", Store.s(patient, "id")), "email"));

        // The same row view is reused for resend and delete, since the list is not expected to
        // rebuild between these steps.
        Billing.tap(row.findViewById(R.id.ivInvite));
        AppDriver.waitUntil("the resend", () -> Billing.dialogText().contains("Resent invitation successfully."));
        Billing.dismissDialogs();

        Billing.tap(row.findViewById(R.id.ivDelete));
        // Delete asks first; only btn_yes in the confirmation dialog sends the request.
        Billing.tapInDialog(R.id.btn_yes);
        AppDriver.waitUntil("the delete", () -> Billing.dialogText().contains("Deleted Family Member successfully."));
        assertNull(store.first("invite", "parent_patient_id", Store.s(patient, "id")));
    }

    @Test
    public void fullInviteFormThenEdit() {
        JsonObject patient = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        store.givePlan(Store.s(patient, "id"), "family");
        MainActivity main = members(patient);
        Billing.tap(main, R.id.btnAddMember);
        AppDriver.waitUntil("the form", () -> Billing.current(main) instanceof InviteFamilyMemberFragment);
        ((TextView) main.findViewById(R.id.etName)).setText("Cara Child");
        ((TextView) main.findViewById(R.id.etEmail)).setText("cara@example.com");
        Billing.tap(main, R.id.btnInvite);
        // The full form also requires a date of birth, again caught before any request.
        assertTrue(Billing.dialogText().contains("Please select the date of birth."));
        Billing.dismissDialogs();

        Billing.tap(main, R.id.dob);
        // The picker's month is zero-based, so (2012, 4, 6) is 6 May 2012, shown as 05/06/2012 and
        // stored as 2012-05-06.
        Billing.pickDate(2012, 4, 6);
        assertEquals("05/06/2012", ((TextView) main.findViewById(R.id.dob)).getText().toString());
        Billing.tap(main, R.id.etRelation);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Billing.tap(main, R.id.btnInvite);
        AppDriver.waitUntil("back to the members", () -> Billing.current(main) instanceof AddFamilyMemberFragment
                && Billing.row(main, "Cara Child") != null);
        JsonObject invite = store.first("invite", "parent_patient_id", Store.s(patient, "id"));
        assertEquals("2012-05-06", Store.s(invite, "dob"));
        assertEquals("Child", Store.s(invite, "relationship_name"));

        // Each row's ivOther opens a popup menu whose items are chosen by their title.
        Billing.tap(Billing.row(main, "Cara Child").findViewById(R.id.ivOther));
        Billing.popupItem("Edit");
        AppDriver.waitUntil("the edit form", () -> Billing.current(main) instanceof InviteFamilyMemberFragment);
        // The edit form comes back filled from the saved invite, including the date in its display
        // format.
        assertEquals("05/06/2012", ((TextView) main.findViewById(R.id.dob)).getText().toString());
        ((TextView) main.findViewById(R.id.etName)).setText("Cara Tester");
        Billing.tap(main, R.id.btnInvite);
        // Polls the kept invite object until the edit reaches the store.
        AppDriver.waitUntil("the edit saved", () -> Store.s(invite, "name").equals("Cara Tester"));
    }

    @Test
    public void anActiveMemberDisassociatedWithAReason() {
        JsonObject patient = AppDriver.account("Secret12");
        JsonObject spouse = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        store.givePlan(Store.s(patient, "id"), "family");
        // Not an insurance member, so Disassociate leads to the plain reason form,
        // SeparateMemberFragment.
        JsonObject invite = member(store, patient, spouse, "0");
        MainActivity main = members(patient);
        AppDriver.waitUntil("the member listed", () -> Billing.row(main, Store.s(spouse, "name")) != null);
        assertEquals("Active", ((TextView) Billing.row(main, Store.s(spouse, "name")).findViewById(R.id.tvStatus)).getText().toString());

        Billing.tap(Billing.row(main, Store.s(spouse, "name")).findViewById(R.id.ivOther));
        Billing.popupItem("Disassociate");
        AppDriver.waitUntil("the reason form", () -> Billing.current(main) instanceof SeparateMemberFragment);
        Billing.tap(main, R.id.btnSubmit);
        // An empty reason is refused before any request.
        assertTrue(Billing.dialogText().contains("Please enter reason"));
        ((TextView) main.findViewById(R.id.field1)).setText("Moved out");
        Billing.tap(main, R.id.btnSubmit);
        AppDriver.waitUntil("back to the members", () -> Billing.current(main) instanceof AddFamilyMemberFragment);
        // After disassociating, no invite rows remain under this parent.
        assertTrue(store.where("invite", "parent_patient_id", Store.s(patient, "id")).isEmpty());
        // The reason is read from the newest dissociation row, the last in the table.
        assertEquals("Moved out", Store.s(store.rows("dissociation").get(store.rows("dissociation").size() - 1), "reason"));
        assertTrue(invite.has("token"));
    }

    @Test
    public void insuranceMemberGetsCardAccessAndIsDissociated() {
        JsonObject patient = AppDriver.account("Secret12");
        JsonObject spouse = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        // An insurance plan with an insurance member ("1") offers card access and sends
        // Disassociate to DissociateInsuranceMemberFragment instead.
        store.givePlan(Store.s(patient, "id"), "insurance");
        JsonObject invite = member(store, patient, spouse, "1");
        MainActivity main = members(patient);
        String name = Store.s(spouse, "name");
        AppDriver.waitUntil("the member listed", () -> Billing.row(main, name) != null);

        Billing.tap(Billing.row(main, name).findViewById(R.id.ivOther));
        Billing.popupItem("Provide Credit Card Access");
        Billing.tapInDialog(R.id.btn_yes);
        AppDriver.waitUntil("the access", () -> Billing.dialogText().contains("Credit card access provided."));
        assertEquals("1", Store.s(invite, "is_parent_cc"));
        Billing.dismissDialogs();
        // After the dialog closes the list reloads, so the row is looked up again until its tvCard
        // reads YES.
        AppDriver.waitUntil("the list again", () -> Billing.row(main, name) != null
                && ((TextView) Billing.row(main, name).findViewById(R.id.tvCard)).getText().toString().equals("YES"));
        Billing.tap(Billing.row(main, name).findViewById(R.id.ivOther));
        Billing.popupItem("Remove Credit Card Access");
        Billing.tapInDialog(R.id.btn_yes);
        AppDriver.waitUntil("the removal", () -> Billing.dialogText().contains("Removed credit card access successfully."));
        assertEquals("0", Store.s(invite, "is_parent_cc"));
        Billing.dismissDialogs();

        Billing.tap(Billing.row(main, name).findViewById(R.id.ivOther));
        Billing.popupItem("Disassociate");
        AppDriver.waitUntil("the insurance form", () -> Billing.current(main) instanceof DissociateInsuranceMemberFragment);
        ((TextView) main.findViewById(R.id.field1)).setText("Own policy now");
        Billing.tap(main, R.id.btnSubmit);
        AppDriver.waitUntil("back to the members", () -> Billing.current(main) instanceof AddFamilyMemberFragment);
        // Dissociating an insurance member keeps the invite row but sets its is_insurance to "0".
        assertEquals("0", Store.s(invite, "is_insurance"));
        assertEquals("Own policy now", Store.s(store.rows("insurance_dissociation").get(store.rows("insurance_dissociation").size() - 1), "reason"));
    }

    @Test
    public void insuranceMemberAssignedToAnotherMember() {
        JsonObject patient = AppDriver.account("Secret12");
        JsonObject spouse = AppDriver.account("Secret12");
        JsonObject other = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        store.givePlan(Store.s(patient, "id"), "insurance");
        // Two insurance members are seeded so that the first can be assigned to the other.
        member(store, patient, spouse, "1");
        member(store, patient, other, "1");
        MainActivity main = members(patient);
        AppDriver.waitUntil("the member listed", () -> Billing.row(main, Store.s(spouse, "name")) != null);
        Billing.tap(Billing.row(main, Store.s(spouse, "name")).findViewById(R.id.ivOther));
        Billing.popupItem("Assign");
        AppDriver.waitUntil("the assign form", () -> Billing.current(main) instanceof DissociateInsuranceMemberFragment);
        ((TextView) main.findViewById(R.id.field1)).setText("Joins her own household");
        Billing.tap(main, R.id.btnSubmit);
        // Submitting with a reason but no chosen member is refused.
        assertTrue(Billing.dialogText().contains("Please select member"));
        Billing.dismissDialogs();

        Billing.tap(main, R.id.tvMember);
        // The member chooser is the latest dialog, and its entries load after it opens, hence the
        // wait for two.
        android.widget.ListView list = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        AppDriver.waitUntil("the members to choose", () -> list.getAdapter().getCount() == 2);
        for (int i = 0; i < 2; i++) {
            // Entries are matched by name, since the test does not rely on their order.
            if (((com.zalvalor.freestate.models.InsuranceDissociate) list.getAdapter().getItem(i)).getName().equals(Store.s(other, "name"))) {
                // performItemClick passes the position as both position and id; no view is needed
                // for the adapter's click.
                list.performItemClick(null, i, i);
            }
        }
        Billing.tap(main, R.id.btnSubmit);
        AppDriver.waitUntil("back to the members", () -> Billing.current(main) instanceof AddFamilyMemberFragment);
        JsonObject done = store.rows("insurance_dissociation").get(store.rows("insurance_dissociation").size() - 1);
        // The new insurance_dissociation row records the chosen member as dissociated_parent_id
        // and the moved member as patient_id.
        assertEquals(Store.s(other, "id"), Store.s(done, "dissociated_parent_id"));
        assertEquals(Store.s(spouse, "id"), Store.s(done, "patient_id"));
    }

    @Test
    public void membersBeforePayingAFamilyPlanCountInThePrice() {
        JsonObject patient = AppDriver.account("Secret12");
        JsonObject spouse = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        member(store, patient, spouse, "0");
        MainActivity main = familyPlanMembers(patient, Store.s(spouse, "name"));
        Billing.tap(main, R.id.btnNext);
        AppDriver.waitUntil("the payment", () -> Billing.current(main) instanceof PaymentFragment);
        // The holder plus one member make two persons; at the $49 shown for one person in the last
        // test, the total is $98.
        assertEquals("$98", ((TextView) main.findViewById(R.id.tvPlanCharges)).getText().toString());
    }

    @Test
    public void aFamilyPlanPricedWithCentsShowsTheRoundedTotal() {
        JsonObject patient = AppDriver.account("Secret12");
        JsonObject spouse = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        member(store, patient, spouse, "0");
        JsonObject plan = store.plan("family");
        JsonElement amount = plan.get("amount");
        // Sets the shared family plan's amount to 2599; for two persons that is 25.99 × 2 = 51.98,
        // shown rounded as $52.
        plan.addProperty("amount", 2599);
        try {
            MainActivity main = familyPlanMembers(patient, Store.s(spouse, "name"));
            AppDriver.waitForText(main, "2 Person(s)");
            assertEquals("$52", ((TextView) main.findViewById(R.id.tvAmount)).getText().toString());
        } finally {
            // Puts back the saved amount even if an assertion fails, so the changed price does not
            // outlast this test.
            plan.add("amount", amount);
        }
    }

    @Test
    public void deletingTheOnlyMemberBeforePayingCountsOnePersonAgain() {
        JsonObject patient = AppDriver.account("Secret12");
        JsonObject spouse = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        member(store, patient, spouse, "0");
        MainActivity main = familyPlanMembers(patient, Store.s(spouse, "name"));
        AppDriver.waitForText(main, "2 Person(s)");
        Billing.tap(Billing.row(main, Store.s(spouse, "name")).findViewById(R.id.ivDelete));
        Billing.tapInDialog(R.id.btn_yes);
        AppDriver.waitUntil("the delete", () -> Billing.dialogText().contains("Deleted Family Member successfully."));
        // The fragment's mList, read by reflection, must be empty before the count is read, so the
        // reload after the delete has finished.
        AppDriver.waitUntil("the list reloaded empty", () -> ((List<?>) Billing.field(Billing.current(main), "mList")).isEmpty());
        assertEquals("1 Person(s)", ((TextView) main.findViewById(R.id.tvCount)).getText().toString());
        // With the only member gone the count falls to one person and the total to the
        // single-person $49.
        assertEquals("$49", ((TextView) main.findViewById(R.id.tvAmount)).getText().toString());
    }
}
