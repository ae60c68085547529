package com.zalvalor.freestate.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;
import com.zalvalor.freestate.AppDriver;
import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.fragments.AccountEditFragment;
import com.zalvalor.freestate.fragments.AppFragment;
import com.zalvalor.freestate.fragments.ChangePasswordFragment;
import com.zalvalor.freestate.fragments.IdentificationFragment;
import com.zalvalor.freestate.fragments.MedicalTermsConditionFragment;
import com.zalvalor.freestate.fragments.MedicalTermsSignatureFragment;
import com.zalvalor.freestate.fragments.MyAccountFragment;
import com.zalvalor.freestate.helpers.PrivateConstants;
import com.zalvalor.freestate.singleton.dataSingleton;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import apiserver.Store;

/**
 * The account screens: my account, edit account, change password, identification, and the medical
 * terms with their signature.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Waits for the patient's name because the screen fills in after its request returns, not when
     * the fragment appears.
     */
    static MainActivity myAccount(JsonObject patient) {
        MainActivity main = AppDriver.home(patient);
        MenuTest.opens(main, R.id.account, MyAccountFragment.class);
        AppDriver.waitForText(main, Store.s(patient, "name"));
        return main;
    }

    static String shown(MainActivity main, int id) {
        return ((TextView) Screens.view(main, id)).getText().toString();
    }

    static Fragment shownScreen(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /* Answers the photo picker with a camera photo */
    static void pickPhoto(MainActivity main) {
        // The picker is looked up by its fragment tag. Its Camera choice starts an activity for a
        // result, and the next lines answer that request with a 40x30 bitmap in the "data" extra.
        DialogFragment picker = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("PickImageDialog");
        Screens.tap(Screens.text(picker.getDialog().getWindow().getDecorView(), "Camera"));
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        Screens.later(0);
    }

    @Test
    public void myAccountShowsTheStoredPatientAndRefreshesByPull() throws Exception {
        JsonObject patient = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        // The avatar file is added and linked on the patient before the app starts, so the first
        // profile load already asks for it.
        JsonObject avatar = store.addFile(Store.s(patient, "id"), "me.png", "image/png", new byte[]{1, 2, 3});
        patient.addProperty("avatar", Store.s(avatar, "id"));
        MainActivity main = myAccount(patient);
        // The stored 1990-04-02 is expected as month/day/year. IL is expected as the state's full
        // name, and America/New_York as "Eastern Time".
        assertEquals("04/02/1990", shown(main, R.id.dob));
        assertEquals("Illinois", shown(main, R.id.state));
        assertEquals("Eastern Time", shown(main, R.id.timezone));
        assertEquals("5555550100", shown(main, R.id.phone));
        AppDriver.waitUntil("the avatar", () -> dataSingleton.getInstance().profileImage.contains(Store.s(avatar, "id")));

        // The store keeps this same object, so changing it changes what the next profile request
        // returns.
        patient.addProperty("phone", "5555550199");
        SwipeRefreshLayout pull = (SwipeRefreshLayout) Screens.view(main, R.id.swiperefresh);
        // The refresh listener is read by reflection to start the refresh the way a pull would.
        // setRefreshing(true) alone does not call the listener.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        pull.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        AppDriver.waitUntil("the refreshed phone", () -> shown(main, R.id.phone).equals("5555550199"));
        // The spinner was turned on at the start, so finding it off shows that the screen stopped
        // it when the answer came.
        assertFalse(pull.isRefreshing());
    }

    @Test
    public void editAccountSavesTheFieldsAndANewAvatar() {
        JsonObject patient = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        MainActivity main = myAccount(patient);
        Screens.tap(main, R.id.edit);
        AppDriver.waitUntil("edit account", () -> main.mFragment instanceof AccountEditFragment);
        // Three digits fail the screen's 10-digit rule before any request is sent.
        Screens.type(main, R.id.phone, "555");
        Screens.tap(main, R.id.cont);
        Screens.waitForDialog("The Phone number field must be 10 digits.");

        Screens.type(main, R.id.phone, "5555550142");
        Screens.type(main, R.id.zip, "10001");
        // Entering the zip fills in the city on its own, so the test waits for "New York" rather
        // than typing it.
        AppDriver.waitUntil("the city from the zip", () -> shown(main, R.id.city).equals("New York"));
        Screens.tap(main, R.id.timezone);
        // Per the assertions below, choice 1 of the timezone list is expected to be
        // America/Chicago and choice 2 of the gender list "Other".
        Screens.choose(1);
        Screens.tap(main, R.id.gender);
        Screens.choose(2);
        Screens.tap(main, R.id.avatarview);
        pickPhoto(main);
        AppDriver.waitUntil("the avatar upload", () -> shown(main, R.id.avatarfile).equals("avatar_1.jpeg"));
        Screens.tap(main, R.id.cont);

        AppDriver.waitUntil("my account again", () -> shownScreen(main) instanceof MyAccountFragment);
        assertEquals("(555) 555-0142", Store.s(patient, "phone"));
        assertEquals("New York", Store.s(patient, "city"));
        assertEquals("NY", Store.s(patient, "state"));
        assertEquals("America/Chicago", Store.s(patient, "timezone"));
        assertEquals("Other", Store.s(patient, "sex"));
        assertTrue(store.blobs.containsKey(Store.s(patient, "avatar")));
        AppDriver.waitForText(main, "New York");
    }

    @Test
    public void failedAvatarUploadStopsAndShowsTheError() {
        JsonObject patient = AppDriver.account("Secret12");
        MainActivity main = myAccount(patient);
        Screens.tap(main, R.id.edit);
        AppDriver.waitUntil("edit account", () -> main.mFragment instanceof AccountEditFragment);
        // Only the upload is meant to fail, so the URL is broken after the edit screen has loaded.
        PrivateConstants.apiUrl = PrivateConstants.apiUrl + "down/";
        Screens.tap(main, R.id.avatarview);
        pickPhoto(main);
        Screens.waitForDialog("Not found: POST down/file");
        // The file label must not stay on "Uploading", and no progress dialog may be left showing
        // after the error.
        assertFalse(shown(main, R.id.avatarfile).equals("Uploading"));
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    @Test
    public void changePasswordChecksTheRuleAndShowsTheServersAnswer() {
        JsonObject patient = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        MainActivity main = myAccount(patient);
        Screens.tap(main, R.id.change);
        ChangePasswordFragment dialog = (ChangePasswordFragment) main.getSupportFragmentManager().findFragmentByTag("ChangePasswordFragment");
        // The back control must close the dialog without saving, leaving My Account in the
        // container.
        Screens.tap(dialog.getView().findViewById(R.id.head_back));
        assertTrue(dialog.isRemoving() || !dialog.isAdded());
        assertTrue(shownScreen(main) instanceof MyAccountFragment);

        Screens.tap(main, R.id.change);
        // The same form view is reused through the next three attempts, since a failed save leaves
        // the dialog open.
        View form = main.getSupportFragmentManager().findFragmentByTag("ChangePasswordFragment").getView();
        ((TextView) form.findViewById(R.id.etOldPassword)).setText("Wrong123");
        ((TextView) form.findViewById(R.id.etNewPassword)).setText("newsecret1");
        ((TextView) form.findViewById(R.id.etConfirmPassword)).setText("newsecret1");
        Screens.tap(form.findViewById(R.id.save));
        // newsecret1 has no capital letter and is refused on screen with the password rule text,
        // before any request.
        Screens.waitForDialog(main.getString(R.string.password_length));

        ((TextView) form.findViewById(R.id.etNewPassword)).setText("NewSecret1");
        ((TextView) form.findViewById(R.id.etConfirmPassword)).setText("NewSecret1");
        Screens.tap(form.findViewById(R.id.save));
        Screens.waitForDialog("The old password is incorrect.");

        ((TextView) form.findViewById(R.id.etOldPassword)).setText("Secret12");
        Screens.tap(form.findViewById(R.id.save));
        Screens.waitForDialog("Password has been updated.");
        // Only the third attempt, with the right old password, changes the password held by the
        // store.
        assertEquals("NewSecret1", store.passwords.get(Store.s(patient, "id")));
    }

    @Test
    public void identificationUploadsBothPhotosToThePatient() {
        JsonObject patient = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        MainActivity main = AppDriver.home(patient);
        // The reminder at lytTop2 is shown only while identification is missing, so its visibility
        // is awaited first.
        AppDriver.waitUntil("the reminder", () -> Screens.view(main, R.id.lytTop2).isShown());
        Screens.tap(main, R.id.lytTop2);
        AppDriver.waitUntil("identification", () -> main.mFragment instanceof IdentificationFragment);
        Screens.tap(main, R.id.cont);
        Screens.waitForDialog("Please upload both forms of identification");

        // Row 0 and row 1 of the container are the two upload slots. Each slot is expected to show
        // its own file name once its photo is uploaded.
        for (int row = 0; row < 2; row++) {
            View rows = Screens.view(main, R.id.container);
            Screens.tap(((android.view.ViewGroup) rows).getChildAt(row).findViewById(R.id.btn));
            pickPhoto(main);
            String name = "identification_" + row + ".jpeg";
            AppDriver.waitUntil(name, () -> Screens.text(main.mFragment.getView(), name) != null);
        }
        Screens.tap(main, R.id.cont);
        Screens.waitForDialog("Information uploaded.");
        // Both uploads must end as blobs linked on the patient, under proof_identification and
        // proof_card.
        assertTrue(store.blobs.containsKey(Store.s(patient, "proof_identification")));
        assertTrue(store.blobs.containsKey(Store.s(patient, "proof_card")));
        AppDriver.waitUntil("home without the reminder", () -> shownScreen(main) instanceof AppFragment
                && shownScreen(main).getView().findViewById(R.id.lytTop2).getVisibility() == View.GONE);
    }

    @Test
    public void medicalTermsArePagedSignedAndPosted() {
        JsonObject patient = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        MainActivity main = AppDriver.home(patient);
        WebView page = openTerms(main);
        // Each btnNext tap is expected to load the next page's HTML into the same WebView. The
        // third step reaches the signature screen.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("You consent to care and treatment."));
        Screens.tap(main, R.id.btnNext);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Payment is due at the time of service."));
        Screens.tap(main, R.id.btnNext);
        AppDriver.waitUntil("the signature", () -> main.mFragment instanceof MedicalTermsSignatureFragment);
        Screens.tap(main, R.id.start);
        // Tapping start with an empty pad must be refused with this message.
        Screens.waitForDialog("Please sign before continuing.");

        sign(main);
        Screens.tap(main, R.id.start);
        // The authorization record is posted after the signature upload, so the test waits for the
        // record itself and then checks its signature blob.
        AppDriver.waitUntil("the authorization", () -> store.first("medical_auth", "user_id", Store.s(patient, "id")) != null);
        JsonObject auth = store.first("medical_auth", "user_id", Store.s(patient, "id"));
        assertTrue(store.blobs.containsKey(Store.s(auth, "term_signature")));
        AppDriver.waitUntil("home without the reminder", () -> shownScreen(main) instanceof AppFragment
                && shownScreen(main).getView().findViewById(R.id.lytTop3).getVisibility() == View.GONE);
    }

    /*
     * From home's reminder to the medical terms, with their first page loaded */
    private static WebView openTerms(MainActivity main) {
        AppDriver.waitUntil("the reminder", () -> Screens.view(main, R.id.lytTop3).isShown());
        Screens.tap(main, R.id.lytTop3);
        AppDriver.waitUntil("the terms", () -> main.mFragment instanceof MedicalTermsConditionFragment);
        WebView page = (WebView) Screens.view(main, R.id.webData);
        AppDriver.waitUntil("the first page", () -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        return page;
    }

    private static void sign(MainActivity main) {
        View ink = Screens.view(main, R.id.ink);
        long t = SystemClock.uptimeMillis();
        // All three events share the down time t and are 10 ms apart, so the pad sees one stroke
        // from (10,10) through (60,30) to (90,20).
        ink.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ink.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 30, 0));
        ink.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 90, 20, 0));
    }

    @Test
    public void medicalAuthorizationThatFailsToPostSaysSo() {
        JsonObject patient = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        MainActivity main = AppDriver.home(patient);
        openTerms(main);
        Screens.tap(main, R.id.btnNext);
        Screens.tap(main, R.id.btnNext);
        AppDriver.waitUntil("the signature", () -> main.mFragment instanceof MedicalTermsSignatureFragment);
        sign(main);
        // The stand-in answers under its store's lock: the signature is taken, and then the server is gone
        synchronized (store) {
            Screens.tap(main, R.id.start);
            PrivateConstants.apiUrl = PrivateConstants.apiUrl + "down/";
        }
        // The authorization post goes to the broken URL and fails, so no medical_auth record may
        // exist afterwards.
        Screens.waitForDialog("Please try again later");
        assertNull(store.first("medical_auth", "user_id", Store.s(patient, "id")));
    }

    @Test
    public void medicalTermsThatFailToLoadCannotBeSigned() {
        JsonObject patient = AppDriver.account("Secret12");
        MainActivity main = AppDriver.home(patient);
        AppDriver.waitUntil("the reminder", () -> Screens.view(main, R.id.lytTop3).isShown());
        // The URL is broken before the terms are opened, so loading their pages fails.
        PrivateConstants.apiUrl = PrivateConstants.apiUrl + "down/";
        Screens.tap(main, R.id.lytTop3);
        Screens.waitForDialog("Please try again later");
        Screens.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // With no page loaded, btnNext must not move on; after the wait the container must still
        // hold the terms screen.
        Screens.tap(main, R.id.btnNext);
        Screens.later(600);
        assertEquals(MedicalTermsConditionFragment.class, shownScreen(main).getClass());
    }
}
