/*
 * Checks that a call the patient joined and never left is offered again from the home screen. The
 * test marks the patient's participant record as joined before the app starts. It then finds the
 * bar by its text among the content root's children and taps it. Finally it compares the video
 * screen's intent extras with the session and participant records.
 */
package com.zalvalor.freestate.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zalvalor.freestate.AppDriver;
import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.activities.VideoChatActivity;
import com.zalvalor.freestate.singleton.dataSingleton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apiserver.Store;

/**
 * The ongoing-call bar: a call the patient joined and never left is offered on the home screen,
 * and tapping the bar rejoins that session.
 */
@RunWith(RobolectricTestRunner.class)
public class OngoingCallTest {

    @After
    public void close() {
        // Closes the realtime connection opened by Calls.home.
        dataSingleton.getInstance().disconnectAbly();
    }

    @Test
    public void barRejoinsTheCallStillGoing() {
        JsonObject patient = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        JsonObject session = store.startCall("11", Store.s(patient, "id"));
        // the patient accepted it on an earlier run of the app
        JsonObject me = CallTest.user(session, "patient");
        // A joined status on a session still open is what makes the call count as ongoing.
        me.addProperty("status", "joined");
        MainActivity main = Calls.home(patient, "family");
        String text = main.getString(R.string.join_ongoing_call);
        AppDriver.waitForText(main, text);

        ViewGroup content = main.findViewById(android.R.id.content);
        View bar = null;
        // The bar sits directly in the content root rather than inside a fragment, so the children
        // are scanned for its text. The last match wins, and if none is found bar stays null.
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            bar = child instanceof TextView && text.equals(((TextView) child).getText().toString()) ? child : bar;
        }
        bar.performClick();
        // Tapping the bar hides it before the video screen opens.
        assertFalse(bar.isShown());
        Intent intent = Calls.opened(main, VideoChatActivity.class).getIntent();
        // Session id, token, uid and channel come from the session and participant records, and
        // the singleton's videoId is set to the session's id.
        assertEquals(Store.s(session, "session_id"), intent.getStringExtra("sessionId"));
        assertEquals(Store.s(me, "token"), intent.getStringExtra("sessionToken"));
        assertEquals(Store.s(me, "uid"), intent.getStringExtra("uid"));
        assertEquals(Store.s(session, "room"), intent.getStringExtra("channel"));
        assertEquals(Store.s(session, "id"), dataSingleton.getInstance().videoId);
    }
}
