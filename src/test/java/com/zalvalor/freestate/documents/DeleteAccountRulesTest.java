/*
 * Robolectric tests for the checks around account deletion, driving MainActivity's fragments with
 * the Screens helpers and DeleteAccountTest's helpers against the local store. agreeAndConfirm
 * opens the policy from the home screen. It waits for the owed amount only when asked, ticks the
 * agreement, submits and confirms, and the test then waits for either the payment screen or the
 * code screen. Two tests set deleted_at on the stored session to reach the deletion screen
 * directly. At 11 days past, only the support contacts show. At 2 days past, the screen shows 8
 * days left, and it survives logout and a new login.
 */
package com.zalvalor.freestate.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.zalvalor.freestate.AppDriver;
import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.fragments.DeleteAccountCheckPaymentFragment;
import com.zalvalor.freestate.fragments.DeleteAccountInformationFragment;
import com.zalvalor.freestate.fragments.DeleteAccountOTPFragment;
import com.zalvalor.freestate.fragments.DeleteAccountPolicyFragment;
import com.zalvalor.freestate.fragments.OnboardingIntroFragment;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.retrofit.RetrofitClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import apiserver.Store;

/**
 * The rules the deletion rests on: nothing owed goes straight to the code, which must be long
 * enough; a charge made while the policy shows is paid first; a refused payment returns to the
 * policy; past the ten days only support can restore; log out from the deletion screen, and logging
 * in again shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class DeleteAccountRulesTest {

    @Test
    public void nothingOwedGoesStraightToTheCodeWhichMustBeLongEnough() {
        JsonObject patient = AppDriver.account("Secret12");
        MainActivity main = AppDriver.home(patient);
        // Nothing is owed, so the confirmation goes straight to the code screen and the payment
        // screen never appears.
        agreeAndConfirm(main, false);
        DeleteAccountOTPFragment otp = Screens.waitForFragment(main, DeleteAccountOTPFragment.class);
        assertNull(Screens.fragment(main.getSupportFragmentManager(), DeleteAccountCheckPaymentFragment.class));

        otp.getView().findViewById(R.id.btnVerify).performClick();
        // Verifying with an empty field gives this toast.
        assertEquals("Please enter the code.", ShadowToast.getTextOfLatestToast());
        ((EditText) otp.getView().findViewById(R.id.edtOtp)).setText("12");
        otp.getView().findViewById(R.id.btnVerify).performClick();
        // A two-digit code is refused as invalid.
        assertEquals("Please enter a valid code.", ShadowToast.getTextOfLatestToast());
        AppDriver.waitUntil("the answers", () -> true);
        // Neither refused code deleted the account; deleted_at stays empty.
        assertTrue(Store.s(AppDriver.store().patient(Store.s(patient, "id")), "deleted_at").isEmpty());
    }

    @Test
    public void aChargeMadeWhileThePolicyShowsIsPaidFirst() {
        JsonObject patient = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        MainActivity main = AppDriver.home(patient);
        DeleteAccountPolicyFragment policy = DeleteAccountTest.openPolicy(main);
        // The Retrofit client's OkHttp dispatcher. No running calls means the policy has finished
        // loading while nothing was owed.
        Dispatcher calls = ((OkHttpClient) RetrofitClient.getRetrofitInstance().callFactory()).dispatcher();
        AppDriver.waitUntil("nothing owed yet", () -> calls.runningCallsCount() == 0);
        JsonObject call = store.startCall("11", Store.s(patient, "id"));
        // The charge of 30 is made after the policy loaded its amount.
        store.endCall(Store.s(call, "id"), 30);
        ((CheckBox) policy.getView().findViewById(R.id.chkBoxAgree)).setChecked(true);
        policy.getView().findViewById(R.id.btnSubmit).performClick();
        Screens.confirm();
        // The confirmation still leads to the payment screen, showing the new $30, so the amount
        // owed is read again after the policy loaded it.
        DeleteAccountCheckPaymentFragment payment = Screens.waitForFragment(main, DeleteAccountCheckPaymentFragment.class);
        Screens.waitForText(payment, "$30");
        assertNull(Screens.fragment(main.getSupportFragmentManager(), DeleteAccountOTPFragment.class));
    }

    @Test
    public void aRefusedPaymentReturnsToThePolicy() {
        JsonObject patient = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        // The call charged 40 exists before the home screen opens, so the policy loads it.
        JsonObject call = store.startCall("11", Store.s(patient, "id"));
        store.endCall(Store.s(call, "id"), 40);
        MainActivity main = AppDriver.home(patient);
        // owed is true, so the helper waits until the policy holds an amount above zero before
        // confirming.
        agreeAndConfirm(main, true);
        DeleteAccountCheckPaymentFragment payment = Screens.waitForFragment(main, DeleteAccountCheckPaymentFragment.class);
        Screens.waitForText(payment, "$40");
        payment.getView().findViewById(R.id.btnNext).performClick();
        // This payment attempt ends in the refusal toast, and the flow returns to the policy.
        AppDriver.waitUntil("the refusal", () -> "Unable to proceed. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        Screens.waitForFragment(main, DeleteAccountPolicyFragment.class);
        // The store keeps the call's paid flag on this same object, and it stays false.
        assertFalse(call.get("paid").getAsBoolean());
        assertNull(Screens.fragment(main.getSupportFragmentManager(), DeleteAccountOTPFragment.class));
    }

    @Test
    public void pastTenDaysOnlySupportCanRestore() {
        JsonObject patient = AppDriver.account("Secret12");
        // deleted_at is in seconds; 11 days back is past the ten days.
        patient.addProperty("deleted_at", String.valueOf(Store.now() - 11 * 86400));
        // The session is saved before the activity is built, so MainActivity starts as this
        // patient without a login.
        AppDriver.storeSession(patient);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DeleteAccountInformationFragment info = Screens.waitForFragment(main, DeleteAccountInformationFragment.class);
        AppDriver.waitUntil("the support's contacts", () -> info.getView().findViewById(R.id.lytAdminDetails).getVisibility() == View.VISIBLE);
        // Past the ten days the support contacts show and the Next button is gone.
        assertEquals(View.GONE, info.getView().findViewById(R.id.btnNext).getVisibility());
    }

    @Test
    public void logOutFromTheDeletionScreenAndLogInAgainShowsIt() {
        JsonObject patient = AppDriver.account("Secret12");
        // Two days back leaves 8 of the 10 days.
        patient.addProperty("deleted_at", String.valueOf(Store.now() - 2 * 86400));
        AppDriver.storeSession(patient);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DeleteAccountInformationFragment info = Screens.waitForFragment(main, DeleteAccountInformationFragment.class);
        Screens.waitForText(info, "8 days remaining");
        info.getView().findViewById(R.id.tvLogout).performClick();
        AppDriver.waitUntil("the app closed", main::isFinishing);
        // Logging out finishes the activity and clears the saved token to "".
        assertEquals("", new TinyDB(RuntimeEnvironment.getApplication()).getString("token"));

        AppDriver.restartProcess();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // After the restart no session remains, so the login screen shows; logging in leads back
        // to the deletion screen.
        AppDriver.waitUntil("the login screen", () -> again.mFragment instanceof OnboardingIntroFragment && again.mFragment.getView() != null);
        ((EditText) again.findViewById(R.id.email)).setText(Store.s(patient, "email"));
        ((EditText) again.findViewById(R.id.password)).setText("Secret12");
        again.findViewById(R.id.login).performClick();
        Screens.waitForText(Screens.waitForFragment(again, DeleteAccountInformationFragment.class), "8 days remaining");
    }

    private static void agreeAndConfirm(MainActivity main, boolean owed) {
        DeleteAccountPolicyFragment policy = DeleteAccountTest.openPolicy(main);
        Screens.waitForIndicator();
        if (owed) {
            // Only when something is owed; with nothing owed totalAmount stays at zero and this
            // wait would not end.
            DeleteAccountTest.waitForAmountOwed(policy);
        }
        ((CheckBox) policy.getView().findViewById(R.id.chkBoxAgree)).setChecked(true);
        policy.getView().findViewById(R.id.btnSubmit).performClick();
        Screens.confirm();
    }
}
