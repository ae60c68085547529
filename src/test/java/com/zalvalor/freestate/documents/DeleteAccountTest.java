/*
 * Robolectric tests for the whole deletion and restore of an account, plus two helpers that
 * DeleteAccountRulesTest also uses. openPolicy goes from the home screen to the account screen and
 * taps delete. waitForAmountOwed reads the policy fragment's private totalAmount by reflection
 * until it is above zero, which the confirmation needs before it can route to payment. The single
 * test walks from the policy through payment and the SMS code to the deletion screen and the
 * download. Then, across simulated restarts, it shows the screen again, restores the account and
 * ends on the home screen.
 */
package com.zalvalor.freestate.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.zalvalor.freestate.AppDriver;
import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.fragments.AppFragment;
import com.zalvalor.freestate.fragments.DeleteAccountCheckPaymentFragment;
import com.zalvalor.freestate.fragments.DeleteAccountInformationFragment;
import com.zalvalor.freestate.fragments.DeleteAccountOTPFragment;
import com.zalvalor.freestate.fragments.DeleteAccountPolicyFragment;
import com.zalvalor.freestate.fragments.MyAccountFragment;
import com.zalvalor.freestate.helpers.PrivateConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import apiserver.Store;

/**
 * Deleting the account from the account screen: the policy and the agreement, the money owed paid
 * with the card on file, the code sent by SMS (resent, a wrong one refused), the account deleted;
 * the deletion screen with the days left, the download of the notes and reports, shown again at
 * the next start until the account is restored.
 */
@RunWith(RobolectricTestRunner.class)
public class DeleteAccountTest {

    @Test
    public void owedMoneyIsPaidTheCodeCheckedAndTheAccountDeletedThenRestored() {
        JsonObject patient = AppDriver.account("Secret12");
        String pid = Store.s(patient, "id");
        Store store = AppDriver.store();
        // A plan and a finished call charged 25, so the deletion has money to collect first.
        store.givePlan(pid, "family");
        JsonObject call = store.startCall("11", pid);
        store.endCall(Store.s(call, "id"), 25);
        MainActivity main = AppDriver.home(patient);

        DeleteAccountPolicyFragment policy = openPolicy(main);
        // The policy text is loaded with loadDataWithBaseURL; the test waits for that and checks
        // that it mentions 10 days.
        AppDriver.waitUntil("the policy", () -> shadowOf((WebView) policy.getView().findViewById(R.id.webDesc)).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf((WebView) policy.getView().findViewById(R.id.webDesc)).getLastLoadDataWithBaseURL().data.contains("10 days"));
        waitForAmountOwed(policy);
        policy.getView().findViewById(R.id.btnSubmit).performClick();
        // Submitting without ticking the agreement shows this alert, which is dismissed before
        // ticking.
        Screens.waitForAlert("Please agree to the account deletion policy to continue.").dismiss();
        ((CheckBox) policy.getView().findViewById(R.id.chkBoxAgree)).setChecked(true);
        policy.getView().findViewById(R.id.btnSubmit).performClick();
        Screens.confirm();

        DeleteAccountCheckPaymentFragment payment = Screens.waitForFragment(main, DeleteAccountCheckPaymentFragment.class);
        // The payment screen shows the masked card on file along with the amount.
        Screens.waitForText(payment, "**** **** **** 1111");
        assertTrue(AppDriver.text(payment.getView()).contains("$25"));
        payment.getView().findViewById(R.id.btnNext).performClick();
        DeleteAccountOTPFragment otp = Screens.waitForFragment(main, DeleteAccountOTPFragment.class);
        // Next pays the call, marks it paid in the store, and moves on to the code screen.
        AppDriver.waitUntil("the paid call", () -> call.get("paid").getAsBoolean());
        // The code screen names the phone number the code was sent to.
        assertTrue(AppDriver.text(otp.getView()).contains("Please enter the code sent to 5555550100"));

        // The store keeps the latest code for each patient id; the resend replaces the first.
        AppDriver.waitUntil("the code sent", () -> store.otps.containsKey(pid));
        String first = store.otps.get(pid);
        otp.getView().findViewById(R.id.tvResend).performClick();
        AppDriver.waitUntil("the code sent again", () -> "The code has been sent.".equals(ShadowToast.getTextOfLatestToast()));
        String code = store.otps.get(pid);
        EditText field = otp.getView().findViewById(R.id.edtOtp);
        // The wrong code is the first fixed value, unless either sent code equals it; then the
        // second is used.
        field.setText(first.equals("000000") || code.equals("000000") ? "999999" : "000000");
        otp.getView().findViewById(R.id.btnVerify).performClick();
        AppDriver.waitUntil("the wrong code refused", () -> "The code is not correct.".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong code leaves the account undeleted.
        assertTrue(Store.s(store.patient(pid), "deleted_at").isEmpty());
        field.setText(code);
        otp.getView().findViewById(R.id.btnVerify).performClick();

        DeleteAccountInformationFragment info = Screens.waitForFragment(main, DeleteAccountInformationFragment.class);
        assertNotEquals("", Store.s(store.patient(pid), "deleted_at"));
        // Right after deletion the full 10 days remain.
        Screens.waitForText(info, "10 days remaining");
        info.getView().findViewById(R.id.tvDownloadNoteReports).performClick();
        DownloadManager downloads = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        // The download goes through DownloadManager as one request.
        AppDriver.waitUntil("the download", () -> shadowOf(downloads).getRequestCount() == 1);
        String url = shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString();
        // The URL is the API base, then "blob/", then the id of the stored file named
        // notes-and-reports.txt.
        assertEquals(PrivateConstants.apiUrl + "blob/" + Store.s(store.first("file", "name", "notes-and-reports.txt"), "id"), url);

        // After a restart the deletion screen shows again at start.
        AppDriver.restartProcess();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        info = Screens.waitForFragment(again, DeleteAccountInformationFragment.class);
        Screens.waitForText(info, "10 days remaining");
        info.getView().findViewById(R.id.btnNext).performClick();
        Screens.confirm();
        // Next and the confirmation restore the account, clear deleted_at and lead to the home
        // screen.
        AppDriver.waitUntil("the home screen", () -> again.mFragment instanceof AppFragment && again.mFragment.getView() != null);
        assertTrue(Store.s(store.patient(pid), "deleted_at").isEmpty());

        AppDriver.restartProcess();
        // Once the account is restored, the next start goes straight to the home screen.
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppDriver.waitUntil("the home screen", () -> restored.mFragment instanceof AppFragment && restored.mFragment.getView() != null);
    }

    /*
     * The policy screen has loaded the amount owed, which its confirmation reads */
    static void waitForAmountOwed(DeleteAccountPolicyFragment policy) {
        AppDriver.waitUntil("the amount owed", () -> {
            try {
                // totalAmount is private, so it is read by reflection. A missing field fails the
                // test as an AssertionError rather than waiting on.
                Field owed = DeleteAccountPolicyFragment.class.getDeclaredField("totalAmount");
                owed.setAccessible(true);
                return owed.getInt(policy) > 0;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
    }

    /*
     * The account screen's delete button, from the home screen */
    static DeleteAccountPolicyFragment openPolicy(MainActivity main) {
        main.mFragment.getView().findViewById(R.id.account).performClick();
        // Waits for the account fragment's view to exist before looking up its delete button.
        AppDriver.waitUntil("the account screen", () -> main.mFragment instanceof MyAccountFragment && main.mFragment.getView() != null);
        main.mFragment.getView().findViewById(R.id.imgDeleteAccount).performClick();
        return Screens.waitForFragment(main, DeleteAccountPolicyFragment.class);
    }
}
