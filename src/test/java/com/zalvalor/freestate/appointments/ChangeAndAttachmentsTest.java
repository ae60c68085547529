/*
 * Robolectric tests that start from a seeded appointment's row on the home list and drive
 * MainActivity through changing its time, opening its attachments and paying a specialist fee.
 * Each test then checks the appointment record in the Store. Zones and Stripe's issuing flag are
 * set and restored as in BookingTest, whose weekday, pickSlot and payByCard are reused.
 * patientsAppointment seeds each appointment and openChangeScreen opens it from its row.
 * timesAskedWithRequestsHeld holds the two slot requests the times screen sends, so the last two
 * tests can answer them in a chosen order and then wait by the clock with letTheAnswerLand.
 */
package com.zalvalor.freestate.appointments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zalvalor.freestate.AppDriver;
import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.activities.MediaPlayerActivity;
import com.zalvalor.freestate.activities.PdfActivity;
import com.zalvalor.freestate.fragments.AcceptAppointmentFragment;
import com.zalvalor.freestate.fragments.AppointmentAttachmentFragment;
import com.zalvalor.freestate.fragments.DoctorAppointmentConfirmFragment;
import com.zalvalor.freestate.fragments.DoctorAppointmentSlotFragment;
import com.zalvalor.freestate.helpers.PrivateConstants;

import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.TimeZone;

import apiserver.Store;

