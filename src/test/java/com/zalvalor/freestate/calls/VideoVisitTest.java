/*
 * Runs a video visit from an incoming call through its end. visit() registers two cameras, rings
 * the patient, accepts the call and waits with the main clock until the call view is shown. The
 * tests then drive the video session's remote streams and the visit's controls. They check the
 * camera, the views and the store's records, and end the visit by hanging up, by the store ending
 * the call, or by the session disconnecting.
 */
package com.zalvalor.freestate.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.opentok.android.Session;
import com.zalvalor.freestate.AppDriver;
import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.CallActivity;
import com.zalvalor.freestate.activities.VideoChatActivity;
import com.zalvalor.freestate.singleton.dataSingleton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import apiserver.Store;

/**
 * The video visit after accepting a call: the session, the preview, the doctor's stream, the
 * microphone, camera and video controls, hanging up, and the staff ending the call.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoVisitTest {

    private Store store;
    private JsonObject session;

    @After
    public void close() {
        // Closes the realtime connection left by Calls.home.
        dataSingleton.getInstance().disconnectAbly();
    }

    /*
     * The visit once its link test is over (about six seconds of real time), with a back and a front camera */
    private VideoChatActivity visit() {
        // Camera ids 0 and 1 get facing values 0 and 1, the platform's back and front, so the
        // camera toggle has a camera to switch to.
        for (int i = 0; i < 2; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = i;
            ShadowCamera.addCameraInfo(i, info);
        }
        JsonObject patient = AppDriver.account("Secret12");
        store = AppDriver.store();
        session = store.startCall("11", Store.s(patient, "id"));
        // Home screen, then the ring screen it starts, then accepting, which opens the visit.
        VideoChatActivity video = Calls.accept(Calls.opened(Calls.home(patient, "family"), CallActivity.class));
        View container = video.findViewById(R.id.main_container);
        // Each check moves the clock a second, so the link test finishes within a few checks.
        AppDriver.waitUntil("the call shown", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return container.getVisibility() == View.VISIBLE;
        });
        return video;
    }

    private static void seconds(int n) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(n));
    }

    @Test
    public void visitShowsPreviewAndDoctorTogglesAndHangsUp() {
        VideoChatActivity video = visit();
        assertEquals(Store.s(session, "session_id"), Session.last().getSessionId());
        // The visit opens the front camera first.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        View preview = video.findViewById(R.id.publisher_view_id);
        assertTrue(preview.isShown());

        Session.last().addRemoteStream("doctor", "Alma Reyes");
        // Three seconds let the header, the stream's view and the bandwidth figures update after
        // the doctor's stream arrives.
        seconds(3);
        assertEquals("Alma Reyes", ((TextView) video.findViewById(R.id.header_title)).getText().toString());
        assertSame(video.findViewById(R.id.main_container), video.findViewById(R.id.subscriber_view_0).getParent());
        assertNotEquals("Audio: 0 kbps", ((TextView) video.findViewById(R.id.tvAudioBandWidth)).getText().toString());

        ImageView mic = video.findViewById(R.id.mictoggle);
        mic.performClick();
        // Muting swaps the icon at once, and after three more seconds the audio figure reads 0
        // kbps.
        assertEquals(R.drawable.micoff, shadowOf(mic.getDrawable()).getCreatedFromResId());
        seconds(3);
        assertEquals("Audio: 0 kbps", ((TextView) video.findViewById(R.id.tvAudioBandWidth)).getText().toString());
        mic.performClick();
        assertEquals(R.drawable.micon, shadowOf(mic.getDrawable()).getCreatedFromResId());

        video.findViewById(R.id.camtoggle).performClick();
        // The camera switch happens asynchronously, so the test waits until the back camera is the
        // last opened.
        AppDriver.waitUntil("the back camera", () -> ShadowCamera.getLastOpenedCameraId() == Camera.CameraInfo.CAMERA_FACING_BACK);

        video.findViewById(R.id.privtoggle).performClick();
        // The privacy toggle hides the preview with INVISIBLE, and a second tap shows it again.
        assertEquals(View.INVISIBLE, preview.getVisibility());
        video.findViewById(R.id.privtoggle).performClick();
        assertEquals(View.VISIBLE, preview.getVisibility());

        video.findViewById(R.id.hangup).performClick();
        assertTrue(video.isFinishing());
        // Hanging up finishes the activity, and the store records the patient as left and the
        // session as ended.
        AppDriver.waitUntil("the call left", () -> Store.s(CallTest.user(session, "patient"), "status").equals("left"));
        assertTrue(session.get("ended").getAsBoolean());
    }

    @Test
    public void doctorLeavingIsToldAndStaffEndingClosesTheVisit() {
        VideoChatActivity video = visit();
        Session.last().addRemoteStream("doctor", "Alma Reyes");
        seconds(1);
        Session.last().removeRemoteStream("doctor");
        seconds(1);
        // Losing the doctor's stream shows the wait message in a dialog, which is dismissed before
        // the call is ended.
        assertEquals(video.getString(R.string.user_disconnected_wait), Calls.dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        // Ending the call from the store with a charge of 0 closes the visit with the call-ended
        // toast.
        store.endCall(Store.s(session, "id"), 0);
        AppDriver.waitUntil("the visit closed", () -> {
            seconds(1);
            return video.isFinishing();
        });
        assertEquals(video.getString(R.string.call_ended), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sessionDisconnectingClosesTheVisit() {
        VideoChatActivity video = visit();
        // A disconnect of the session alone is enough to finish the visit.
        Session.last().disconnect();
        seconds(1);
        assertTrue(video.isFinishing());
    }
}
