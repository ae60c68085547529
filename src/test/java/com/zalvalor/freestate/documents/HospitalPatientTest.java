/*
 * Drives the app as a hospital patient under Robolectric: the store is seeded first, then the UI
 * is tapped and waited on. The first test starts on the hospital dashboard and opens the documents
 * pager, then walks its five tabs. On the way it deletes one lab report and one image through the
 * confirmation, checking both the store and the reloaded list. It then leaves for the normal home
 * and comes back through the account popup. The second test empties the notes, answers no to a
 * delete and checks that nothing changed; both begin with start, which stores the session before
 * the activity exists.
 */
package com.zalvalor.freestate.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zalvalor.freestate.AppDriver;
import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.fragments.AppFragment;
import com.zalvalor.freestate.fragments.HospitalPatientDashboardFragment;
import com.zalvalor.freestate.fragments.HospitalPatientDocumentFragment;
import com.zalvalor.freestate.fragments.HospitalPatientImagesFragment;
import com.zalvalor.freestate.fragments.HospitalPatientInfoFragment;
import com.zalvalor.freestate.fragments.HospitalPatientLabsReportFragment;
import com.zalvalor.freestate.fragments.HospitalPatientNotesFragment;
import com.zalvalor.freestate.fragments.HospitalPatientPathologyReportFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;

import apiserver.Store;

/**
 * The hospital patient's dashboard, shown at start: the care providers, the stay's documents in
 * five tabs with deleting after a confirm, switching back to the normal home and coming back
 * through the account popup.
 */
@RunWith(RobolectricTestRunner.class)
public class HospitalPatientTest {

    /**
     * Every seeded document gets these same bytes, images included; nothing here reads the content
     * back, only the names and whether a record still exists.
     */
    private static final byte[] PDF = "%PDF-1.4".getBytes(StandardCharsets.UTF_8);

    @Test
    public void dashboardDocumentsAndSwitchingHome() {
        JsonObject patient = AppDriver.account("Secret12");
        String pid = Store.s(patient, "id");
        Store store = AppDriver.store();
        // The notes text checked below is not seeded in this method; the second test replaces the
        // notes on the record this call returns.
        store.makeHospitalPatient(pid);
        store.addHospitalDocument(pid, 1, "pathology-biopsy.pdf", PDF);
        // The lab handle keeps the id for the deletion check; the test expects labs-cbc.pdf in the
        // first row, so that is the one deleted and labs-lipids.pdf stays.
        JsonObject lab = store.addHospitalDocument(pid, 2, "labs-cbc.pdf", PDF);
        store.addHospitalDocument(pid, 2, "labs-lipids.pdf", PDF);
        // Category 1 is expected on the pathology tab, 2 on the labs tab and 3 on the images tab.
        JsonObject image = store.addHospitalDocument(pid, 3, "scan-knee.png", PDF);

        // No login or navigation follows, so the stored session alone must bring the app to the
        // hospital dashboard.
        MainActivity main = start(patient);
        HospitalPatientDashboardFragment dashboard = Screens.waitForFragment(main, HospitalPatientDashboardFragment.class);
        Screens.waitForText(dashboard, "Alma Reyes");
        assertTrue(AppDriver.text(dashboard.getView()).contains("Northside General"));
        assertTrue(AppDriver.text(dashboard.getView()).contains("Post-operative care"));

        dashboard.getView().findViewById(R.id.lytDoctorNotes).performClick();
        HospitalPatientDocumentFragment documents = Screens.waitForFragment(main, HospitalPatientDocumentFragment.class);
        ViewPager pager = documents.getView().findViewById(R.id.viewPagerTab);
        // Tab 0 is the notes tab; the Screens lookup reaches the pager's pages through the child
        // fragment managers.
        Screens.waitForText(Screens.waitForFragment(main, HospitalPatientNotesFragment.class), "Recovering well, walk twice a day.");

        pager.setCurrentItem(1);
        HospitalPatientLabsReportFragment labs = Screens.waitForFragment(main, HospitalPatientLabsReportFragment.class);
        Screens.waitForText(labs, "labs-lipids.pdf");
        deleteFirstRow(labs);
        // Two separate waits: the store loses the record first, and only then does the list reload
        // without the deleted row; the check on the other file proves just one row went.
        AppDriver.waitUntil("the lab report deleted", () -> store.byId("hospital_doc", Store.s(lab, "id")) == null);
        AppDriver.waitUntil("the list reloaded", () -> !AppDriver.text(labs.getView()).contains("labs-cbc.pdf"));
        assertTrue(AppDriver.text(labs.getView()).contains("labs-lipids.pdf"));

        pager.setCurrentItem(2);
        Screens.waitForText(Screens.waitForFragment(main, HospitalPatientPathologyReportFragment.class), "pathology-biopsy.pdf");
        pager.setCurrentItem(3);
        HospitalPatientImagesFragment images = Screens.waitForFragment(main, HospitalPatientImagesFragment.class);
        Screens.waitForText(images, "scan-knee.png");
        deleteFirstRow(images);
        AppDriver.waitUntil("the image deleted", () -> store.byId("hospital_doc", Store.s(image, "id")) == null);

        pager.setCurrentItem(4);
        HospitalPatientInfoFragment info = Screens.waitForFragment(main, HospitalPatientInfoFragment.class);
        Screens.waitForText(info, "Room #204, 2Floor, Bed #B");
        assertTrue(AppDriver.text(info.getView()).contains(Store.s(patient, "name")));

        documents.getView().findViewById(R.id.head_back).performClick();
        dashboard = Screens.waitForFragment(main, HospitalPatientDashboardFragment.class);
        dashboard.getView().findViewById(R.id.lytSwitch).performClick();
        // The switch is done once the activity's current fragment is an AppFragment that has a
        // view.
        AppDriver.waitUntil("the normal home", () -> main.mFragment instanceof AppFragment && main.mFragment.getView() != null);
        Screens.accountPopup(main, R.id.lytHospital);
        Screens.waitForText(Screens.waitForFragment(main, HospitalPatientDashboardFragment.class), "Alma Reyes");
    }

