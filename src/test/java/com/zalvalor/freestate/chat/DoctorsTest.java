/*
 * Checks the patient's doctor screens on a 400 by 1400 dp screen, against the test server's store.
 * Each test links doctor 12 and primary doctor 11, opens the doctors menu and waits for the list,
 * then works the two tabs: the patient's own doctors and the searchable others. Removing a doctor
 * or changing the primary goes through a reason screen; the fourth reason asks for a description,
 * and the tests read the links and removal rows stored by the server. The last tests log in from a
 * fresh process, and re-create the activity as a rotation does.
 */
package com.zalvalor.freestate.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.zalvalor.freestate.AppDriver;
import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.fragments.AddDoctorsFragment;
import com.zalvalor.freestate.fragments.AppFragment;
import com.zalvalor.freestate.fragments.EditDoctorFragment;
import com.zalvalor.freestate.fragments.MyAllDoctorListFragment;
import com.zalvalor.freestate.fragments.MyDoctorListFragment;
import com.zalvalor.freestate.fragments.MyDoctorsFragment;
import com.zalvalor.freestate.fragments.OnboardingIntroFragment;
import com.zalvalor.freestate.fragments.PaymentPlanFragment;
import com.zalvalor.freestate.fragments.RemoveDoctorFragment;
import com.zalvalor.freestate.singleton.dataSingleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import apiserver.Store;

