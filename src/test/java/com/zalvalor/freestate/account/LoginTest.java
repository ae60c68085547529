package com.zalvalor.freestate.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.zalvalor.freestate.AppDriver;
import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.fragments.AppFragment;
import com.zalvalor.freestate.fragments.DeleteAccountInformationFragment;
import com.zalvalor.freestate.fragments.ForgotPasswordConfirmFragment;
import com.zalvalor.freestate.fragments.ForgotPasswordFragment;
import com.zalvalor.freestate.fragments.LearnMoreFragment;
import com.zalvalor.freestate.fragments.OnboardingIntroFragment;
import com.zalvalor.freestate.fragments.UserListAccountFragment;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.singleton.dataSingleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import apiserver.Store;

/**
 * Logging in from the first screen, the account picker, the deleted account, forgot password and
 * learn more.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    static MainActivity logIn(JsonObject patient, String password) {
        MainActivity main = Screens.loggedOut();
        Screens.type(main, R.id.email, Store.s(patient, "email"));
        Screens.type(main, R.id.password, password);
        Screens.tap(main, R.id.login);
        return main;
    }

    @Test
    public void logInStoresTheSessionAndOpensHome() {
        JsonObject patient = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        MainActivity main = Screens.loggedOut();
        // With both fields empty, the email check is the first to fail.
        Screens.tap(main, R.id.login);
        Screens.waitForDialog("Please enter a valid email address.");

        Screens.type(main, R.id.email, Store.s(patient, "email"));
        Screens.type(main, R.id.password, "Secret12");
        Screens.tap(main, R.id.login);
        AppDriver.waitUntil("home", () -> main.mFragment instanceof AppFragment);
        AppDriver.waitForText(main, Store.s(patient, "name"));

        TinyDB prefs = new TinyDB(RuntimeEnvironment.getApplication());
        assertTrue(prefs.getBoolean("logged_in"));
        assertEquals(Store.s(patient, "id"), store.tokens.get(prefs.getString("token")));
        assertTrue(prefs.getString("patient").contains(Store.s(patient, "email")));
        // Logging in also loads the constants, connects the realtime client and registers a
        // device. The device record must carry the push token and notification setting saved in
        // preferences.
        AppDriver.waitUntil("the constants", () -> dataSingleton.getInstance().timezones.length() > 0);
        AppDriver.waitUntil("the realtime client", () -> dataSingleton.getInstance().isAblyConnected);
        AppDriver.waitUntil("the push token", () -> store.first("device", "patient_id", Store.s(patient, "id")) != null);
        JsonObject device = store.first("device", "patient_id", Store.s(patient, "id"));
        assertEquals(prefs.getString("firebasetoken"), Store.s(device, "registration_token"));
        assertEquals(prefs.getString("notification_enabled"), Store.s(device, "notification_enabled"));
    }

    @Test
    public void wrongPasswordShowsTheServersError() {
        JsonObject patient = AppDriver.account("Secret12");
        MainActivity main = logIn(patient, "Wrong123");
        Screens.waitForDialog("Username or password is incorrect.");
        assertTrue(main.mFragment instanceof OnboardingIntroFragment);
        assertFalse(new TinyDB(RuntimeEnvironment.getApplication()).getBoolean("logged_in"));
    }

    @Test
    public void passwordWithoutDigitsIsRefusedOnScreen() {
        JsonObject patient = AppDriver.account("Secret12");
        // Secretpw has eight letters and no digit, so the screen refuses it before any request.
        logIn(patient, "Secretpw");
        Screens.waitForDialog("minimum of 8 characters containing letters and numbers");
    }

    @Test
    public void accountWithKidsOpensHomeForTheChosenOne() {
        JsonObject patient = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        // With a kid on the account, login opens the account picker instead of home, and the owner
        // is listed with "(Owner)".
        JsonObject kid = store.addKid(Store.s(patient, "id"), "Tim", "Tester", "2015-05-05");
        MainActivity main = logIn(patient, "Secret12");
        AppDriver.waitUntil("the account picker", () -> main.mFragment instanceof UserListAccountFragment);
        AppDriver.waitForText(main, Store.s(patient, "name") + "(Owner)");
        Screens.tap(Screens.text(main.mFragment.getView(), "Tim Tester"));
        AppDriver.waitUntil("home", () -> main.mFragment instanceof AppFragment);
        assertEquals(Store.s(kid, "id"), dataSingleton.getInstance().currentPatient.getId());

        TinyDB prefs = new TinyDB(RuntimeEnvironment.getApplication());
        assertEquals(Store.s(kid, "id"), store.tokens.get(prefs.getString("token")));
        AppDriver.restartProcess();
        assertEquals(Store.s(kid, "id"), dataSingleton.getInstance().currentPatient.getId());
    }

    @Test
    public void accountBeingDeletedOpensTheDeletionInformation() {
        JsonObject patient = AppDriver.account("Secret12");
        // A patient with deleted_at set must be sent to the deletion information after login
        // instead of home.
        patient.addProperty("deleted_at", String.valueOf(Store.now()));
        MainActivity main = logIn(patient, "Secret12");
        AppDriver.waitUntil("the deletion information", () -> main.mFragment instanceof DeleteAccountInformationFragment);
    }

    @Test
    public void forgotPasswordSendsTheResetAndReturnsToLogin() {
        JsonObject patient = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        MainActivity main = Screens.loggedOut();
        Screens.tap(main, R.id.forgot);
        AppDriver.waitUntil("forgot password", () -> main.mFragment instanceof ForgotPasswordFragment);
        Screens.type(main, R.id.email, "nobody@example.com");
        Screens.tap(main, R.id.submit);
        Screens.waitForDialog("No user found with this username");

        Screens.type(main, R.id.email, Store.s(patient, "email"));
        Screens.tap(main, R.id.submit);
        AppDriver.waitUntil("the confirmation", () -> main.mFragment instanceof ForgotPasswordConfirmFragment);
        // Exactly one reset record must exist for the patient, so the first, failed attempt
        // created none.
        assertEquals(1, store.where("password_reset", "patient_id", Store.s(patient, "id")).size());
        Screens.tap(main, R.id.back);
        AppDriver.waitUntil("the login screen", () -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof OnboardingIntroFragment);
    }

    @Test
    public void learnMoreShowsThePageFromTheServer() {
        Store store = AppDriver.store();
        MainActivity main = Screens.loggedOut();
        Screens.tap(main, R.id.btnLearnMore);
        AppDriver.waitUntil("learn more", () -> main.mFragment instanceof LearnMoreFragment);
        WebView page = (WebView) Screens.view(main, R.id.webDesc);
        String expected = Store.s(store.seed.getAsJsonObject("learn_more"), "login");
        AppDriver.waitUntil("the page", () -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        assertEquals(expected, shadowOf(page).getLastLoadDataWithBaseURL().data);
        Screens.tap(main, R.id.head_back);
        AppDriver.waitUntil("the login screen", () -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof OnboardingIntroFragment);
    }

    @Test
    public void learnMoreOpenAtARotationAsksAgainForTheLoginPage() {
        // Starts with a fresh process and no session, so the activity opens on the login screen.
        AppDriver.restartProcess();
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        AppDriver.waitUntil("the login screen", () -> app.get().mFragment instanceof OnboardingIntroFragment);
        Screens.tap(app.get(), R.id.btnLearnMore);
        AppDriver.waitUntil("learn more", () -> app.get().mFragment instanceof LearnMoreFragment);
        WebView page = (WebView) Screens.view(app.get(), R.id.webDesc);
        AppDriver.waitUntil("the page", () -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        // Logs are cleared so that only requests made after the re-creation are examined.
        ShadowLog.clear();
        app.recreate();
        // The restored screen asks for its page before the login screen replaces it
        AppDriver.waitUntil("the restored screen's request", () -> ShadowLog.getLogsForTag("====getAbsoluteUrl===").stream()
                .anyMatch(request -> request.msg.contains("authentication/learn-more")));
        String request = ShadowLog.getLogsForTag("====getAbsoluteUrl===").stream()
                .filter(r -> r.msg.contains("authentication/learn-more")).findFirst().get().msg;
        // The restored learn-more screen must ask for the login page again, carrying
        // identifier=login in its query.
        assertTrue(request, request.endsWith("authentication/learn-more?identifier=login"));
    }
}
