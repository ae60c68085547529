/*
 * Seeds notes, files and an ended call with a recorded video, opens My documents from the account
 * popup and checks each of the three pager tabs under Robolectric. In each tab the test types into
 * the search field and waits for a row to drop out before checking what remains; the searches are
 * expected to ignore case. Opening an attachment starts PdfActivity. Opening a recording leads to
 * its details and then to MediaPlayerActivity, which is built from the recorded intent and must
 * start the video.
 */
package com.zalvalor.freestate.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.VideoView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.zalvalor.freestate.AppDriver;
import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.activities.MediaPlayerActivity;
import com.zalvalor.freestate.activities.PdfActivity;
import com.zalvalor.freestate.fragments.DoctorNotesFragment;
import com.zalvalor.freestate.fragments.MyAttachmentsFragment;
import com.zalvalor.freestate.fragments.MyDocumentFragment;
import com.zalvalor.freestate.fragments.MyRecordingsFragment;
import com.zalvalor.freestate.fragments.VideoDetailsFragment;
import com.zalvalor.freestate.helpers.PrivateConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.nio.charset.StandardCharsets;

import apiserver.Store;

/**
 * My documents, from the account screen's popup: the doctor notes, attachments and recordings tabs
 * with their searches; a recording opens its details and plays.
 */
@RunWith(RobolectricTestRunner.class)
public class MyDocumentsTest {

    @Test
    public void notesAttachmentsAndRecordingsAreListedSearchedAndOpened() {
        JsonObject patient = AppDriver.account("Secret12");
        String pid = Store.s(patient, "id");
        Store store = AppDriver.store();
        // The "12" here is the same first argument given to startCall below.
        store.addNote("11", pid, "Walk twice a day.");
        store.addNote("12", pid, "Take the blue pill at night.");
        store.addFile(pid, "xray-chest.pdf", "application/pdf", "%PDF-1.4".getBytes(StandardCharsets.UTF_8));
        store.addFile(pid, "blood-panel.pdf", "application/pdf", "%PDF-1.4".getBytes(StandardCharsets.UTF_8));
        JsonObject call = store.startCall("12", pid);
        // The call ends with 0 before it is listed; its archive is then set to the video file's
        // blob URL, which the player must later receive.
        store.endCall(Store.s(call, "id"), 0);
        JsonObject video = store.addFile(pid, "visit.mp4", "video/mp4", new byte[]{0, 0, 0, 24});
        call.addProperty("archive", PrivateConstants.apiUrl + "blob/" + Store.s(video, "id"));

        MainActivity main = AppDriver.home(patient);
        Screens.accountPopup(main, R.id.lytMyDocument);
        MyDocumentFragment documents = Screens.waitForFragment(main, MyDocumentFragment.class);

        // Tab 0 is found without touching the pager, so the notes tab is the one shown first.
        DoctorNotesFragment notes = Screens.waitForFragment(main, DoctorNotesFragment.class);
        Screens.waitForText(notes, "Walk twice a day.");
        assertTrue(AppDriver.text(notes.getView()).contains("Take the blue pill at night."));
        ((EditText) notes.getView().findViewById(R.id.etSearch)).setText("BLUE");
        AppDriver.waitUntil("the search", () -> !AppDriver.text(notes.getView()).contains("Walk twice"));
        assertTrue(AppDriver.text(notes.getView()).contains("Take the blue pill at night."));

        ViewPager pager = documents.getView().findViewById(R.id.viewPagerTab);
        pager.setCurrentItem(1);
        MyAttachmentsFragment attachments = Screens.waitForFragment(main, MyAttachmentsFragment.class);
        Screens.waitForText(attachments, "xray-chest.pdf");
        ((EditText) attachments.getView().findViewById(R.id.etSearch)).setText("blood");
        AppDriver.waitUntil("the search", () -> !AppDriver.text(attachments.getView()).contains("xray"));
        Screens.waitForText(attachments, "blood-panel.pdf");
        // Tapping the remaining attachment row starts PdfActivity; its intent is only checked, not
        // run.
        RecyclerViewRows.click(attachments.getView().findViewById(R.id.listView), 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(PdfActivity.class.getName(), open.getComponent().getClassName());

        pager.setCurrentItem(2);
        MyRecordingsFragment recordings = Screens.waitForFragment(main, MyRecordingsFragment.class);
        Screens.waitForText(recordings, "Ben Okafor");
        ((EditText) recordings.getView().findViewById(R.id.etSearch)).setText("Reyes");
        AppDriver.waitUntil("the search", () -> !AppDriver.text(recordings.getView()).contains("Okafor"));
        ((EditText) recordings.getView().findViewById(R.id.etSearch)).setText("okafor");
        Screens.waitForText(recordings, "Ben Okafor");
        RecyclerViewRows.click(recordings.getView().findViewById(R.id.listView), 0);
        VideoDetailsFragment details = Screens.waitForFragment(main, VideoDetailsFragment.class);
        Screens.waitForText(details, "Dr Ben Okafor");
        // The details screen's request indicator must be gone before the thumbnail is tapped.
        Screens.waitForIndicator();
        details.getView().findViewById(R.id.thumbcontainer).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getStringExtra("url").endsWith("blob/" + Store.s(video, "id")));
        MediaPlayerActivity player = Robolectric.buildActivity(MediaPlayerActivity.class, play).setup().get();
        // START is the state the shadow records once start() is called, so the player begins
        // playing during setup.
        assertEquals(ShadowVideoView.START, shadowOf((VideoView) player.findViewById(R.id.videoView)).getCurrentVideoState());
    }
}