    @Test
    public void aStayWithoutNotesStillListsItsFilesAndNoKeepsAFile() {
        JsonObject patient = AppDriver.account("Secret12");
        String pid = Store.s(patient, "id");
        Store store = AppDriver.store();
        // An empty notes array replaces the record's notes before the app starts.
        store.makeHospitalPatient(pid).add("notes", new JsonArray());
        JsonObject lab = store.addHospitalDocument(pid, 2, "labs-cbc.pdf", PDF);

        MainActivity main = start(patient);
        HospitalPatientDashboardFragment dashboard = Screens.waitForFragment(main, HospitalPatientDashboardFragment.class);
        dashboard.getView().findViewById(R.id.lytDoctorNotes).performClick();
        // Labs is looked up without moving the pager; its fragment is expected to exist and list
        // the file while the notes are empty.
        HospitalPatientLabsReportFragment labs = Screens.waitForFragment(main, HospitalPatientLabsReportFragment.class);
        Screens.waitForText(labs, "labs-cbc.pdf");

        RecyclerViewRows.row(labs.getView().findViewById(R.id.listView), 0).findViewById(R.id.ivDelete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btn_no).performClick();
        // Waiting for the dialog to close lets the no handler run before the store and the list
        // are checked.
        AppDriver.waitUntil("the confirm closed", () -> !confirm.isShowing());
        assertNotNull(store.byId("hospital_doc", Store.s(lab, "id")));
        assertTrue(AppDriver.text(labs.getView()).contains("labs-cbc.pdf"));
    }

    /*
     * The app started with a stored session, as Android starts it */
    private static MainActivity start(JsonObject patient) {
        // The session is stored before the activity is built, because setup() drives the activity
        // through create, start and resume in one call.
        AppDriver.storeSession(patient);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Deletes row 0 of a list fragment: the trash icon, a check of the confirm's exact message
     * after trimming, yes, then the success alert dismissed. Callers wait on the store themselves,
     * since this only checks that the confirm closed.
     */
    private static void deleteFirstRow(Fragment screen) {
        RecyclerView list = screen.getView().findViewById(R.id.listView);
        RecyclerViewRows.row(list, 0).findViewById(R.id.ivDelete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to delete this record?", AppDriver.text(confirm.findViewById(R.id.txt_dia)).trim());
        confirm.findViewById(R.id.btn_yes).performClick();
        Screens.waitForAlert("Deleted Successfully.").dismiss();
        assertFalse(confirm.isShowing());
    }
}
