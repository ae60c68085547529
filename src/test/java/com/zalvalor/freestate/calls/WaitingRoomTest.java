/*
 * Covers the waiting room opened from the emergency tile, with the test server's store and
 * realtime presence. start optionally links a primary doctor, openRoom opens the prompt and
 * describe submits a reason and waits for the entry or a refusal. Staff clients join the room's
 * presence to change the queue place and the shown wait. Later tests seed a pending entry to check
 * the read-only prompt, its cancel and that its reason stays out of the log. The last tests cover
 * closing the room before the reply arrives, how a new line in the reason hides the keyboard, and
 * the server's refusal. Every staff client opened is closed after each test.
 */
package com.zalvalor.freestate.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;
import com.zalvalor.freestate.AppDriver;
import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.activities.WaitingRoomActivity;
import com.zalvalor.freestate.fragments.WaitingRoomPromptFragment;
import com.zalvalor.freestate.singleton.dataSingleton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import io.ably.lib.realtime.AblyRealtime;
import io.ably.lib.types.AblyException;
import io.ably.lib.types.PresenceMessage;

import apiserver.Store;

/**
 * The waiting room from the emergency tile: the reason prompt, the entry posted, the queue place
 * and wait, the resend reminder and leaving; a pending entry, and the server's refusal.
 */
@RunWith(RobolectricTestRunner.class)
public class WaitingRoomTest {

    /**
     * Realtime clients opened by a test, closed together after it.
     */
    private final List<AblyRealtime> staff = new ArrayList<>();
    private Store store;
    private String patientId;

    /**
     * Closes the staff clients and the app's shared realtime connection, so presence from one test
     * does not reach the next.
     */
    @After
    public void closeClients() {
        staff.forEach(AblyRealtime::close);
        dataSingleton.getInstance().disconnectAbly();
    }

    /**
     * Creates the account and sets the store and patient id fields; with primaryDoctor the patient
     * gets doctor 11 as primary, which the server needs to accept an entry.
     */
    private MainActivity start(boolean primaryDoctor) {
        JsonObject patient = AppDriver.account("Secret12");
        store = AppDriver.store();
        patientId = Store.s(patient, "id");
        if (primaryDoctor) {
            store.insert("hcp_link", Store.obj("patient_id", patientId, "hcp_id", "11", "is_primary", true));
        }
        return Calls.home(patient, "family");
    }

    /**
     * Returns once the prompt's continue button exists, so callers can type a reason and submit at
     * once.
     */
    private WaitingRoomActivity openRoom(MainActivity main) {
        main.findViewById(R.id.lytEmergencyView).performClick();
        WaitingRoomActivity room = Calls.opened(main, WaitingRoomActivity.class);
        AppDriver.waitUntil("the prompt", () -> room.findViewById(R.id.continuebtn) != null);
        return room;
    }

    /**
     * Types the reason and submits; the wait ends on a stored entry or on a dialog that mentions a
     * doctor, so the refusal case returns too.
     */
    private void describe(WaitingRoomActivity room, String reason) {
        ((EditText) room.findViewById(R.id.field1)).setText(reason);
        room.findViewById(R.id.continuebtn).performClick();
        AppDriver.waitUntil("the request", () -> !store.where("waiting_room", "patient_id", patientId).isEmpty()
                || Calls.dialogMessage().contains("doctor"));
    }

