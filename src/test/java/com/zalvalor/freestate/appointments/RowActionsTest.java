/*
 * Drives three row actions on the patient's home list against the server store and checks that the
 * store records each one. Three appointments for one patient are set up one, two and three days
 * ahead: one the patient owns and has scheduled, and two offered by staff. The test cancels the
 * first with a confirmation. It declines the second, which must refuse an empty reason before a
 * typed one goes through, and it accepts the third. Each check polls the same JsonObject the store
 * returned, so the server has to write its changes into those objects.
 */
package com.zalvalor.freestate.appointments;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.zalvalor.freestate.AppDriver;
import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import apiserver.Store;

/**
 * Cancel, decline with a reason, and accept an appointment from its row; the server reads
 * the key "status".
 */
@RunWith(RobolectricTestRunner.class)
public class RowActionsTest {

    @Test
    public void cancelDeclineAndAcceptFromTheRows() {
        JsonObject patient = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        String id = Store.s(patient, "id");
        // 86400 seconds is one day, so the three appointments fall one, two and three days from
        // now.
        JsonObject mine = store.staffAppointment("11", id, Store.now() + 86400, "Virtual", "Mine");
        // Marks this one as the patient's own scheduled booking, which is the row whose cancel
        // control is tapped.
        mine.addProperty("owner", "patient");
        mine.addProperty("status", "scheduled");
        JsonObject declined = store.staffAppointment("12", id, Store.now() + 2 * 86400, "In-Person", "Offered one");
        JsonObject accepted = store.staffAppointment("11", id, Store.now() + 3 * 86400, "Virtual", "Offered two");
        MainActivity main = AppDriver.home(patient);
        View home = main.mFragment.getView();

        Screen.tap(Screen.row(home, R.id.listView, "Mine").findViewById(R.id.cancel));
        Screen.tapInDialog("Yes");
        AppDriver.waitUntil("the cancellation", () -> Store.s(mine, "status").equals("cancelled"));

        Screen.tap(Screen.row(home, R.id.listView, "Offered one").findViewById(R.id.tvDecline));
        // The decline dialog's view is kept before tapping, because the warning that follows
        // becomes the latest dialog.
        View decline = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Screen.tapInDialog("Yes");
        // With the reason left empty, "Yes" only brings up this warning.
        Screen.waitForDialog("Please enter reason.");
        // Dismissing the warning uncovers the kept decline dialog, where the reason is then typed.
        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) decline.findViewById(R.id.tvMessage)).setText("I am away that week");
        decline.findViewById(R.id.btn_yes).performClick();
        AppDriver.waitUntil("the decline", () -> Store.s(declined, "status").equals("declined"));
        // The typed reason is stored under declined_message.
        assertEquals("I am away that week", Store.s(declined, "declined_message"));

        Screen.tap(Screen.row(home, R.id.listView, "Offered two").findViewById(R.id.lytAccept));
        AppDriver.waitUntil("the acceptance", () -> Store.s(accepted, "status").equals("scheduled"));
        // Only the accepted row stays listed; Screen.find returns null once no visible text view
        // holds the name.
        AppDriver.waitUntil("the list without the others", () -> Screen.find(home, "Offered one") == null && Screen.find(home, "Mine") == null);
    }
}
