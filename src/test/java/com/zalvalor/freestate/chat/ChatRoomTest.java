/*
 * Robolectric tests that drive ChatActivity against the local API store and realtime service,
 * through AppDriver and the package's Ui helpers. Each test first calls room(). It creates a
 * patient with a family plan and links the patient to doctor 13 as non-primary. It seeds earlier
 * staff messages an hour apart and waits until the home screen has both an active plan and a
 * realtime connection. Only then does it start the chat activity for the room named
 * "room:h<doctor>p<patient>". The store and patient id fields are set by room() and read by
 * sent(), so sent() must come after room(). The tests cover paging, day headers, sending, live
 * staff events, photo upload, the unavailable-doctor notice, the people list and a room the
 * patient may not enter.
 */
package com.zalvalor.freestate.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zalvalor.freestate.AppDriver;
import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.ChatActivity;
import com.zalvalor.freestate.activities.ChatPeopleActivity;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.activities.PdfActivity;
import com.zalvalor.freestate.singleton.dataSingleton;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import apiserver.Store;
import io.ably.lib.realtime.AblyRealtime;

/**
 * The chat room: messages by pages, sending, what the staff side sends as it happens, photos and
 * attachments, the doctor's availability and the room's people.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class ChatRoomTest {

    /**
     * Set by room(); the tests read it to seed data and to check what the app wrote.
     */
    private Store store;
    /**
     * The patient's id as the store returns it, used in room and channel names and to filter sent
     * messages.
     */
    private String id;

    /*
     * The chat room with the doctor, with the doctor's earlier messages, one an hour up to now */
    private ChatActivity room(String hcp, int earlier) {
        JsonObject patient = AppDriver.account("Secret12");
        store = AppDriver.store();
        id = Store.s(patient, "id");
        // Without a plan the chats list leads to the plans instead of a room, as ChatsTest shows.
        store.givePlan(id, "family");
        store.insert("hcp_link", Store.obj("patient_id", id, "hcp_id", "13", "is_primary", false));
        for (int i = 0; i < earlier; i++) {
            // Timestamps are in seconds, as dateOf shows by multiplying by 1000. With earlier =
            // 55, message 0 is stamped 55 hours ago and message 54 one hour ago.
            store.staffMessage(hcp, id, "Message " + i).addProperty("timestamp", Store.now() - (earlier - i) * 3600L);
        }
        MainActivity main = AppDriver.home(patient);
        // The room is opened only once both hold, so ChatActivity starts with an active plan and a
        // live connection.
        AppDriver.waitUntil("the plan and the connection", () -> dataSingleton.getInstance().currentStatus == dataSingleton.SubStatus.active
                && dataSingleton.getInstance().isAblyConnected);
        Intent intent = new Intent(main, ChatActivity.class).putExtra("room", "room:h" + hcp + "p" + id);
        // setup() takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    /**
     * The chat_message rows whose user_id is the patient's. The seeded staff messages are not
     * among them, since the empty-send check expects zero.
     */
    private List<JsonObject> sent() {
        return store.where("chat_message", "user_id", id);
    }

    private static int count(ChatActivity chat) {
        return ((ListView) chat.findViewById(R.id.listView)).getAdapter().getCount();
    }

    @Test
    public void messagesComeByPagesAndSendByButtonAndEnter() {
        // Doctor 11 with 55 earlier messages, more than one page holds.
        ChatActivity chat = room("11", 55);
        AppDriver.waitForText(chat, "Message 54");
        // The first page holds 50 rows: messages 5 to 54, so the heading days are those of days(5,
        // 55).
        assertEquals(50, count(chat));
        assertEquals(days(5, 55), headers(chat));

        // Ui.pull calls the layout's refresh listener directly, which loads the older page and
        // brings the list to all 55 messages.
        Ui.pull(chat.findViewById(R.id.swiperefresh));
        AppDriver.waitUntil("the older page", () -> count(chat) == 55);
        assertEquals(days(0, 55), headers(chat));

        chat.findViewById(R.id.btnSend).performClick();
        // Lets the looper run so that any send would have started before the store is checked.
        Ui.idle(100);
        // An empty field sends nothing.
        assertEquals(0, sent().size());

        ((EditText) chat.findViewById(R.id.chat)).setText("Hello doctor");
        chat.findViewById(R.id.btnSend).performClick();
        AppDriver.waitUntil("the sent message", () -> sent().size() == 1);
        assertEquals("Hello doctor", Store.s(sent().get(0), "value"));
        // The stored row is marked as sent by the patient.
        assertEquals("patient", Store.s(sent().get(0), "user_type"));

        EditText field = chat.findViewById(R.id.chat);
        field.setText("And one more");
        // An Enter key-down in the field sends as the button does.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        AppDriver.waitUntil("the message sent by Enter", () -> sent().size() == 2);
        assertEquals("And one more", Store.s(sent().get(1), "value"));
        AppDriver.waitForText(chat, "And one more");
    }

    /* The day of each of the messages from .. to, as the list heads them */
    private static Set<String> days(int from, int to) {
        // 55 is fixed to match the first test. Message i lies (55 − i) hours back, so days(5, 55)
        // gives the days of the newest 50 messages.
        Set<String> days = new HashSet<>();
        for (int i = from; i < to; i++) {
            days.add(dateOf(Store.now() - (55 - i) * 3600L));
        }
        return days;
    }

    private static Set<String> headers(ChatActivity chat) {
        Set<String> headers = new HashSet<>();
        ListAdapter adapter = ((ListView) chat.findViewById(R.id.listView)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows with a non-empty timeformatted are the day headers; message rows have none.
            String day = ((JSONObject) adapter.getItem(i)).optString("timeformatted");
            if (!day.isEmpty()) {
                // add returns false for a day already seen, so a day headed twice fails the test.
                assertTrue(headers.add(day));
            }
        }
        return headers;
    }

    private static String dateOf(long seconds) {
        // The assertions compare these strings with the list's headers, so the US locale, this
        // pattern and the New York zone must give the same text the list shows.
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("MMMM dd, yyyy", java.util.Locale.US);
        f.setTimeZone(java.util.TimeZone.getTimeZone("America/New_York"));
        return f.format(new java.util.Date(seconds * 1000));
    }

    @Test
    public void theStaffSideIsShownAsItHappens() {
        // Doctor 11 with no earlier messages, so only the live events reach the list.
        ChatActivity chat = room("11", 0);
        // A realtime client with client id "hcp-11".
        AblyRealtime staff = Ui.staff("11");
        String channel = "room:h11p" + id;
        // Waits for the patient's presence as "patient-<id>" on the room channel, so that the
        // events published below reach the joined room.
        AppDriver.waitUntil("the patient in the room", () -> Ui.present(staff, channel, "patient-" + id));

        JsonObject user = Store.obj("id", 11, "name", "Alma Reyes", "type", "hcp");
        // The typing event's body holds the sender and value true.
        Ui.publish(staff, channel, "typing", Store.obj("type", "chat", "room", channel,
                "body", Store.obj("type", "typing", "user", user, "value", true, "timestamp", Store.now())));
        // The typing label shows the sender's name followed by " is typing...".
        AppDriver.waitUntil("the typing notice", () -> "Alma Reyes is typing...".equals(((TextView) chat.findViewById(R.id.typing)).getText().toString()));

        // The message is saved in the store first so the published event can carry its id as
        // message_id.
        JsonObject m = store.staffMessage("11", id, "Your results are in");
        Ui.publish(staff, channel, "message", Store.obj("type", "chat", "room", channel, "body", Store.obj("type", "message",
                "user", user, "value", "Your results are in", "timestamp", Store.now(), "message_id", Integer.parseInt(Store.s(m, "id")), "file", new JsonObject())));
        AppDriver.waitForText(chat, "Your results are in");
        staff.close();
    }

    @Test
    public void aPhotoIsUploadedSentAndOpens() throws Exception {
        ChatActivity chat = room("11", 0);
        // Waits until the room has drawn some text before tapping upload.
        AppDriver.waitUntil("the room", () -> !AppDriver.screenText(chat).isEmpty());
        chat.findViewById(R.id.upload).performClick();
        Ui.idle(100);
        // The upload button opens a chooser dialog; its "Gallery" entry starts the picker.
        Ui.text(Ui.dialog().getWindow().getDecorView(), "Gallery").performClick();
        Ui.idle(100);
        File photo = new File(chat.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 40×30 PNG stands as the picked photo.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The gallery choice started ACTION_GET_CONTENT for a result; the result below returns the
        // file's URI.
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        AppDriver.waitUntil("the file message", () -> sent().size() == 1);
        JsonObject message = sent().get(0);
        assertEquals("file", Store.s(message, "type"));
        // The uploaded bytes are kept in the store's blobs under the message's file_id.
        assertTrue(store.blobs.containsKey(Store.s(message, "file_id")));
        AppDriver.waitForText(chat, Store.s(message, "value"));

        ListAdapter adapter = ((ListView) chat.findViewById(R.id.listView)).getAdapter();
        // Stays -1 if no row carries the file_id; when several do, the last one is kept.
        int at = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((JSONObject) adapter.getItem(i)).optString("file_id").equals(Store.s(message, "file_id"))) {
                at = i;
            }
        }
        ((ListView) chat.findViewById(R.id.listView)).performItemClick(null, at, 0);
        // Tapping the file row opens PdfActivity.
        Intent open = shadowOf(chat).getNextStartedActivity();
        assertEquals(PdfActivity.class.getName(), open.getComponent().getClassName());
        PdfActivity pdf = Robolectric.buildActivity(PdfActivity.class, open).setup().get();
        // The file counts as shown once the web view's last loaded URL contains the file id.
        AppDriver.waitUntil("the file shown", () -> String.valueOf(shadowOf((android.webkit.WebView) pdf.findViewById(R.id.webView)).getLastLoadedUrl())
                .contains(Store.s(message, "file_id")));
    }

    @Test
    public void anUnavailableDoctorIsNoticedAndThePeopleAreListed() {
        // Doctor 12 is not available, so the room shows a dialog naming another doctor to contact.
        ChatActivity chat = room("12", 0);
        Ui.waitForDialog("Ben Okafor is currently not available,\n Please contact HCP Clara Lindqvist");
        Ui.dialog().dismiss();
        AblyRealtime staff = Ui.staff("12");
        try {
            // The staff client entering presence puts "12" into chatHCPSOnline.
            staff.channels.get("room:h12p" + id).presence.enter(null, null);
        } catch (io.ably.lib.types.AblyException e) {
            throw new AssertionError(e);
        }
        AppDriver.waitUntil("both in the room", () -> Ui.present(staff, "room:h12p" + id, "patient-" + id)
                && dataSingleton.getInstance().chatHCPSOnline.contains("12"));
        // The room's title is "Chat-" followed by the doctor's name; tapping it opens the people
        // list.
        AppDriver.waitForText(chat, "Chat-Ben Okafor");

        Ui.text(chat.getWindow().getDecorView(), "Chat-Ben Okafor").performClick();
        Intent people = shadowOf(chat).getNextStartedActivity();
        assertEquals(ChatPeopleActivity.class.getName(), people.getComponent().getClassName());
        ChatPeopleActivity list = Robolectric.buildActivity(ChatPeopleActivity.class, people).setup().get();
        String shown = AppDriver.screenText(list);
        assertTrue(shown, shown.contains("Ben Okafor - Online"));
        // The patient is listed online too, under the name held in dataSingleton.
        assertTrue(shown, shown.contains(dataSingleton.getInstance().currentPatient.getName() + " - Online"));
        staff.close();
    }

    @Test
    public void aRoomWithoutAccessCloses() {
        // Doctor 999 has no room with this patient, so the activity finishes and shows a toast.
        ChatActivity chat = room("999", 0);
        AppDriver.waitUntil("the room closed", chat::isFinishing);
        assertEquals("You do not have access to this chat room", ShadowToast.getTextOfLatestToast());
    }
}