/**
 * From an appointment's row: change it (with a photo picked after going back from
 * the attachments list), open its attachments, pay the fee of a specialist appointment.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangeAndAttachmentsTest {

    private final TimeZone deviceZone = TimeZone.getDefault();
    private final DateTimeZone deviceJodaZone = DateTimeZone.getDefault();

    @Before
    public void deviceInThePatientsZone() {
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        DateTimeZone.setDefault(DateTimeZone.forID("America/New_York"));
    }

    @After
    public void restore() {
        // payByCard turns Stripe's test token issuing on, so it is turned off here.
        com.stripe.android.Stripe.setTestTokenIssuing(false);
        TimeZone.setDefault(deviceZone);
        DateTimeZone.setDefault(deviceJodaZone);
    }

    static JsonObject patientsAppointment(Store store, String patientId, String hcpId, String status, JsonArray files) {
        // Store.now() plus 3 × 86400 = 259200 seconds puts the appointment three days ahead, as
        // date_time is in epoch seconds. Knee pain is the topic the tests find its row by.
        JsonObject appointment = store.staffAppointment(hcpId, patientId, Store.now() + 3 * 86400, "Virtual", "Knee pain");
        // Owner, status and files are set after creation, so each caller passes the status it
        // needs, such as pending for an unpaid fee.
        appointment.addProperty("owner", "patient");
        appointment.addProperty("status", status);
        appointment.add("file_id", files);
        return appointment;
    }

    private static void openChangeScreen(MainActivity main) {
        // The row is found by its topic text and opened through its edit button.
        Screen.tap(Screen.row(main.mFragment.getView(), R.id.listView, "Knee pain").findViewById(R.id.edit));
        AppDriver.waitUntil("the change screen", () -> main.mFragment instanceof DoctorAppointmentConfirmFragment && main.mFragment.getView() != null);
    }

    /*
     * From the appointment's change screen to its times, with the app's requests held: today's,
     * then the appointment day's */
    private static List<Runnable> timesAskedWithRequestsHeld(MainActivity main) {
        openChangeScreen(main);
        // Holding starts before change time is tapped, so both slot requests the times screen
        // sends are caught.
        List<Runnable> requests = Screen.holdRequests();
        Screen.tap(main.findViewById(R.id.tvChangeTime));
        AppDriver.waitUntil("today's and the appointment day's times asked for", () -> requests.size() == 2);
        return requests;
    }

    /*
     * Gives a sent answer time to be handled; the wait is on the clock, as a dropped answer
     * changes nothing to wait for */
    private static void letTheAnswerLand() {
        // The condition becomes true only after three seconds of wall-clock time.
        long end = System.currentTimeMillis() + 3000;
        AppDriver.waitUntil("the answer handled", () -> System.currentTimeMillis() > end);
    }

    @Test
    public void changeTheTimeAndAddAPhotoPickedAfterTheAttachmentsList() {
        JsonObject patient = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        String id = Store.s(patient, "id");
        JsonArray files = new JsonArray();
        // One file is seeded, so the count after adding a photo is two.
        files.add(Store.s(store.addFile(id, "xray.png", "image/png", new byte[]{1, 2, 3}), "id"));
        JsonObject appointment = patientsAppointment(store, id, "11", "scheduled", files);
        long before = appointment.get("date_time").getAsLong();
        MainActivity main = AppDriver.home(patient);

        openChangeScreen(main);
        // The change screen opens with the appointment's topic already in the reason field.
        assertEquals("Knee pain", ((EditText) main.findViewById(R.id.etReason)).getText().toString());
        Screen.tap(main.findViewById(R.id.tvFileCount));
        AppDriver.waitUntil("the attachments", () -> main.mFragment instanceof AppointmentAttachmentFragment && main.mFragment.getView() != null);
        Screen.tap(main.mFragment.getView().findViewById(R.id.head_back));
        AppDriver.waitUntil("the change screen again", () -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DoctorAppointmentConfirmFragment);
        // After going back, the container's fragment is read from the fragment manager, and its
        // view is used for the steps that follow.
        View change = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();

        // A photo picked after returning from the attachments list must still be added to this
        // appointment.
        Screen.attachCameraPhoto(main, change.findViewById(R.id.tvAttachFile));
        AppDriver.waitForText(main, "2 attachments");

        Screen.tap(change.findViewById(R.id.tvChangeTime));
        // A Friday seven to thirteen days ahead can never equal the seeded time three days ahead,
        // so date_time must change.
        BookingTest.pickSlot(main, BookingTest.weekday(DayOfWeek.FRIDAY));
        ((EditText) main.mFragment.getView().findViewById(R.id.etReason)).setText("Knee pain, worse");
        Screen.tap(main.mFragment.getView().findViewById(R.id.btnConfirm));
        Screen.waitForDialog(main.getString(R.string.appointment_updated));
        assertNotEquals(before, appointment.get("date_time").getAsLong());
        assertEquals("Knee pain, worse", Store.s(appointment, "topic"));
        // The seeded file and the new photo both stay attached.
        assertEquals(2, appointment.getAsJsonArray("file_id").size());
    }

    @Test
    public void attachmentsOpenTheFileAndPlayTheRecording() {
        JsonObject patient = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        String id = Store.s(patient, "id");
        JsonArray files = new JsonArray();
        // Stored with the application/pdf type and opened below in PdfActivity.
        String fileId = Store.s(store.addFile(id, "labs.pdf", "application/pdf", new byte[]{37, 80, 68, 70}), "id");
        files.add(fileId);
        JsonObject appointment = patientsAppointment(store, id, "11", "scheduled", files);
        String audio = Store.s(store.addFile(id, "message.m4a", "audio/mp4", new byte[]{0, 0, 0, 24}), "id");
        // The recording's archive URL points at the audio file's blob under apiUrl, and the player
        // must receive that URL.
        JsonObject recording = store.insert("video_session", Store.obj("room", "", "session_id", "", "timestamp", Store.now(), "patient_id", id,
                "hcp_id", "", "ended", true, "archive", PrivateConstants.apiUrl + "blob/" + audio, "thumbnail", "", "file_id", audio,
                "tags", new JsonArray(), "charge", 0, "paid", true, "users", new JsonArray()));
        JsonArray recordings = new JsonArray();
        recordings.add(Store.s(recording, "id"));
        appointment.add("recording_id", recordings);
        MainActivity main = AppDriver.home(patient);

        // The row is found by its count text, which counts the file and the recording together.
        Screen.tap(Screen.row(main.mFragment.getView(), R.id.listView, "2 attachment").findViewById(R.id.tvAttachmentCount));
        AppDriver.waitUntil("the attachments", () -> main.mFragment instanceof AppointmentAttachmentFragment && main.mFragment.getView() != null);
        View list = main.mFragment.getView();
        // Attachment labels are built from the file id or the recording id; the label's parent
        // view takes the tap.
        Screen.tap((View) Screen.find(list, "Appointment_" + fileId).getParent());
        PdfActivity pdf = Screen.started(main, PdfActivity.class);
        WebView web = pdf.findViewById(R.id.webView);
        // The PDF screen must load the file's blob URL into its WebView.
        AppDriver.waitUntil("the file shown", () -> (PrivateConstants.apiUrl + "blob/" + fileId).equals(shadowOf(web).getLastLoadedUrl()));

        Screen.tap((View) Screen.find(list, "Recording Message " + Store.s(recording, "id")).getParent());
        MediaPlayerActivity player = Screen.started(main, MediaPlayerActivity.class);
        assertEquals(PrivateConstants.apiUrl + "blob/" + audio, player.getIntent().getStringExtra("url"));
        // The player receives the recording's archive URL as its url extra and is playing.
        assertTrue(((android.widget.VideoView) player.findViewById(R.id.videoView)).isPlaying());
    }

    @Test
    public void payTheFeeOfASpecialistAppointment() {
        JsonObject patient = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        String id = Store.s(patient, "id");
        store.givePlan(id, "sub-specialist-plan");
        // With hcp 13, the fee screen must show 75; the appointment starts pending and unpaid.
        JsonObject appointment = patientsAppointment(store, id, "13", "pending", new JsonArray());
        appointment.addProperty("paid", false);
        MainActivity main = AppDriver.home(patient);

        // lytPayNow on the row opens the fee screen for this appointment.
        Screen.tap(Screen.row(main.mFragment.getView(), R.id.listView, "Knee pain").findViewById(R.id.lytPayNow));
        AppDriver.waitUntil("the fee", () -> main.mFragment instanceof AcceptAppointmentFragment && main.mFragment.getView() != null);
        AppDriver.waitForText(main, "75");
        Screen.tap(main.mFragment.getView().findViewById(R.id.btnNext));
        // No decline is exercised here; paying must move the appointment to scheduled and mark it
        // paid.
        BookingTest.payByCard(main, false);
        Screen.waitForDialog("Appointment Confirmed.");
        assertTrue(appointment.get("paid").getAsBoolean());
        assertEquals("scheduled", Store.s(appointment, "status"));
    }

    @Test
    public void aPastTimeClearedWhileChangingStillOpensTheTimesAgain() {
        JsonObject patient = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        ZoneId zone = ZoneId.of("America/New_York");
        LocalDate yesterday = LocalDate.now(zone).minusDays(1);
        JsonObject appointment = patientsAppointment(store, Store.s(patient, "id"), "11", "scheduled", new JsonArray());
        // The appointment is moved to 10:00 yesterday in New York, a time already past.
        appointment.addProperty("date_time", yesterday.atTime(10, 0).atZone(zone).toEpochSecond());
        MainActivity main = AppDriver.home(patient);

        openChangeScreen(main);
        Screen.tap(main.findViewById(R.id.tvChangeTime));
        AppDriver.waitUntil("the times", () -> main.mFragment instanceof DoctorAppointmentSlotFragment && main.mFragment.getView() != null);
        View times = main.mFragment.getView();
        // The past appointment day is picked on the strip and left. The times screen must still
        // open again from the change screen.
        Screen.tap(times.findViewWithTag(yesterday.toString()));
        Screen.waitForLoading();
        Screen.tap(times.findViewById(R.id.head_back));
        AppDriver.waitUntil("the change screen again", () -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DoctorAppointmentConfirmFragment);
        Screen.tap(main.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.tvChangeTime));
        LocalDate friday = BookingTest.weekday(DayOfWeek.FRIDAY);
        BookingTest.pickSlot(main, friday);
        Screen.tap(main.mFragment.getView().findViewById(R.id.btnConfirm));
        Screen.waitForDialog(main.getString(R.string.appointment_updated));
        // The stored time, read in New York, must fall on the Friday picked.
        assertEquals(friday, Instant.ofEpochSecond(appointment.get("date_time").getAsLong()).atZone(zone).toLocalDate());
    }

    @Test
    public void leavingTheTimesBeforeTheAppointmentsDayLoadsKeepsTheAppRunning() {
        JsonObject patient = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        JsonObject appointment = patientsAppointment(store, Store.s(patient, "id"), "11", "scheduled", new JsonArray());
        // Dr. Reyes has no Saturday hours, so that day's answer has no times
        appointment.addProperty("date_time", BookingTest.weekday(DayOfWeek.SATURDAY).atTime(10, 0).atZone(ZoneId.of("America/New_York")).toEpochSecond());
        MainActivity main = AppDriver.home(patient);

        List<Runnable> requests = timesAskedWithRequestsHeld(main);
        View times = main.mFragment.getView();
        // Today's answer is let through first and handled while the appointment day's answer is
        // still held.
        Screen.send(requests.get(0));
        Screen.waitForLoading();
        // The times screen is left before the second answer arrives.
        Screen.tap(times.findViewById(R.id.head_back));
        AppDriver.waitUntil("the change screen again", () -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DoctorAppointmentConfirmFragment);
        // The appointment day's answer, with no times, now lands after its screen is gone.
        Screen.send(requests.get(1));
        letTheAnswerLand();
        // The container must still hold the change screen once the late answer has had time to
        // land.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DoctorAppointmentConfirmFragment);
    }

    @Test
    public void theTimesShownAreOfTheAppointmentsDayWhenTodaysAnswerComesLast() {
        JsonObject patient = AppDriver.account("Secret12");
        String other = Store.s(AppDriver.account("Secret12"), "id");
        Store store = AppDriver.store();
        ZoneId zone = ZoneId.of("America/New_York");
        // 48 half-hour steps from midnight cover 48 × 30 = 1440 minutes, the whole day.
        for (int half = 0; half < 48; half++) {
            // another patient holds every time of today, so today's answer has no times
            store.staffAppointment("11", other, LocalDate.now(zone).atStartOfDay(zone).plusMinutes(30L * half).toEpochSecond(), "Virtual", "Booked");
        }
        JsonObject appointment = patientsAppointment(store, Store.s(patient, "id"), "11", "scheduled", new JsonArray());
        appointment.addProperty("date_time", BookingTest.weekday(DayOfWeek.FRIDAY).atTime(10, 0).atZone(zone).toEpochSecond());
        MainActivity main = AppDriver.home(patient);

        List<Runnable> requests = timesAskedWithRequestsHeld(main);
        View times = main.mFragment.getView();
        // The appointment day's answer is sent first and shown; today's empty answer then arrives
        // last.
        Screen.send(requests.get(1));
        AppDriver.waitUntil("Friday's times", () -> times.findViewById(R.id.lytMorningSlot).getVisibility() == View.VISIBLE);
        Screen.send(requests.get(0));
        letTheAnswerLand();
        // Today's late answer must not replace Friday's times with the not-available panel.
        assertEquals("Friday's times shown", View.VISIBLE, times.findViewById(R.id.lytMorningSlot).getVisibility());
        assertEquals(View.GONE, times.findViewById(R.id.lytSlotNotAvailable).getVisibility());
    }
}
