/*
 * Robolectric tests of the medical history screens, run against a backend Store that each test
 * seeds itself. Each test makes an account and stores a history through storedHistory: texts plus
 * one file in each of four file lists. It then reaches the details screen through the side menu
 * with openHistory. The first test checks what the details show and that a lab file opens in
 * PdfActivity. The second edits texts and files across the two edit steps and reads the saved row.
 * The third recreates the activity on the files step before saving.
 */
package com.zalvalor.freestate.insurance;

import static com.zalvalor.freestate.insurance.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.webkit.WebView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zalvalor.freestate.AppDriver;
import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.activities.PdfActivity;
import com.zalvalor.freestate.fragments.EditMedicalHistoryFragment;
import com.zalvalor.freestate.fragments.EditMedicalHistoryFragmentSecond;
import com.zalvalor.freestate.fragments.MedicalHistoryDetailsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import apiserver.Store;

/**
 * The medical history: viewing it from the side menu, and editing it from there.
 */
@RunWith(RobolectricTestRunner.class)
public class MedicalHistoryTest {

    @Test
    public void historyShowsTheTextsAndFilesAndAFileOpens() {
        JsonObject patient = AppDriver.account("Secret12");
        JsonObject history = storedHistory(patient);
        MainActivity main = openHistory(patient);
        String screen = AppDriver.screenText(main);
        for (String shown : new String[]{"Asthma", "Knee surgery", "Inhaler", "Penicillin", "Dr. Lee", "Yes",
                "note.pdf", "blood.pdf", "xray.jpeg", "letter.pdf"}) {
            assertTrue(shown, screen.contains(shown));
        }
        ViewGroup labs = main.findViewById(R.id.lytBloodTests);
        // Each file row carries an upload line under its name, and only its prefix is checked, so
        // the exact wording after it can vary.
        assertTrue(text(labs.getChildAt(0), R.id.tvFile2).startsWith("Uploaded "));

        click(labs.getChildAt(0).findViewById(R.id.lytFileTop));
        // Clicking the first lab row starts PdfActivity, and its "file" extra must be the id
        // stored in the labs list, not the name blob.pdf.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(PdfActivity.class.getName(), opened.getComponent().getClassName());
        String labId = history.getAsJsonArray("labs").get(0).getAsString();
        assertEquals(labId, opened.getStringExtra("file"));
        PdfActivity pdf = Robolectric.buildActivity(PdfActivity.class, opened).setup().get();
        WebView web = pdf.findViewById(R.id.webView);
        // The page URL is set later than setup, so the test waits for any URL before checking that
        // it ends with the blob path of that id.
        AppDriver.waitUntil("the file", () -> shadowOf(web).getLastLoadedUrl() != null);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("blob/" + labId));
    }

    @Test
    public void editedHistoryIsSavedWithTheFilesAddedAndRemoved() {
        JsonObject patient = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        JsonObject history = storedHistory(patient);
        String noteId = history.getAsJsonArray("doctors_notes").get(0).getAsString();
        MainActivity main = openHistory(patient);
        click(main, R.id.btnEdit);
        // The edit form is filled with the stored values, so the wait holds until field1 shows
        // them before anything is typed.
        AppDriver.waitUntil("the form", () -> text(main, R.id.field1).equals("Asthma"));
        type(main, R.id.field1, "Asthma, mild");
        // option2 is the choice that the save must record as allow_contact_hcp "0", against the
        // stored "1".
        click(main, R.id.option2);
        click(main, R.id.cont);
        AppDriver.waitUntil("the files step", () -> main.mFragment instanceof EditMedicalHistoryFragmentSecond);
        // Once the files step is up, the first step's fields must no longer be shown.
        assertFalse(main.findViewById(R.id.field1).isShown());

        ViewGroup notes = main.findViewById(R.id.container_doctor_notes);
        assertEquals("note.pdf", text(notes.getChildAt(0), R.id.file));
        // The first note's action is clicked twice; after saving, doctors_notes must be empty and
        // that note's file id must be absent from the whole row.
        click(notes.getChildAt(0).findViewById(R.id.action));
        click(notes.getChildAt(0).findViewById(R.id.action));
        ViewGroup images = main.findViewById(R.id.container_images);
        click(images.getChildAt(0).findViewById(R.id.action));
        // A photo taken into the second image row shows as images_1.jpeg, and the saved images
        // list must then hold two ids.
        takePhoto(main, images.getChildAt(1).findViewById(R.id.btn));
        assertEquals("images_1.jpeg", text(images.getChildAt(1), R.id.file));
        click(main, R.id.cont);
        AppDriver.waitForText(main, "Asthma, mild");

        // These assertions read the same object that storedHistory returned, so they rely on the
        // save updating that row in place. Exactly one row per patient shows that the edit did not
        // insert a second history.
        assertEquals(1, store.where("medical_history", "patient_id", Store.s(patient, "id")).size());
        assertEquals("Asthma, mild", Store.s(history, "past_health_problems"));
        assertEquals("0", Store.s(history, "allow_contact_hcp"));
        assertEquals(0, history.getAsJsonArray("doctors_notes").size());
        assertEquals(2, history.getAsJsonArray("images").size());
        assertEquals(1, history.getAsJsonArray("labs").size());
        assertFalse(history.toString().contains("\"" + noteId + "\""));
    }

    @Test
    public void historyEditedAfterARotationOnTheFilesStepKeepsItsFiles() {
        JsonObject patient = AppDriver.account("Secret12");
        JsonObject history = storedHistory(patient);
        // The controller is kept so that the activity can be recreated, as a rotation would.
        ActivityController<MainActivity> app = AppDriver.homeApp(patient);
        openHistory(app.get());
        click(app.get(), R.id.btnEdit);
        AppDriver.waitUntil("the form", () -> text(app.get(), R.id.field1).equals("Asthma"));
        click(app.get(), R.id.cont);
        AppDriver.waitUntil("the files step", () -> app.get().mFragment instanceof EditMedicalHistoryFragmentSecond);
        // After recreate, app.get() is a new activity, and pressing back from the files step must
        // return to the first form, found in the container rather than through mFragment.
        app.recreate();
        MainActivity main = app.get();
        main.onBackPressed();
        AppDriver.waitUntil("the form again", () -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof EditMedicalHistoryFragment);
        View form = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        ((EditText) form.findViewById(R.id.field1)).setText("Asthma, mild");
        click(form.findViewById(R.id.cont));
        AppDriver.waitUntil("the files step again", () -> main.mFragment instanceof EditMedicalHistoryFragmentSecond && main.mFragment.getView() != null);
        click(main.mFragment.getView().findViewById(R.id.cont));
        // The wait ends once the edited text reaches the stored row; then each of the four file
        // lists must still hold its single id.
        AppDriver.waitUntil("the save", () -> Store.s(history, "past_health_problems").equals("Asthma, mild"));
        for (String files : new String[]{"doctors_notes", "labs", "images", "misc"}) {
            assertEquals(files, 1, history.getAsJsonArray(files).size());
        }
    }

    /*
     * A history with texts and one file of each kind */
    static JsonObject storedHistory(JsonObject patient) {
        Store store = AppDriver.store();
        String id = Store.s(patient, "id");
        // allow_contact_hcp "1" is what the first test expects to see as "Yes";
        // obsolete_medication stays empty.
        JsonObject history = Store.obj("patient_id", id, "past_health_problems", "Asthma", "hospitalization", "Knee surgery",
                "current_medication", "Inhaler", "obsolete_medication", "", "medicine_allergy", "Penicillin",
                "other_hcp", "Dr. Lee", "allow_contact_hcp", "1");
        String[][] files = {{"doctors_notes", "note.pdf"}, {"labs", "blood.pdf"}, {"images", "xray.jpeg"}, {"misc", "letter.pdf"}};
        for (String[] file : files) {
            JsonArray ids = new JsonArray();
            // Each file is stored with the PDF type and a two-byte body whatever its name, and
            // only the returned id goes into that kind's list.
            ids.add(Store.s(store.addFile(id, file[1], "application/pdf", new byte[]{37, 80}), "id"));
            history.add(file[0], ids);
        }
        return store.insert("medical_history", history);
    }

    /*
     * Home, the side menu, Medical history */
    static MainActivity openHistory(JsonObject patient) {
        // Starts from the home screen; the overload below takes an activity, so a caller holding
        // its controller can reuse it.
        return openHistory(AppDriver.home(patient));
    }

    static MainActivity openHistory(MainActivity main) {
        click(main, R.id.head_menu);
        pass(600);
        click(main, R.id.medicalHistory);
        pass(700);
        // The wait needs both the details fragment and its loaded content, with the allergy text
        // as proof that the data arrived.
        AppDriver.waitUntil("the medical history", () -> main.mFragment instanceof MedicalHistoryDetailsFragment
                && AppDriver.screenText(main).contains("Penicillin"));
        return main;
    }
}
