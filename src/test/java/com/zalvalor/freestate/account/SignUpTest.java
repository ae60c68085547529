/*
 * Robolectric tests that drive MainActivity through sign-up, then read back the records the
 * apiserver Store holds. The shared firstStep fills the first form and taps start without waiting,
 * so each test decides whether the about-you screen or an error dialog should follow. The main
 * test checks the stored account, its dependent, the saved session token, the terms page and home.
 * The rest cover refusals on each screen, a term with no parts, and the terms page after the
 * activity is recreated.
 */
package com.zalvalor.freestate.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalvalor.freestate.AppDriver;
import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.fragments.AppFragment;
import com.zalvalor.freestate.fragments.DocusignIntroFragment;
import com.zalvalor.freestate.fragments.OnboardingIntroFragment;
import com.zalvalor.freestate.fragments.SignUpAboutYouFragment;
import com.zalvalor.freestate.fragments.SignupFragment;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.singleton.dataSingleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import apiserver.Store;

/**
 * Signing up: the first step with the email check, about you with its pickers, zip lookup,
 * guardian and duplicate check, then the terms and home.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    /**
     * Starts from the logged-out screen and waits only for the sign-up form. After tapping start
     * it returns at once, so each caller waits for the next screen or a dialog itself, as
     * takenEmailIsRefused does with the email-taken dialog.
     */
    static MainActivity firstStep(String email) {
        MainActivity main = Screens.loggedOut();
        Screens.tap(main, R.id.signup);
        AppDriver.waitUntil("sign up", () -> main.mFragment instanceof SignupFragment);
        Screens.type(main, R.id.fname, "Grace");
        Screens.type(main, R.id.lname, "Hopper");
        Screens.type(main, R.id.email, email);
        Screens.type(main, R.id.password, "Cobol1959");
        Screens.tap(main, R.id.start);
        return main;
    }

    @Test
    public void signUpCreatesTheAccountAndOpensHomeAfterTheTerms() {
        Store store = AppDriver.store();
        // nanoTime keeps the address unused in the Store across tests, since an address an account
        // already has is refused, as takenEmailIsRefused shows.
        String email = "grace." + System.nanoTime() + "@example.com";
        MainActivity main = firstStep(email);
        AppDriver.waitUntil("about you", () -> main.mFragment instanceof SignUpAboutYouFragment);

        Screens.type(main, R.id.phone, "5555550123");
        // The ten typed digits come back grouped: area code in parentheses, then three digits, a
        // dash and four digits. The same formatted text is what the Store holds as the phone.
        assertEquals("(555) 555-0123", ((TextView) Screens.view(main, R.id.phone)).getText().toString());
        Screens.type(main, R.id.address1, "1 Navy Way");
        Screens.type(main, R.id.zip, "60601");
        // The city is set by the zip lookup rather than by typing, so the test waits on it. The
        // state field shows the full state name, while the stored record keeps the two-letter code
        // asserted below.
        AppDriver.waitUntil("the city from the zip", () -> ((TextView) Screens.view(main, R.id.city)).getText().toString().equals("Chicago"));
        assertEquals("Illinois", ((TextView) Screens.view(main, R.id.state)).getText().toString());
        // Continuing now, with birth date, gender and country still unset, must give the
        // fill-all-fields dialog and not leave the screen.
        Screens.tap(main, R.id.cont);
        Screens.waitForDialog("Please fill out all fields");

        Screens.tap(main, R.id.dob);
        Screens.pickDate(1980, 12, 9);
        Screens.tap(main, R.id.gender);
        // Index 1 of the gender choices is the one stored as Female, as asserted below; index 0 of
        // the countries is taken for country.
        Screens.choose(1);
        Screens.tap(main, R.id.country);
        Screens.choose(0);
        // Confirming the guardian question shows the patient section. The names typed next end up
        // as a second patient record whose parent_id is the new account's id, which the dependent
        // assertion below reads.
        Screens.tap(main, R.id.guardiancheck);
        Screens.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, Screens.view(main, R.id.patient).getVisibility());
        Screens.type(main, R.id.fname, "Kid");
        Screens.type(main, R.id.lname, "Hopper");
        Screens.tap(main, R.id.cont);

        AppDriver.waitUntil("the terms", () -> main.mFragment instanceof DocusignIntroFragment);
        // The account is already in the Store once the terms screen appears, before the terms are
        // accepted; it is found by its unique email.
        JsonObject patient = store.patientByEmail(email);
        // The stored name joins the first and last names from the first step with a space.
        assertEquals("Grace Hopper", Store.s(patient, "name"));
        // The stored birth date keeps the picked year, month and day, with the day zero-padded.
        assertEquals("1980-12-09", Store.s(patient, "date_of_birth"));
        assertEquals("Female", Store.s(patient, "sex"));
        assertEquals("IL", Store.s(patient, "state"));
        assertEquals("(555) 555-0123", Store.s(patient, "phone"));
        assertEquals("Kid Hopper", Store.s(store.first("patient", "parent_id", Store.s(patient, "id")), "name"));
        // The token saved in the app's TinyDB preferences must map, in the Store's token table, to
        // the new patient's id, so the app is signed in as that account.
        TinyDB prefs = new TinyDB(RuntimeEnvironment.getApplication());
        assertEquals(Store.s(patient, "id"), store.tokens.get(prefs.getString("token")));

        // The terms arrive through loadDataWithBaseURL, so the shadow's last such call is polled
        // until its data holds the seeded terms text.
        WebView terms = (WebView) Screens.view(main, R.id.webview);
        AppDriver.waitUntil("the terms' first page", () -> shadowOf(terms).getLastLoadDataWithBaseURL() != null
                && shadowOf(terms).getLastLoadDataWithBaseURL().data.contains("These are the terms of use"));
        Screens.tap(main, R.id.start);
        Screens.later(600);
        AppDriver.waitUntil("home", () -> main.mFragment instanceof AppFragment);
        // The register-success dialog is told apart from other dialogs by its btnSkip view.
        AppDriver.waitUntil("the register-success dialog", () -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.btnSkip) != null);
        // Accepting the terms moves the account's onboarding step to 3, past the terms step that
        // other tests set as 2.
        AppDriver.waitUntil("the onboarding step", () -> Store.s(patient, "onboarding_step").equals("3"));
    }

    @Test
    public void aTermWithNoPartsLeavesTheTermsPageEmpty() {
        Store store = AppDriver.store();
        JsonObject patient = AppDriver.account("Secret12");
        // Onboarding step 2 with a stored session makes the app open on the terms screen at
        // launch, with no sign-up.
        patient.addProperty("onboarding_step", "2");
        // The seed is shared, so the first term's parts are emptied here and put back in the
        // finally block even when an assertion fails.
        JsonObject term = store.seed.getAsJsonArray("terms").get(0).getAsJsonObject();
        JsonElement parts = term.get("parts");
        term.add("parts", new JsonArray());
        try {
            AppDriver.storeSession(patient);
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Waiting for termsId 1 shows the term was read before the null check. Without this
            // wait, the check could pass only because nothing had loaded yet.
            AppDriver.waitUntil("the terms read", () -> main.mFragment instanceof DocusignIntroFragment
                    && "1".equals(dataSingleton.getInstance().termsId));
            assertNull(shadowOf((WebView) Screens.view(main, R.id.webview)).getLastLoadDataWithBaseURL());
        } finally {
            term.add("parts", parts);
        }
    }

    @Test
    public void takenEmailIsRefused() {
        JsonObject patient = AppDriver.account("Secret12");
        // An existing account's email makes the first step end in the email-taken dialog, with the
        // sign-up form still current.
        MainActivity main = firstStep(Store.s(patient, "email"));
        Screens.waitForDialog("Email is already taken");
        assertTrue(main.mFragment instanceof SignupFragment);
    }

    @Test
    public void firstStepChecksTheFormOnScreen() {
        MainActivity main = Screens.loggedOut();
        Screens.tap(main, R.id.signup);
        Screens.type(main, R.id.fname, "Grace");
        // Only the first name is filled, so the last-name message is the one expected. The email
        // check is reached only once a last name is given.
        Screens.tap(main, R.id.start);
        Screens.waitForDialog("Please enter last name.");
        Screens.type(main, R.id.lname, "Hopper");
        // This address has no dot after the at sign and is refused on screen as invalid.
        Screens.type(main, R.id.email, "grace@example");
        Screens.tap(main, R.id.start);
        Screens.waitForDialog("Please enter a valid email address.");
    }

    @Test
    public void birthDateUnderEighteenIsRefused() {
        MainActivity main = firstStep("young." + System.nanoTime() + "@example.com");
        AppDriver.waitUntil("about you", () -> main.mFragment instanceof SignUpAboutYouFragment);
        Screens.tap(main, R.id.dob);
        // The first of January, ten years before the current year, is under eighteen whatever
        // today's date is. The refusal comes right after the date is picked, with no tap on
        // continue.
        Screens.pickDate(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 10, 1, 1);
        Screens.waitForDialog("minimum 18 years old");
    }

    @Test
    public void duplicatePersonIsSentBackToLogin() {
        Store store = AppDriver.store();
        JsonObject existing = AppDriver.account("Secret12");
        // The existing account gets the same names and birth date that firstStep and the picker
        // below give, so the about-you step meets a person who already has an account.
        existing.addProperty("first_name", "Grace");
        existing.addProperty("last_name", "Hopper");
        existing.addProperty("date_of_birth", "1980-12-09");
        MainActivity main = firstStep("again." + System.nanoTime() + "@example.com");
        AppDriver.waitUntil("about you", () -> main.mFragment instanceof SignUpAboutYouFragment);
        Screens.tap(main, R.id.dob);
        Screens.pickDate(1980, 12, 9);
        Screens.waitForDialog("An account already exists for this person.");
        // The duplicate is reported once the birth date is picked. The login screen is checked
        // through the fragment manager's container fragment.
        AppDriver.waitUntil("the login screen", () -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof OnboardingIntroFragment);
    }

    @Test
    public void termsShowAgainAfterARotation() {
        JsonObject patient = AppDriver.account("Secret12");
        patient.addProperty("onboarding_step", "2");
        AppDriver.storeSession(patient);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        AppDriver.waitUntil("the terms", () -> app.get().mFragment instanceof DocusignIntroFragment);
        // recreate gives a new activity instance, so main is taken from the controller afterwards.
        // The terms must load again into the WebView found from that new instance.
        app.recreate();
        MainActivity main = app.get();
        AppDriver.waitUntil("the terms again", () -> main.mFragment instanceof DocusignIntroFragment);
        WebView terms = (WebView) Screens.view(main, R.id.webview);
        AppDriver.waitUntil("the terms' first page", () -> shadowOf(terms).getLastLoadDataWithBaseURL() != null
                && shadowOf(terms).getLastLoadDataWithBaseURL().data.contains("These are the terms of use"));
    }
}
