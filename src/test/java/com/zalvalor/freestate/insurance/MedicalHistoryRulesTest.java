/*
 * Covers two paths of the medical-history editor. In the first, the home screen's reminder starts
 * a new history, which is saved after the second, file step. In the second, the stored row, taken
 * from MedicalHistoryTest's storedHistory, is removed between the two steps of an edit. That edit
 * must end in the retry alert with nothing stored.
 */
package com.zalvalor.freestate.insurance;

import static com.zalvalor.freestate.insurance.MedicalHistoryTest.openHistory;
import static com.zalvalor.freestate.insurance.MedicalHistoryTest.storedHistory;
import static com.zalvalor.freestate.insurance.Screens.*;
import static org.junit.Assert.*;

import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.zalvalor.freestate.AppDriver;
import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.fragments.EditMedicalHistoryFragmentSecond;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apiserver.Store;

/**
 * Editing the medical history: a new one from the home reminder, and a failed save.
 */
@RunWith(RobolectricTestRunner.class)
public class MedicalHistoryRulesTest {

    @Test
    public void homeReminderMakesANewHistory() {
        JsonObject patient = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        MainActivity main = AppDriver.home(patient);
        // The reminder view must actually be shown, not just present in the layout, before it is
        // tapped.
        AppDriver.waitUntil("the reminder", () -> main.findViewById(R.id.lytTop).isShown());
        click(main, R.id.lytTop);
        type(main, R.id.field3, "Vitamin D");
        click(main, R.id.option1);
        click(main, R.id.cont);
        AppDriver.waitUntil("the files step", () -> main.mFragment instanceof EditMedicalHistoryFragmentSecond);
        // The second step's misc container has its upload row at index 0; the one photo becomes
        // the single misc entry.
        takePhoto(main, ((ViewGroup) main.findViewById(R.id.container_misc)).getChildAt(0).findViewById(R.id.btn));
        click(main, R.id.cont);
        // The test waits for the row itself, because no screen change is checked after the last
        // Continue.
        AppDriver.waitUntil("the saved history", () -> store.first("medical_history", "patient_id", Store.s(patient, "id")) != null);
        JsonObject history = store.first("medical_history", "patient_id", Store.s(patient, "id"));
        // The medication typed into field3 is saved as current_medication, and allow_contact_hcp
        // is expected to be "1" after option1 was tapped.
        assertEquals("Vitamin D", Store.s(history, "current_medication"));
        assertEquals("1", Store.s(history, "allow_contact_hcp"));
        assertEquals(1, history.getAsJsonArray("misc").size());
    }

    @Test
    public void aHistoryRemovedMeanwhileShowsTheError() {
        JsonObject patient = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        JsonObject history = storedHistory(patient);
        MainActivity main = openHistory(patient);
        click(main, R.id.btnEdit);
        // The first Continue moves to the second step; the row is removed only after that, so the
        // failure comes from the final save.
        click(main, R.id.cont);
        store.rows("medical_history").remove(history);
        click(main, R.id.cont);
        AppDriver.waitUntil("the error", () -> alert().equals("Please try again later"));
        // Nothing is written back after the failed save.
        assertTrue(store.where("medical_history", "patient_id", Store.s(patient, "id")).isEmpty());
    }
}
