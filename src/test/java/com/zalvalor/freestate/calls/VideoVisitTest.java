package com.zalvalor.freestate.calls;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import com.google.gson.JsonObject;
import com.zalvalor.freestate.AppDriver;
import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.activities.VideoChatActivity;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.opentok.android.Session;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import apiserver.Store;

@RunWith(RobolectricTestRunner.class)
public class VideoVisitTest {

    @After
    public void close() {
        dataSingleton.getInstance().disconnectAbly();
    }

    @Test
    public void explore() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        JsonObject patient = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        JsonObject session = store.startCall("11", Store.s(patient, "id"));
        MainActivity main = Calls.home(patient, "family");
        VideoChatActivity video = Calls.accept(Calls.opened(main, com.zalvalor.freestate.activities.CallActivity.class));
        AppDriver.waitUntil("x", () -> true);
        System.out.println("SESSION " + Session.last().getSessionId() + " " + Store.s(session, "session_id") + " cam " + ShadowCamera.getLastOpenedCameraId());
        View container = video.findViewById(R.id.main_container);
        AppDriver.waitUntil("the call shown", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return container.getVisibility() == View.VISIBLE;
        });
        System.out.println("SCREEN1:\n" + AppDriver.screenText(video));
        Session.last().addRemoteStream("doc", "Dr. Alma Reyes");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        System.out.println("SCREEN2:\n" + AppDriver.screenText(video));
        video.findViewById(R.id.mictoggle).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        System.out.println("SCREEN3:\n" + AppDriver.screenText(video));
        video.findViewById(R.id.camtoggle).performClick();
        AppDriver.waitUntil("x", () -> true);
        System.out.println("cam " + ShadowCamera.getLastOpenedCameraId());
        video.findViewById(R.id.privtoggle).performClick();
        System.out.println("pub " + video.findViewById(R.id.publisher_view_id).getVisibility());
        store.endCall(Store.s(session, "id"), 1500);
        AppDriver.waitUntil("end", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return video.isFinishing();
        });
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
    }
}
