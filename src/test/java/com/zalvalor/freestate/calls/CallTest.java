/*
 * Checks the incoming-call flow against the test server's store and a realtime connection. Each
 * test starts a call in the store, lets home open the ring screen, then accepts, declines, fails
 * to accept, waits out the ring, or withdraws the invite, and reads the patient's status in the
 * session afterwards. The session and store are kept in fields so the helpers and assertions share
 * them. A media info provider is set before each test so the ring player can play, and the shared
 * realtime connection is closed after each test.
 */
package com.zalvalor.freestate.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalvalor.freestate.AppDriver;
import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.CallActivity;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.activities.VideoChatActivity;
import com.zalvalor.freestate.helpers.PrivateConstants;
import com.zalvalor.freestate.singleton.dataSingleton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import io.ably.lib.realtime.AblyRealtime;
import io.ably.lib.types.AblyException;

import apiserver.Store;

/**
 * An incoming call: the ring screen for a pending invite or a realtime invite, accepting into the
 * video visit, declining, the ring timing out, and the staff withdrawing the invite.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

    private Store store;
    private JsonObject session;

    /**
     * Registers a 600000 ms media info with no preparation delay for every data source, so
     * Robolectric's media player can prepare and play the ring.
     */
    @Before
    public void ringtone() {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    /**
     * Disconnects the realtime connection held by the shared data instance, so it does not carry
     * over into the next test.
     */
    @After
    public void close() {
        dataSingleton.getInstance().disconnectAbly();
    }

    /**
     * Returns the first user of the session whose type matches, or null when none does; the
     * session object is the store's own, so later status changes show up on it.
     */
    static JsonObject user(JsonObject session, String type) {
        for (JsonElement e : session.getAsJsonArray("users")) {
            if (Store.s(e.getAsJsonObject(), "type").equals(type)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /*
     * The ring screen of a call the staff started before the app came up */
    private CallActivity ringing() {
        // The call is started before home opens, so the invite is already pending at the server
        // when the app looks for it.
        JsonObject patient = AppDriver.account("Secret12");
        store = AppDriver.store();
        session = store.startCall("11", Store.s(patient, "id"));
        // Sets the store and session fields that the later assertions read, so it must run before
        // them.
        return Calls.opened(Calls.home(patient, "family"), CallActivity.class);
    }

    /**
     * Accepting must mark the patient joined and hand the video screen the session's id together
     * with this patient's token and uid as extras.
     */
    private void assertJoinedTheSession(VideoChatActivity video) {
        JsonObject me = user(session, "patient");
        assertEquals("joined", Store.s(me, "status"));
        Intent intent = video.getIntent();
        assertEquals(Store.s(session, "session_id"), intent.getStringExtra("sessionId"));
        assertEquals(Store.s(me, "token"), intent.getStringExtra("sessionToken"));
        assertEquals(Store.s(me, "uid"), intent.getStringExtra("uid"));
    }

    @Test
    public void pendingInviteRingsWithTheCallerAndAcceptOpensTheVisit() throws ReflectiveOperationException {
        CallActivity call = ringing();
        AppDriver.waitForText(call, "Dr. Alma Reyes");
        // The activity's player lives in a private field, which is read by reflection to check
        // that it plays while ringing and stops after accepting.
        java.lang.reflect.Field ringtone = CallActivity.class.getDeclaredField("m");
        ringtone.setAccessible(true);
        MediaPlayer player = (MediaPlayer) ringtone.get(call);
        assertTrue(player.isPlaying());

        // Accepting must open the video visit, finish the ring screen and stop the ring.
        assertJoinedTheSession(Calls.accept(call));
        assertTrue(call.isFinishing());
        assertTrue(!player.isPlaying());
    }

    @Test
    public void realtimeInviteReachesTheSameSession() throws AblyException {
        JsonObject patient = AppDriver.account("Secret12");
        store = AppDriver.store();
        String id = Store.s(patient, "id");
        MainActivity main = Calls.home(patient, "family");
        // This call starts after home is up, so the invite has to arrive over the realtime
        // channel.
        session = store.startCall("11", id);
        JsonObject me = user(session, "patient");
        // A second client, connected as staff, publishes the invite on the patient's own channel.
        AblyRealtime hcp = Calls.staff("hcp-11");
        try {
            // The payload carries the room, the caller's name and this patient's uid and invite
            // token.
            hcp.channels.get("patient-sub:" + id).publish("invite", Store.obj("channel", Store.s(session, "room"),
                    "caller", Store.obj("name", "Alma Reyes"),
                    "session", Store.obj("uid", Store.s(me, "uid"), "invite_token", Store.s(me, "invite_token"))).toString());
            // the invite also lies pending at the server, where a lookup on resume may find it
            Intent[] invite = new Intent[1];
            AppDriver.waitUntil("the realtime invite", () -> {
                // Drains the started activities, skipping any with a session_id extra, and keeps
                // the first without one; it stops once one is found or the queue is empty.
                for (Intent next; invite[0] == null && (next = shadowOf(main).getNextStartedActivity()) != null; ) {
                    invite[0] = next.hasExtra("session_id") ? null : next;
                }
                return invite[0] != null;
            });
            // The found intent is started as a ring screen by hand, since Robolectric only records
            // started activities.
            CallActivity call = Robolectric.buildActivity(CallActivity.class, invite[0]).setup().get();
            AppDriver.waitForText(call, "Alma Reyes");
            assertJoinedTheSession(Calls.accept(call));
        } finally {
            // The staff connection is closed even when an assertion fails.
            hcp.close();
        }
    }

    @Test
    public void acceptThatTheServerFailsToTakeSaysSo() {
        CallActivity call = ringing();
        // One second lets the ring screen look up the session before the server is made to fail.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Waiting for the video id confirms the lookup succeeded, so only the accept request meets
        // the failure.
        AppDriver.waitUntil("the session looked up", () -> !dataSingleton.getInstance().videoId.isEmpty());
        // The API base gets an extra path, so the accept request no longer reaches the server's
        // accept handler.
        PrivateConstants.apiUrl = PrivateConstants.apiUrl + "down/";
        call.findViewById(R.id.accept).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The patient must be told to try again, and the status must stay pending at the server.
        AppDriver.waitUntil("the message", () -> "Please try again later".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("pending", Store.s(user(session, "patient"), "status"));
    }

    @Test
    public void declineTellsTheServerAndCloses() {
        CallActivity call = ringing();
        // Declining finishes the screen at once, while the server's record changes later, hence
        // the wait.
        call.findViewById(R.id.deny).performClick();
        assertTrue(call.isFinishing());
        AppDriver.waitUntil("the decline", () -> Store.s(user(session, "patient"), "status").equals("declined"));
        // A decline also ends the session.
        assertTrue(session.get("ended").getAsBoolean());
    }

    @Test
    public void unansweredRingTimesOutAfterThirtySeconds() {
        CallActivity call = ringing();
        // At 29 seconds the screen is still ringing; one more second reaches 30 and must finish it
        // and mark the patient timed out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertTrue(!call.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(call.isFinishing());
        AppDriver.waitUntil("the timeout", () -> Store.s(user(session, "patient"), "status").equals("timedout"));
    }

    @Test
    public void withdrawnInviteClosesTheRingScreen() {
        CallActivity call = ringing();
        // the ring screen starts asking for the pending invites half a second after it shows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Ending the call in the store withdraws the invite; the ring screen closes without the
        // patient's status changing.
        store.endCall(Store.s(session, "id"), 0);
        AppDriver.waitUntil("the ring screen closed", call::isFinishing);
        assertEquals("pending", Store.s(user(session, "patient"), "status"));
    }
}
