/*
 * Robolectric tests for the chats list in MainActivity and the two other ways into a room. The
 * first test makes two rooms. It checks the row for doctor 11 (online, bold for its message, dated
 * today in New York time) against the one for doctor 12 (offline, not bold), and it checks the
 * search and that a tap opens ChatActivity with the room's name. Without a plan, tapping a room
 * shows the plans and starts no activity. A start_chat event published on the patient's
 * "patient-sub:<id>" channel opens the room named in its redirect path.
 */
package com.zalvalor.freestate.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zalvalor.freestate.AppDriver;
import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.ChatActivity;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.fragments.MyChatsFragment;
import com.zalvalor.freestate.fragments.PaymentPlanFragment;
import com.zalvalor.freestate.singleton.dataSingleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import apiserver.Store;
import io.ably.lib.realtime.AblyRealtime;

/**
 * The chats list (rooms, their doctors' state, unread, search), a room without a plan, and a chat
 * that the staff start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class ChatsTest {

    @Test
    public void chatsListShowsTheRoomsAndOpensOne() {
        JsonObject patient = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        String id = Store.s(patient, "id");
        store.givePlan(id, "family");
        // A room with doctor 12 and a message from doctor 11, so the list holds two rows.
        store.startChat("12", id);
        store.staffMessage("11", id, "How are you feeling?");
        MainActivity main = AppDriver.home(patient);
        AppDriver.waitUntil("the plan", () -> dataSingleton.getInstance().currentStatus == dataSingleton.SubStatus.active);
        // Ui.menu opens the side menu from the head_menu button, waits for it to slide in, then
        // taps the chats item.
        Ui.menu(main, R.id.chats);
        AppDriver.waitUntil("the chats", () -> main.mFragment instanceof MyChatsFragment);
        AppDriver.waitForText(main, "Ben Okafor");

        // Ui.row climbs from the name's text view up to the enclosing row whose id is back.
        View alma = Ui.row(main.mFragment.getView(), "Alma Reyes");
        View ben = Ui.row(main.mFragment.getView(), "Ben Okafor");
        assertEquals("Online", ((TextView) alma.findViewById(R.id.tvStatus)).getText().toString());
        // The offline label comes from the string resource, while the online label is the literal
        // "Online".
        assertEquals(main.getString(R.string.offline), ((TextView) ben.findViewById(R.id.tvStatus)).getText().toString());
        // Only the row with a message shows its name in bold.
        assertTrue(bold(alma));
        assertFalse(bold(ben));
        SimpleDateFormat day = new SimpleDateFormat("MMM dd yyyy", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        // The message was stamped now, so its row's date begins with today's date in the "MMM dd
        // yyyy" form in New York time.
        assertTrue(((TextView) alma.findViewById(R.id.tvDate)).getText().toString().startsWith(day.format(new Date())));

        EditText search = main.findViewById(R.id.edtSearch);
        // A lowercase part of one name keeps only that doctor's row once the search action fires.
        search.setText("okafor");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Ui.text returns null when no visible view has exactly this text, so this waits for the
        // other row to leave the list.
        AppDriver.waitUntil("the search", () -> Ui.text(main.mFragment.getView(), "Alma Reyes") == null);
        // An empty search brings back the full list.
        search.setText("");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppDriver.waitForText(main, "Alma Reyes");

        Ui.row(main.mFragment.getView(), "Alma Reyes").performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // Rooms are named "room:h<doctor>p<patient>".
        assertEquals("room:h11p" + id, chat.getStringExtra("room"));
    }

    private static boolean bold(View row) {
        // The cast needs the name's text to be a Spanned. Any StyleSpan on it counts as bold.
        Spanned name = (Spanned) ((TextView) row.findViewById(R.id.tvName)).getText();
        return name.getSpans(0, name.length(), StyleSpan.class).length > 0;
    }

    @Test
    public void withoutAPlanARoomLeadsToThePlans() {
        JsonObject patient = AppDriver.account("Secret12");
        AppDriver.store().staffMessage("11", Store.s(patient, "id"), "Welcome");
        MainActivity main = AppDriver.home(patient);
        AppDriver.waitUntil("no plan", () -> dataSingleton.getInstance().currentStatus == dataSingleton.SubStatus.noSubscription);
        // The home screen's chat entry opens the chats list.
        main.findViewById(R.id.tvChat).performClick();
        AppDriver.waitForText(main, "Alma Reyes");
        Ui.row(main.mFragment.getView(), "Alma Reyes").performClick();
        AppDriver.waitUntil("the plans", () -> main.mFragment instanceof PaymentPlanFragment);
        // The plans fragment replaces the list and no chat activity is started.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aChatTheStaffStartOpensByItself() {
        JsonObject patient = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        String id = Store.s(patient, "id");
        store.givePlan(id, "family");
        // The returned row carries the room_id of the room this message belongs to.
        JsonObject room = store.staffMessage("12", id, "Please tell me about your symptoms");
        MainActivity main = AppDriver.home(patient);
        AblyRealtime staff = Ui.staff("12");
        // Waits until the patient is present on "patient-sub:<id>", so the event below is
        // received.
        AppDriver.waitUntil("the patient online", () -> Ui.present(staff, "patient-sub:" + id, "patient-" + id));

        // The redirect is "/chat-rooms/<room_id>"; the app turns it into the room name
        // "room:<room_id>".
        Ui.publish(staff, "patient-sub:" + id, "start_chat", Store.obj("redirect", "/chat-rooms/" + Store.s(room, "room_id")));
        // peek leaves the intent in place for the getNextStartedActivity call below.
        AppDriver.waitUntil("the chat room", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("room:" + Store.s(room, "room_id"), intent.getStringExtra("room"));
        // The room built from that intent loads the message seeded by the staff.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        AppDriver.waitForText(chat, "Please tell me about your symptoms");
        staff.close();
    }
}
