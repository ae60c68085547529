/*
 * Drives the side menu of a logged-in MainActivity. menuRow opens the menu from the shown
 * fragment's head_menu button and taps a row. opens also waits for the expected fragment to be
 * resumed. homeWithPushToken waits until the store holds a device row for the patient. Two logout
 * paths share loggedOut, which checks the store and the TinyDB preferences and then starts again
 * logged out. Other tests check a request sent after logout and what a start writes to the device
 * row and preferences.
 */
package com.zalvalor.freestate.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zalvalor.freestate.AppDriver;
import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.fragments.AddFamilyMemberFragment;
import com.zalvalor.freestate.fragments.AppFragment;
import com.zalvalor.freestate.fragments.CallLogFragment;
import com.zalvalor.freestate.fragments.CardAccessFragment;
import com.zalvalor.freestate.fragments.HospitalPatientDashboardFragment;
import com.zalvalor.freestate.fragments.MedicalHistoryDetailsFragment;
import com.zalvalor.freestate.fragments.MyAccountFragment;
import com.zalvalor.freestate.fragments.MyChatsFragment;
import com.zalvalor.freestate.fragments.MyDoctorsFragment;
import com.zalvalor.freestate.fragments.OnboardingIntroFragment;
import com.zalvalor.freestate.fragments.PatientVitalsFragment;
import com.zalvalor.freestate.fragments.PaymentInfoFragment;
import com.zalvalor.freestate.fragments.ReportIssueListFragment;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.TinyDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import apiserver.Store;