/**
 * My doctors: the two tabs, adding, removing with a reason, and a new primary doctor.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class DoctorsTest {

    /**
     * Set by doctorsApp and read by link and the assertions on stored rows.
     */
    private Store store;
    private String id;

    /*
     * The patient's doctors: Ben Okafor (12), then Alma Reyes (11) as primary */
    private MainActivity doctors() {
        // Gives the activity of the controller, for tests that do not re-create it.
        return doctorsApp().get();
    }

    /*
     * The same, kept as a controller, to re-create the activity as a rotation does */
    private ActivityController<MainActivity> doctorsApp() {
        JsonObject patient = AppDriver.account("Secret12");
        store = AppDriver.store();
        id = Store.s(patient, "id");
        // The non-primary link is stored first, so a list that keeps store order would show the
        // primary second; the tests expect the primary first.
        store.insert("hcp_link", Store.obj("patient_id", id, "hcp_id", "12", "is_primary", false));
        store.insert("hcp_link", Store.obj("patient_id", id, "hcp_id", "11", "is_primary", true));
        ActivityController<MainActivity> app = AppDriver.homeApp(patient);
        MainActivity main = app.get();
        Ui.menu(main, R.id.doctors);
        // The wait ends only once the activity shows the doctors and the non-primary doctor has
        // loaded.
        AppDriver.waitUntil("my doctors", () -> main.mFragment instanceof MyDoctorsFragment);
        AppDriver.waitForText(main, "Ben Okafor");
        return app;
    }

    /**
     * The fragment currently in the main container, which can differ from the activity's own field
     * after a re-create.
     */
    private static androidx.fragment.app.Fragment current(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * View of the tab with the patient's own doctors.
     */
    private View mine(MainActivity main) {
        return Ui.child(main, MyDoctorListFragment.class).getView();
    }

    /**
     * View of the tab with all other doctors.
     */
    private View all(MainActivity main) {
        return Ui.child(main, MyAllDoctorListFragment.class).getView();
    }

    /**
     * Returns this patient's link to the given doctor id, or null once it has been removed.
     */
    private JsonObject link(String hcp) {
        for (JsonObject l : store.where("hcp_link", "patient_id", id)) {
            if (Store.s(l, "hcp_id").equals(hcp)) {
                return l;
            }
        }
        return null;
    }

    /*
     * Picks the reason that asks for a description, types it, and says yes to the question, back
     * to the doctors */
    private void describedReasonConfirmed(MainActivity main, String description, String question) {
        ((Spinner) main.findViewById(R.id.spReason)).setSelection(3);
        Ui.idle(100);
        assertTrue(main.findViewById(R.id.field1).isShown());
        ((EditText) main.findViewById(R.id.field1)).setText(description);
        main.findViewById(R.id.cont).performClick();
        Ui.waitForDialog(question);
        Ui.tapDialog(R.id.btn_yes);
        AppDriver.waitUntil("the doctors again", () -> current(main) instanceof MyDoctorsFragment);
    }

    @Test
    public void tabsListMyDoctorsPrimaryFirstAndSearchTheOthers() {
        MainActivity main = doctors();
        String mine = AppDriver.screenText(main);
        // The primary doctor comes before the other doctor in the screen text.
        assertTrue(mine, mine.indexOf("Alma Reyes") < mine.indexOf("Ben Okafor"));
        View all = all(main);
        // The other-doctors tab fills in later and leaves out the patient's primary doctor.
        AppDriver.waitUntil("all other doctors", () -> Ui.text(all, "Dev Malhotra") != null);
        assertNull(Ui.text(all, "Alma Reyes"));

        ((EditText) all.findViewById(R.id.edtSearch)).setText("lindq");
        // A partial, lower-case search text narrows the list, and clearing it brings every other
        // doctor back.
        AppDriver.waitUntil("the search", () -> Ui.text(all, "Dev Malhotra") == null);
        assertNotNull(Ui.text(all, "Clara Lindqvist"));
        ((EditText) all.findViewById(R.id.edtSearch)).setText("");
        AppDriver.waitUntil("every other doctor", () -> Ui.text(all, "Dev Malhotra") != null);

        all.findViewById(R.id.specialty).performClick();
        // The fifth specialty in the picker is Dermatology, which leaves only dermatologists.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        AppDriver.waitUntil("dermatologists only", () -> Ui.text(all, "Clara Lindqvist") == null);
        assertEquals("Dermatology", ((TextView) all.findViewById(R.id.specialtyfield)).getText().toString());
        assertNotNull(Ui.text(all, "Dev Malhotra"));

        // A link added in the store shows in the patient's list only after pulling to refresh.
        store.insert("hcp_link", Store.obj("patient_id", id, "hcp_id", "14", "is_primary", false));
        Ui.pull(mine(main).findViewById(R.id.swiperefresh));
        AppDriver.waitUntil("the pulled list", () -> Ui.text(mine(main), "Dev Malhotra") != null);
    }

    @Test
    public void addADoctorFromAllDoctors() {
        MainActivity main = doctors();
        ((ViewPager) main.findViewById(R.id.viewPagerTab)).setCurrentItem(1);
        Ui.idle(1000);
        AppDriver.waitUntil("all doctors", () -> Ui.row(all(main), "Clara Lindqvist") != null);
        // The check box on an other-doctor row asks to add that doctor; yes links doctor 13 as
        // non-primary.
        Ui.row(all(main), "Clara Lindqvist").findViewById(R.id.chkBoxPrimary).performClick();
        Ui.waitForDialog("ARE YOU SURE YOU WANT TO ADD THIS DOCTOR?");
        Ui.tapDialog(R.id.btn_yes);
        AppDriver.waitUntil("the added toast", () -> "The doctor has been added to your list.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertFalse(link("13").get("is_primary").getAsBoolean());

        ((ViewPager) main.findViewById(R.id.viewPagerTab)).setCurrentItem(0);
        Ui.idle(1000);
        AppDriver.waitUntil("the doctor in my list", () -> Ui.text(mine(main), "Clara Lindqvist") != null);
    }

    @Test
    public void removeADoctorWithAReason() {
        MainActivity main = doctors();
        // The delete icon opens the reason screen; the four reasons load from the server, hence
        // the wait on the spinner's count.
        Ui.row(mine(main), "Ben Okafor").findViewById(R.id.imgDelete).performClick();
        Ui.idle(500);
        AppDriver.waitUntil("the reasons", () -> current(main) instanceof RemoveDoctorFragment
                && ((Spinner) main.findViewById(R.id.spReason)).getCount() == 4);
        AppDriver.waitForText(main, "why you wish to remove Ben Okafor");

        // Continuing without a reason is refused with a dialog that is then dismissed.
        main.findViewById(R.id.cont).performClick();
        Ui.waitForDialog("Please select reason to remove doctor.");
        Ui.dialog().dismiss();

        // The removal row records the spinner index as its reason code and the typed description,
        // and the link is deleted.
        describedReasonConfirmed(main, "Too far away", "ARE YOU SURE YOU WANT TO REMOVE THIS DOCTOR?");
        JsonObject removal = store.first("hcp_removal", "patient_id", id);
        assertEquals("3", Store.s(removal, "cancel_reason"));
        assertEquals("Too far away", Store.s(removal, "reason"));
        assertNull(link("12"));
        AppDriver.waitUntil("the list without him", () -> Ui.text(mine(main), "Ben Okafor") == null);
    }

    @Test
    public void removingADoctorNoLongerListedShowsTheServersAnswer() {
        MainActivity main = doctors();
        Ui.row(mine(main), "Ben Okafor").findViewById(R.id.imgDelete).performClick();
        Ui.idle(500);
        AppDriver.waitUntil("the reasons", () -> ((Spinner) main.findViewById(R.id.spReason)).getCount() == 4);
        // The link is deleted behind the screen's back, so the server refuses the removal and the
        // reason screen stays open with its answer.
        store.rows("hcp_link").remove(link("12"));
        ((Spinner) main.findViewById(R.id.spReason)).setSelection(1);
        Ui.idle(100);
        main.findViewById(R.id.cont).performClick();
        Ui.tapDialog(R.id.btn_yes);
        Ui.waitForDialog("This doctor is not in your list.");
        assertTrue(current(main) instanceof RemoveDoctorFragment);
    }

    @Test
    public void makeAnotherDoctorPrimary() {
        MainActivity main = doctors();
        // The check box on a non-primary doctor opens the change-primary screen.
        Ui.row(mine(main), "Ben Okafor").findViewById(R.id.chkBoxPrimary).performClick();
        Ui.idle(500);
        AppDriver.waitUntil("the reasons", () -> current(main) instanceof EditDoctorFragment
                && ((Spinner) main.findViewById(R.id.spReason)).getCount() == 4);
        AppDriver.waitForText(main, "change your primary doctor to Ben Okafor");
        ((Spinner) main.findViewById(R.id.spReason)).setSelection(2);
        Ui.idle(100);
        main.findViewById(R.id.cont).performClick();
        Ui.waitForDialog("ARE YOU SURE?");
        Ui.tapDialog(R.id.btn_yes);
        AppDriver.waitUntil("the doctors again", () -> current(main) instanceof MyDoctorsFragment);
        // The server swaps the flags, and the list then shows the new primary first.
        assertTrue(link("12").get("is_primary").getAsBoolean());
        assertFalse(link("11").get("is_primary").getAsBoolean());
        AppDriver.waitUntil("the new primary first", () -> {
            String shown = AppDriver.screenText(main);
            return shown.contains("Alma Reyes") && shown.indexOf("Ben Okafor") < shown.indexOf("Alma Reyes");
        });
    }

    @Test
    public void changingThePrimaryDoctorSendsTheDescribedReason() {
        MainActivity main = doctors();
        Ui.row(mine(main), "Ben Okafor").findViewById(R.id.chkBoxPrimary).performClick();
        Ui.idle(500);
        AppDriver.waitUntil("the reasons", () -> current(main) instanceof EditDoctorFragment
                && ((Spinner) main.findViewById(R.id.spReason)).getCount() == 4);
        // Changing the primary with the described reason also stores a removal row carrying code 3
        // and the text.
        describedReasonConfirmed(main, "Moving to another state", "ARE YOU SURE?");
        JsonObject removal = store.first("hcp_removal", "patient_id", id);
        assertEquals("3", Store.s(removal, "cancel_reason"));
        assertEquals("Moving to another state", Store.s(removal, "reason"));
    }

    @Test
    public void searchFiltersAddDoctorsOpenedFirstAfterLogin() {
        JsonObject patient = AppDriver.account("Secret12");
        // A fresh process and activity show the login screen, so the data instance starts empty.
        AppDriver.restartProcess();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppDriver.waitUntil("the login screen", () -> main.mFragment instanceof OnboardingIntroFragment);
        View login = main.mFragment.getView();
        ((EditText) login.findViewById(R.id.email)).setText(Store.s(patient, "email"));
        ((EditText) login.findViewById(R.id.password)).setText("Secret12");
        login.findViewById(R.id.login).performClick();
        AppDriver.waitUntil("home", () -> main.mFragment instanceof AppFragment);
        // No doctors are loaded at login, so the add screen must fetch every doctor itself.
        assertEquals(0, dataSingleton.getInstance().allHcps.length());
        // nothing in the app opens this screen (README), so it is shown as a caller would show it
        AddDoctorsFragment add = new AddDoctorsFragment();
        main.replaceFragmentAddBackstack(add);
        // The add screen lists doctors with a Dr. prefix and filters them on the same partial
        // search.
        AppDriver.waitUntil("every doctor", () -> add.getView() != null && Ui.text(add.getView(), "Dr. Dev Malhotra") != null);
        ((EditText) add.getView().findViewById(R.id.edtSearch)).setText("lindq");
        AppDriver.waitUntil("the search", () -> Ui.text(add.getView(), "Dr. Dev Malhotra") == null);
        assertNotNull(Ui.text(add.getView(), "Dr. Clara Lindqvist"));
    }

    @Test
    public void doctorTappedAfterARotationAndBackLeadsToChatNotBooking() {
        ActivityController<MainActivity> app = doctorsApp();
        Ui.row(mine(app.get()), "Ben Okafor").findViewById(R.id.imgDelete).performClick();
        Ui.idle(500);
        AppDriver.waitUntil("the reasons", () -> current(app.get()) instanceof RemoveDoctorFragment);
        // The rotation happens while the reason screen is open; going back must restore the
        // doctors' list in the new activity.
        app.recreate();
        MainActivity main = app.get();
        main.onBackPressed();
        AppDriver.waitUntil("my doctors again", () -> current(main) instanceof MyDoctorsFragment);
        AppDriver.waitForText(main, "Ben Okafor");
        // Tapping the row itself, not its icons, leads to chat rather than booking.
        Ui.row(mine(main), "Ben Okafor").performClick();
        Ui.idle(500);
        // Without a plan, chat leads to the plans
        assertEquals(PaymentPlanFragment.class, current(main).getClass());
    }
}