    /**
     * Reads the room's presence members, turning the checked exception into an assertion failure
     * so wait conditions can call it.
     */
    private PresenceMessage[] members(AblyRealtime client) {
        try {
            return client.channels.get("waiting-room").presence.get();
        } catch (AblyException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void patientWaitsInTheQueueResendsTheReminderAndLeaves() {
        WaitingRoomActivity room = openRoom(start(true));
        // Submitting with an empty reason must only ask for a description and post nothing.
        room.findViewById(R.id.continuebtn).performClick();
        assertEquals("Please briefly describe your medical issue.", Calls.dialogMessage());

        describe(room, "Chest pain since this morning");
        JsonObject entry = store.first("waiting_room", "patient_id", patientId);
        assertEquals("Chest pain since this morning", Store.s(entry, "message"));
        assertEquals("pending", Store.s(entry, "status"));
        TextView place = room.findViewById(R.id.place);
        // Alone in the queue with no doctor present, the place is 1st and the wait is the full 15
        // minutes.
        AppDriver.waitUntil("the queue place", () -> place.getText().toString().equals("1st"));
        assertEquals("15", ((TextView) room.findViewById(R.id.minutes)).getText().toString());
        assertTrue(AppDriver.screenText(room).contains("Your place in the queue"));
        // A staff client connected after the entry must see exactly one member, the patient's
        // client id.
        AblyRealtime hcp = Calls.staff("hcp-11");
        staff.add(hcp);
        AppDriver.waitUntil("the patient in the room's presence", () -> members(hcp).length == 1
                && members(hcp)[0].clientId.equals("patient-" + patientId));

        // The resend button starts hidden and shows up later, so it is read before the wait.
        View resend = room.findViewById(R.id.btnResend);
        assertFalse(resend.isShown());
        AppDriver.waitUntil("the resend button", resend::isShown);
        resend.performClick();
        AppDriver.waitUntil("the reminder", () -> Calls.dialogMessage().equals(room.getString(R.string.waiting_room_success_info_resend)));
        // A resend stamps the stored entry, which is the store's own object and so shows the
        // change.
        assertTrue(entry.has("resent_at"));

        // Closing asks for confirmation; yes marks the entry left, finishes the room and takes the
        // patient out of presence.
        room.findViewById(R.id.btnClose).performClick();
        Calls.clickYes();
        AppDriver.waitUntil("the entry deleted", () -> Store.s(entry, "status").equals("left"));
        AppDriver.waitUntil("the room closed", () -> room.isFinishing() && members(hcp).length == 0);
    }

    /*
     * The room with two doctors and a patient who came a minute earlier, once this patient is 2nd */
    private WaitingRoomActivity secondInTheQueue() throws AblyException {
        // Three clients are opened first and kept in order: two doctors, then a patient who joined
        // earlier.
        for (String id : new String[]{"hcp-11", "hcp-12", "patient-earlier"}) {
            AblyRealtime client = Calls.staff(id);
            staff.add(client);
        }
        WaitingRoomActivity room = openRoom(start(true));
        // The doctors enter presence with empty data; the earlier patient's data carries a join
        // time 60 seconds ago, which puts them ahead.
        staff.get(0).channels.get("waiting-room").presence.enter("{}", null);
        staff.get(1).channels.get("waiting-room").presence.enter("{}", null);
        staff.get(2).channels.get("waiting-room").presence.enter(
                "{\"id\":\"1\",\"waiting_room\":{\"timestamp\":" + (Store.now() - 60) + "}}", null);
        // The reason is only submitted after the others are present, so the place is computed
        // against all of them.
        describe(room, "Fever");
        TextView place = room.findViewById(R.id.place);
        AppDriver.waitUntil("the queue place", () -> place.getText().toString().equals("2nd"));
        return room;
    }

    @Test
    public void queuePlaceFollowsJoinTimeAndWaitSharesTheDoctors() throws AblyException {
        // 15 minutes over 2 doctors is 7 whole minutes each, times place 2 gives 14.
        WaitingRoomActivity room = secondInTheQueue();
        // 15 minutes shared by two doctors, in whole minutes, for each patient up to this one
        assertEquals("14", ((TextView) room.findViewById(R.id.minutes)).getText().toString());
    }

    @Test
    public void earlierPatientLeavingMovesThePlaceAndWaitUp() throws AblyException {
        WaitingRoomActivity room = secondInTheQueue();
        // When the earlier patient leaves presence, this patient moves to 1st and the wait becomes
        // 1 times 7.
        staff.get(2).channels.get("waiting-room").presence.leave(null);
        TextView place = room.findViewById(R.id.place);
        AppDriver.waitUntil("the place after the earlier patient left", () -> place.getText().toString().equals("1st"));
        assertEquals("7", ((TextView) room.findViewById(R.id.minutes)).getText().toString());
    }

    @Test
    public void pendingEntryMakesThePromptReadOnlyAndCancelDeletesIt() {
        MainActivity main = start(true);
        // A pending entry already at the server makes the prompt show it instead of a blank form.
        JsonObject entry = store.insert("waiting_room", Store.obj("patient_id", patientId, "hcp_id", "11", "primary_hcp", "Dr", "status", "pending",
                "message", "Sore throat", "patient_name", "Ada", "created_at", String.valueOf(Store.now()), "leave_at", null));
        WaitingRoomActivity again = openRoom(main);
        Button cancel = again.findViewById(R.id.continuebtn);
        // The continue button turning into cancel shows the pending entry has loaded.
        AppDriver.waitUntil("the pending entry", () -> cancel.getText().toString().equals(again.getString(R.string.cancel)));
        EditText field = again.findViewById(R.id.field1);
        assertEquals("Sore throat", field.getText().toString());
        // The stored reason is shown but cannot be edited.
        assertFalse(field.isEnabled());
        // Cancel with yes marks the entry left and finishes the room.
        cancel.performClick();
        Calls.clickYes();
        AppDriver.waitUntil("the entry deleted", () -> Store.s(entry, "status").equals("left") && again.isFinishing());
    }

    @Test
    public void pendingEntryReasonStaysOutOfTheSystemLog() {
        MainActivity main = start(true);
        store.insert("waiting_room", Store.obj("patient_id", patientId, "hcp_id", "11", "primary_hcp", "Dr", "status", "pending",
                "message", "Rash after new medication", "patient_name", "Ada", "created_at", String.valueOf(Store.now()), "leave_at", null));
        WaitingRoomActivity room = openRoom(main);
        Button cancel = room.findViewById(R.id.continuebtn);
        AppDriver.waitUntil("the pending entry", () -> cancel.getText().toString().equals(room.getString(R.string.cancel)));
        // Every log line recorded by Robolectric is searched, so any tag that prints the reason
        // fails the test.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.tag + ": " + item.msg, item.msg.contains("Rash after new medication"));
        }
    }

    @Test
    public void leavingBeforeThePendingEntryArrivesClosesTheRoomQuietly() {
        MainActivity main = start(true);
        store.insert("waiting_room", Store.obj("patient_id", patientId, "hcp_id", "11", "primary_hcp", "Dr", "status", "pending",
                "message", "Sore throat", "patient_name", "Ada", "created_at", String.valueOf(Store.now()), "leave_at", null));
        main.findViewById(R.id.lytEmergencyView).performClick();
        WaitingRoomActivity room;
        EditText field;
        // The stand-in answers under its store's lock: the pending entry's reply waits until the room is closed
        synchronized (store) {
            room = Calls.opened(main, WaitingRoomActivity.class);
            field = room.findViewById(R.id.field1);
            // Back must finish the room at once, without waiting for the reply.
            room.findViewById(R.id.back).performClick();
            assertTrue(room.isFinishing());
            // finish only marks the activity here, so pause, stop and destroy are run explicitly
            // before the reply lands.
            Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
            instrumentation.callActivityOnPause(room);
            instrumentation.callActivityOnStop(room);
            instrumentation.callActivityOnDestroy(room);
        }
        // Once the lock is released the reply still fills the destroyed room's field without
        // crashing the test.
        AppDriver.waitUntil("the reply", () -> field.getText().toString().equals("Sore throat"));
    }

    @Test
    public void aNewLineHidesTheKeyboardButTypingOnAfterItDoesNot() {
        WaitingRoomActivity room = openRoom(start(false));
        EditText field = room.findViewById(R.id.field1);
        InputMethodManager keyboard = (InputMethodManager) room.getSystemService(Context.INPUT_METHOD_SERVICE);
        ShadowInputMethodManager shownKeyboard = shadowOf(keyboard);
        // The keyboard is shown before each append, so each check is about what that append typed.
        keyboard.showSoftInput(field, 0);
        // A typed new line hides the keyboard.
        field.append("Rash\n");
        assertFalse(shownKeyboard.isSoftInputVisible());
        keyboard.showSoftInput(field, 0);
        // Text without a new line keeps it shown, even though the field already holds one.
        field.append("and fever");
        assertTrue(shownKeyboard.isSoftInputVisible());
    }

    @Test
    public void serverRefusalIsShownAndTheScreenGoesBackToThePrompt() {
        // Without a primary doctor the server refuses the entry.
        WaitingRoomActivity room = openRoom(start(false));
        describe(room, "Headache");
        assertEquals("Please choose a primary doctor first.", Calls.dialogMessage());
        // After the refusal the room returns to the prompt and no entry is stored.
        AppDriver.waitUntil("the prompt again", () -> room.getSupportFragmentManager().findFragmentById(R.id.container) instanceof WaitingRoomPromptFragment);
        assertTrue(store.where("waiting_room", "patient_id", patientId).isEmpty());
    }
}