/**
 * The side menu on each of its screens, logging out from the menu and from the account screen, and
 * the push token and update check of every start.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /* Opens the menu on the shown screen and taps the row */
    static void menuRow(MainActivity main, int row) {
        // The menu button is looked up in the shown fragment's view, so that fragment must have a
        // created view; the row is looked up on the activity itself.
        Screens.tap(main.mFragment.getView().findViewById(R.id.head_menu));
        // idleFor advances the main looper clock, so delayed steps of opening the menu and
        // swapping the screen run before the next tap or check.
        Screens.later(500);
        Screens.tap(main.findViewById(row));
        Screens.later(600);
    }

    static void opens(MainActivity main, int row, Class<? extends Fragment> screen) {
        menuRow(main, row);
        // Requiring isResumed as well as the class lets the next menuRow call find a fragment
        // whose view is in place, not one still in its transaction.
        AppDriver.waitUntil(screen.getSimpleName(), () -> screen.isInstance(main.mFragment) && main.mFragment.isResumed());
    }

    static MainActivity homeWithPushToken(Store store, JsonObject patient) {
        MainActivity main = AppDriver.home(patient);
        // The logout tests later require this patient's device row to disappear, so it must exist
        // first; the row is matched on the patient's id.
        AppDriver.waitUntil("the push token", () -> store.first("device", "patient_id", Store.s(patient, "id")) != null);
        return main;
    }

    @Test
    public void everyRowOpensItsScreen() {
        JsonObject patient = AppDriver.account("Secret12");
        AppDriver.store().givePlan(Store.s(patient, "id"), "family");
        MainActivity main = AppDriver.home(patient);
        assertEquals("Version 1.59", ((TextView) main.findViewById(R.id.tvAppVersion)).getText().toString());

        opens(main, R.id.chats, MyChatsFragment.class);
        opens(main, R.id.doctors, MyDoctorsFragment.class);
        opens(main, R.id.myvitals, PatientVitalsFragment.class);
        opens(main, R.id.medicalHistory, MedicalHistoryDetailsFragment.class);
        opens(main, R.id.callLog, CallLogFragment.class);
        opens(main, R.id.account, MyAccountFragment.class);
        opens(main, R.id.payment, PaymentInfoFragment.class);
        opens(main, R.id.familyMember, AddFamilyMemberFragment.class);
        opens(main, R.id.cardAccess, CardAccessFragment.class);
        opens(main, R.id.reportIssue, ReportIssueListFragment.class);
        // AppFragment is reached from both the appointments and the dashboard rows; visiting the
        // account screen in between makes the dashboard row leave a different screen.
        opens(main, R.id.appointments, AppFragment.class);
        opens(main, R.id.account, MyAccountFragment.class);
        opens(main, R.id.dashboard, AppFragment.class);

        // The home fragment is kept so that tapping dashboard while home is already shown can be
        // checked to keep the very same instance, by reference.
        Fragment home = main.mFragment;
        menuRow(main, R.id.dashboard);
        assertTrue(home == main.mFragment);
        menuRow(main, R.id.tvPrivacyPolicy);
        // The privacy policy row starts an ACTION_VIEW intent instead of a fragment; only the
        // URL's path ending is checked.
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().endsWith("/privacy-policy"));
    }

    @Test
    public void hospitalPatientMenuKeepsOnlyTheDashboardRow() {
        JsonObject patient = AppDriver.account("Secret12");
        AppDriver.store().makeHospitalPatient(Store.s(patient, "id"));
        // The session is stored and the activity built by hand, so the wait below can expect the
        // hospital dashboard as the first screen.
        AppDriver.storeSession(patient);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppDriver.waitUntil("the hospital dashboard", () -> main.mFragment instanceof HospitalPatientDashboardFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.dashboard).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.appointments).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.account).getVisibility());
        // Unlike the regular dashboard, tapping dashboard here must replace the fragment with a
        // new HospitalPatientDashboardFragment instance.
        Fragment first = main.mFragment;
        opens(main, R.id.dashboard, HospitalPatientDashboardFragment.class);
        assertTrue(first != main.mFragment);
    }

    @Test
    public void logOutFromTheMenuWipesTheSession() {
        JsonObject patient = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        MainActivity main = homeWithPushToken(store, patient);
        menuRow(main, R.id.tvLogout);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("ARE YOU SURE YOU WANT TO LOG OUT?", ((TextView) prompt.findViewById(R.id.txt_dia)).getText().toString());
        Screens.tap(prompt.findViewById(R.id.btn_yes));
        loggedOut(main, store, patient);
    }

    @Test
    public void logOutFromTheAccountScreenWipesTheSession() {
        JsonObject patient = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        MainActivity main = homeWithPushToken(store, patient);
        opens(main, R.id.account, MyAccountFragment.class);
        // On the account screen, logout sits in a popup opened from the screen's own account view,
        // fetched as the application's latest popup window.
        Screens.tap(main.mFragment.getView().findViewById(R.id.account));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        Screens.tap(popup.getContentView().findViewById(R.id.lytLogout));
        Screens.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes));
        loggedOut(main, store, patient);
    }

    @Test
    public void logOutWithoutAPushTokenWipesTheSession() {
        JsonObject patient = AppDriver.account("Secret12");
        MainActivity main = homeWithPushToken(AppDriver.store(), patient);
        TinyDB prefs = new TinyDB(RuntimeEnvironment.getApplication());
        // An empty firebasetoken sends logout down the path without a token; only the screen and
        // the preferences are checked, not the store.
        prefs.putString("firebasetoken", "");
        menuRow(main, R.id.tvLogout);
        Screens.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes));
        AppDriver.waitUntil("the login screen", () -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof OnboardingIntroFragment);
        assertEquals("", prefs.getString("token"));
        assertFalse(prefs.getBoolean("logged_in"));
    }

    @Test
    public void requestsAfterLogOutNoLongerCarryTheSession() {
        JsonObject patient = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        MainActivity main = homeWithPushToken(store, patient);
        menuRow(main, R.id.tvLogout);
        Screens.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes));
        TinyDB prefs = new TinyDB(RuntimeEnvironment.getApplication());
        // Waiting for the token to be wiped first makes sure the request below goes out after
        // logout.
        AppDriver.waitUntil("the session wiped", () -> prefs.getString("token").isEmpty());
        // A distinct registration token lets this device row be told apart from the one registered
        // at start.
        ARHTTPClient.post("push/register-device", new RequestParams("registration_token", "after-logout"), new JsonHttpResponseHandler());
        AppDriver.waitUntil("the device registered", () -> store.first("device", "registration_token", "after-logout") != null);
        // The empty patient_id shows the request reached the store without the patient's session.
        assertEquals("", Store.s(store.first("device", "registration_token", "after-logout"), "patient_id"));
    }

    static void loggedOut(MainActivity main, Store store, JsonObject patient) {
        AppDriver.waitUntil("the login screen", () -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof OnboardingIntroFragment);
        // The patient's device row must be removed from the store, meaning logout unregistered the
        // push token.
        AppDriver.waitUntil("the push token removed", () -> store.first("device", "patient_id", Store.s(patient, "id")) == null);
        TinyDB prefs = new TinyDB(RuntimeEnvironment.getApplication());
        AppDriver.waitUntil("the session wiped", () -> prefs.getString("token").isEmpty());
        assertFalse(prefs.getBoolean("logged_in"));
        assertTrue(prefs.getString("patient").isEmpty());
        // A fresh start after logout must come up on the login screen, not home.
        Screens.loggedOut();
    }

    @Test
    public void everyStartRegistersThePushTokenAndChecksForUpdates() {
        // A logged-out start must show no dialog at all.
        Screens.loggedOut();
        assertNull(ShadowDialog.getLatestDialog());

        JsonObject patient = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        homeWithPushToken(store, patient);
        TinyDB prefs = new TinyDB(RuntimeEnvironment.getApplication());
        JsonObject device = store.first("device", "patient_id", Store.s(patient, "id"));
        assertEquals(prefs.getString("firebasetoken"), Store.s(device, "registration_token"));
        assertEquals("android", Store.s(device, "device"));
        // notification_enabled travels as the string "0" or "1" and must match the stored
        // preference exactly.
        assertTrue(Store.s(device, "notification_enabled").matches("[01]"));
        assertEquals(prefs.getString("notification_enabled"), Store.s(device, "notification_enabled"));
        // The synced flag must be set once the token has reached the store.
        assertTrue(prefs.getBoolean("firebasetokensynced"));
    }
}
