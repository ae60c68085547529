/*
 * Launches the main activity under Robolectric in two states. With no session it expects the
 * onboarding intro with visible login and email fields, then prints the screen text. With a
 * patient who has an appointment a day ahead it expects the patient's and the doctor's names on
 * screen.
 */
package com.zalvalor.freestate;

import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.fragments.OnboardingIntroFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import apiserver.Store;

/**
 * The app's start: the launcher activity under Global, logged out and with a stored session. The
 * first test is the README's start command and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshInstallOpensTheLoginScreen() {
        AppDriver.restartProcess();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppDriver.waitUntil("the login screen", () -> main.mFragment instanceof OnboardingIntroFragment);
        assertTrue(main.findViewById(R.id.login).isShown());
        assertTrue(main.findViewById(R.id.email).isShown());
        System.out.println("The screen shows:\n" + AppDriver.screenText(main));
    }

    @Test
    public void storedSessionOpensHomeWithThePatientsAppointments() {
        JsonObject patient = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        // Store.now() + 86400 puts the appointment one day of seconds after the store's current
        // time.
        store.staffAppointment("11", Store.s(patient, "id"), Store.now() + 86400, "virtual", "Follow-up");
        MainActivity main = AppDriver.home(patient);
        AppDriver.waitForText(main, Store.s(patient, "name"));
        // The expected name is read from the store's record for doctor "11", the id the
        // appointment was staffed with, so the check follows whatever name the store holds.
        AppDriver.waitForText(main, Store.s(store.doctor("11"), "name"));
    }
}
