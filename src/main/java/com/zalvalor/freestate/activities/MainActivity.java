/*
 * Runs the app's single fragment container and drives startup. onCreate turns on crash reporting,
 * sets up the image loader, requests reference lists into dataSingleton, and then picks the first
 * screen from the stored token and logged_in values. For a logged-in patient it also loads care
 * providers, syncs the push token, replays pending or launch-intent notifications and records
 * notification permission. Every onCreate also checks the store for an update. Screens change
 * through the two replaceFragment methods, and picked images, activity results and Back presses go
 * to whatever fragment fills R.id.container.
 */
package com.zalvalor.freestate.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.application.Global;
import com.zalvalor.freestate.fragments.AccountEditFragment;
import com.zalvalor.freestate.fragments.AppFragment;
import com.zalvalor.freestate.fragments.DeleteAccountInformationFragment;
import com.zalvalor.freestate.fragments.DoctorAppointmentConfirmFragment;
import com.zalvalor.freestate.fragments.EditMedicalHistoryFragment;
import com.zalvalor.freestate.fragments.EditMedicalHistoryFragmentSecond;
import com.zalvalor.freestate.fragments.HealthInsuranceConfirmFragment;
import com.zalvalor.freestate.fragments.HealthInsuranceFragment;
import com.zalvalor.freestate.fragments.HealthInsuranceSecondFragment;
import com.zalvalor.freestate.fragments.IdentificationFragment;
import com.zalvalor.freestate.fragments.MedicalHistoryFragment;
import com.zalvalor.freestate.fragments.OnboardingIntroFragment;
import com.zalvalor.freestate.fragments.ReportIssueFragment;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.PrivateConstants;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.vansuita.pickimage.bean.PickResult;
import com.vansuita.pickimage.listeners.IPickResult;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IPickResult so image picker results arrive in onPickResult, which hands them to the
 * fragment on screen.
 */
public class MainActivity extends BaseActivity implements IPickResult {

    /**
     * Holds the last fragment passed to a replaceFragment method. onPickResult overwrites it with
     * the fragment actually found in the container, which can differ after back navigation.
     */
    public Fragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Firebase is initialized before Crashlytics collection is turned on and before
        // oneSignalSync asks FirebaseMessaging for a token.
        FirebaseApp.initializeApp(this.getApplicationContext());
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        // ImageLoader.getInstance() has to be initialized before any fragment displays images
        // through it, so this runs before the first fragment is attached.
        setupImageLoader();
        TinyDB tinyDB = new TinyDB(Global.getInstance());
        String token = tinyDB.getString("token");
        boolean logged_in = tinyDB.getBoolean("logged_in");
        // Reference lists are requested whatever the login state. Their callbacks store results
        // later, so a screen shown right away may run before the responses arrive.
        getConstants();
        // Set before any fragment is created, so code that holds dataSingleton can call back into
        // this activity.
        dataSingleton.getInstance().main = this;
        // Only a non-empty token together with logged_in true counts as a session. An empty token
        // with logged_in true still leads to onboarding.
        if (!token.isEmpty() && logged_in) {


            // The provider request runs in the background and fills dataSingleton.allHcps later,
            // so the first screen is placed without waiting for it.
            getAllHCPS();
            // A non-empty deleted_at sends the patient to the account-deletion screen instead of
            // AppFragment. checkIsDeletedAccount adds that screen with a back stack entry, and no
            // AppFragment is placed under it. currentPatient is read without a null check, so it
            // must already be loaded when a session exists.
            if (!TextUtils.isEmpty(dataSingleton.getInstance().currentPatient.getDeleted_at())){
                checkIsDeletedAccount();
            }else{
                replaceFragmentNoBackstack(new AppFragment());
            }

            // Token sync is asynchronous. Its listener reads notification_enabled from TinyDB only
            // when the token arrives, not at this call.
            oneSignalSync();
            // The flag is cleared before handling, so a notification deferred until startup is
            // processed only once by this path.
            if (dataSingleton.getInstance().handlePendingNotification) {
                dataSingleton.getInstance().handlePendingNotification = false;
                dataSingleton.getInstance().handleNotification();
            }

            // Any launch extras are flattened into a JSON object before being handed to
            // handleNotificationFirebase.
            Bundle extras = this.getIntent().getExtras();
            if (extras != null) {

                JSONObject jsonObj = new JSONObject();
                for (String key : extras.keySet()) {
                    Object value = extras.get(key);
                    try {
                        // Values are stored as their toString() form. An int extra 5 under key
                        // "type" becomes {"type":"5"}, so the handler always receives strings.
                        jsonObj.put(key, value.toString());
                    } catch (JSONException exception) {
                        exception.printStackTrace();
                    }
                }
                dataSingleton.getInstance().notificationPayload = jsonObj;
                dataSingleton.getInstance().handleNotificationFirebase();
            }

            // Passing true lets a missing permission open the settings dialog. onResume passes
            // false, so it only records the state.
            checkNotificationEnabled(true);

        } else {
            replaceFragmentNoBackstack(new OnboardingIntroFragment());

        }

        // Runs for logged-in and logged-out users alike.
        checkUpdate();
    }


    /**
     * Stores "1" in notification_enabled only when the system allows notifications and
     * hasNotificationPermissions also holds. Otherwise it stores "0", and when isTrue is set it
     * shows the settings dialog first.
     */
    private void checkNotificationEnabled(boolean isTrue) {
        if (NotificationManagerCompat.from(this).areNotificationsEnabled() && hasNotificationPermissions()) {
            TinyDB tinyDB = new TinyDB(Global.getInstance());
            tinyDB.putString("notification_enabled", "1");
        } else {
            if (isTrue) dialogNotificationSettings();
            TinyDB tinyDB = new TinyDB(Global.getInstance());
            tinyDB.putString("notification_enabled", "0");
        }
    }

    /**
     * Posts the push token to the server with device details and the given notification_enabled
     * value. device_version is built as the release plus the SDK level in parentheses, such as
     * "Android 13(33)".
     */
    private void saveFireBaseToken(String token, String isEnabled) {
        RequestParams rp = new RequestParams();
        rp.put("registration_token", token);
        rp.put("device", "android");
        rp.put("version", dataSingleton.getInstance().getAppVersion());
        rp.put("device_name", Build.MANUFACTURER + " " + Build.MODEL);
        StringBuffer stringBuffer = new StringBuffer().append("Android " + Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")");
        rp.put("device_version", stringBuffer);

        rp.put("notification_enabled", isEnabled);

        // On success firebasetokensynced becomes true. A failure is ignored and leaves the flag as
        // sendRegistrationToServer set it.
        ARHTTPClient.post("push/register-device", rp, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseObject) {
                TinyDB tinyDB = new TinyDB(Global.getInstance());
                tinyDB.putBoolean("firebasetokensynced", true);
                Log.w("firebase", "token synced:" + token);
                Log.w("firebase", "token device: android");
                Log.w("firebase", "token version:" + dataSingleton.getInstance().getAppVersion());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error) {

            }

        });
    }

    /**
     * Dismisses the inherited progress dialog so it does not outlive the window, and clears the
     * foreground flag that onStart sets.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (prog != null) prog.dismiss();
        Global.mIsAppForground = false;

    }


    /**
     * Reads currentPatient's id, email, name, zip and country before the token request, so a
     * patient must already be loaded.
     */
    public void oneSignalSync() {
        JSONObject j = new JSONObject();
        try {
            j.put("uid", "patient-" + dataSingleton.getInstance().currentPatient.getId());
            j.put("type", "patient");
            j.put("environment", PrivateConstants.OneSignalEnvironment);
            j.put("device", "mobile");
            j.put("logged_in", "true");
            j.put("id", dataSingleton.getInstance().currentPatient.getId());
            j.put("email", dataSingleton.getInstance().currentPatient.getEmail());
            j.put("name", dataSingleton.getInstance().currentPatient.getName());
            j.put("zip", dataSingleton.getInstance().currentPatient.getZip());
            j.put("country", dataSingleton.getInstance().currentPatient.getCountry());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener((Task<String> task) -> {
            // A failed task or a null token ends the sync without retrying.
            if (!task.isSuccessful() || task.getResult() == null) {
                return;
            } else {
                Log.e("====token====", "================token===================" + task.getResult());
                // sendRegistrationToServer first updates the stored token and sync flag.
                // saveFireBaseToken then posts the token and marks it synced on success.
                sendRegistrationToServer(task.getResult());
                saveFireBaseToken(task.getResult(), new TinyDB(Global.getInstance()).getString("notification_enabled"));
            }
        });

    }

    /**
     * Requests providers for the current patient's id. Only a result of "success" stores data.hcp
     * in dataSingleton.allHcps. Any other result, parse error or failure leaves the earlier value
     * in place.
     */
    private void getAllHCPS() {

        RequestParams rp = new RequestParams();


        ARHTTPClient.get("hcp?hcp=" + dataSingleton.getInstance().currentPatient.getId(), rp, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {

                Log.w("rsp", rsp.toString());
                // Starting from an empty string means a missing result key falls through the
                // success test below instead of leaving a null.
                String result = "";
                try {
                    result = rsp.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (result.equalsIgnoreCase("success")) {

                    try {
                        JSONArray hcps = rsp.getJSONObject("data").getJSONArray("hcp");

                        dataSingleton.getInstance().allHcps = hcps;

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

            }
        });


    }

    /**
     * Returns the text of the TextView with the given id inside the given view. The found view
     * must be a TextView, or the cast throws.
     */
    public String getString(View v, int id) {

        TextView tv = (TextView) v.findViewById(id);
        return tv.getText().toString();

    }

    /**
     * Sends four independent GET requests, and each callback checks that result is "success"
     * before storing anything. Timezones, languages and specialties go into dataSingleton, each
     * followed by its save method. The first admin's contact and email go into TinyDB. Responses
     * can arrive in any order, and a failed request keeps whatever was stored before.
     */
    public void getConstants() {

        RequestParams rp = new RequestParams();


        ARHTTPClient.get("cms/timezones", rp, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {

                Log.w("rsp", rsp.toString());
                String result = "";
                try {
                    result = rsp.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                TinyDB tinyDB = new TinyDB(MainActivity.this);
                if (result.equalsIgnoreCase("success")) {

                    try {
                        // A success response without data.timezones throws JSONException, which is
                        // caught, so dataSingleton keeps its earlier list and saveTimezones is
                        // skipped.
                        JSONArray timezones = rsp.getJSONObject("data").getJSONArray("timezones");

                        dataSingleton.getInstance().timezones = timezones;
                        dataSingleton.getInstance().saveTimezones();


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

            }
        });


        ARHTTPClient.get("cms/languages", rp, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {

                Log.w("rsp", rsp.toString());
                String result = "";
                try {
                    result = rsp.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                TinyDB tinyDB = new TinyDB(MainActivity.this);
                if (result.equalsIgnoreCase("success")) {

                    try {
                        JSONArray languages = rsp.getJSONObject("data").getJSONArray("languages");

                        dataSingleton.getInstance().languages = languages;
                        dataSingleton.getInstance().saveLanguages();


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

            }
        });

        ARHTTPClient.get("hcp/specialties", rp, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {

                Log.w("rsp", rsp.toString());
                String result = "";
                try {
                    result = rsp.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                TinyDB tinyDB = new TinyDB(MainActivity.this);
                if (result.equalsIgnoreCase("success")) {

                    try {
                        JSONArray specialties = rsp.getJSONObject("data").getJSONArray("specialties");

                        dataSingleton.getInstance().specialties = specialties;
                        dataSingleton.getInstance().saveSpecialties();


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

            }
        });

        ARHTTPClient.get("patient/admin-email", rp, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("=======rsp=======", "=======API_ADMIN_EMAIL=======" + response.toString());
                String result = "";
                try {
                    result = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                TinyDB tinyDB = new TinyDB(MainActivity.this);
                if (result.equalsIgnoreCase("success")) {

                    try {
                        // Only the first entry of data.admins is read. An empty array throws
                        // JSONException, which is caught and leaves FS_SUPPORT_PHONE and
                        // FS_SUPPORT_EMAIL unchanged. A missing email after a stored phone updates
                        // only the phone.
                        tinyDB.putString("FS_SUPPORT_PHONE", response.getJSONObject("data").getJSONArray("admins").getJSONObject(0).getString("contact"));
                        tinyDB.putString("FS_SUPPORT_EMAIL", response.getJSONObject("data").getJSONArray("admins").getJSONObject(0).getString("email"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.e("=======error=======", "=======API_ADMIN_EMAIL=======");
            }

        });

    }

    public static boolean isEmailValid(String email) {
        return (email != null && !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A local "notification" broadcast goes out on every resume, so registered receivers
        // inside the app can refresh.
        Intent intent = new Intent("notification");
        intent.putExtra("notification", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // connectAbly is called only when not already connected and a stored session exists, so
        // resuming while connected does not reconnect.
        if (!dataSingleton.getInstance().isAblyConnected) {
            TinyDB tinyDB = new TinyDB(Global.getInstance());
            String token = tinyDB.getString("token");
            boolean logged_in = tinyDB.getBoolean("logged_in");
            if (!token.isEmpty() && logged_in) {
                dataSingleton.getInstance().connectAbly();
            }
        }

        // Re-records notification permission on each resume without prompting. A change made in
        // system settings is picked up when the user returns.
        checkNotificationEnabled(false);

        // Skips the pending-call lookup when no patient is loaded or the patient id is empty.
        if (dataSingleton.getInstance().currentPatient != null && !TextUtils.isEmpty(dataSingleton.getInstance().currentPatient.getId()))
            dataSingleton.getInstance().getPendingCall();

    }

    /**
     * mFragment is updated before the commit.
     */
    public void replaceFragmentNoBackstack(Fragment nextFragment) {
        mFragment = nextFragment;
        FragmentManager fragmentManager = getSupportFragmentManager();


        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        //replace the current fragment with the next fragment
        fragmentTransaction.replace(R.id.container, nextFragment);
        // commit() is asynchronous, so findFragmentById may still return the old fragment until
        // the transaction runs. mFragment reaches the new one at once.
        fragmentTransaction.commit();
    }

    /**
     * Works like replaceFragmentNoBackstack but records the transaction. Back then restores the
     * previous fragment, and popToRoot can unwind it.
     */
    public void replaceFragmentAddBackstack(Fragment nextFragment) {
        mFragment = nextFragment;
        FragmentManager fragmentManager = getSupportFragmentManager();


        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        //replace the current fragment with the next fragment
        fragmentTransaction.replace(R.id.container, nextFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Re-tests deleted_at itself, so callers need not check first. Does nothing for an active
     * account.
     */
    public void checkIsDeletedAccount(){
        if (!TextUtils.isEmpty(dataSingleton.getInstance().currentPatient.getDeleted_at())) replaceFragmentAddBackstack(new DeleteAccountInformationFragment());
    }

    /**
     * Errors from the picker are ignored. On success the bitmap is written as a PNG to a cache
     * file named image0.png through image200.png, because nextInt(201) yields 0 to 200. Either the
     * bitmap or that file's path then goes to the fragment in the container, depending on its
     * class.
     */
    @Override
    public void onPickResult(PickResult r) {
        if (r.getError() == null) {
            Random r1 = new Random();
            int randomNumber = r1.nextInt(201) + 0;
            Bitmap bitmap = null;
            File _file = null;
            try {

                _file = new File(MainActivity.this.getCacheDir(), "image" + randomNumber + ".png");
                boolean created = _file.createNewFile();

            } catch (IOException e) {
                e.printStackTrace();
            }
            bitmap = r.getBitmap();

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos);
            byte[] bitmapdata = bos.toByteArray();

//write the bytes in file
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(_file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            try {
                fos.write(bitmapdata);
                fos.flush();
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The image goes to the screen shown, also one reached by going back.
            mFragment = getSupportFragmentManager().findFragmentById(R.id.container);
            // Classes are matched by exact equality, so a subclass of a listed fragment receives
            // nothing. An unlisted fragment gets nothing either, though the file has already been
            // written.
            if (mFragment.getClass().equals(IdentificationFragment.class)) {
                ((IdentificationFragment) mFragment).uploadImage(bitmap);
            } else if (mFragment.getClass().equals(MedicalHistoryFragment.class)) {
                ((MedicalHistoryFragment) mFragment).uploadImage(_file.getPath());
            } else if (mFragment.getClass().equals(HealthInsuranceFragment.class)) {
                ((HealthInsuranceFragment) mFragment).uploadImage(bitmap);
            } else if (mFragment.getClass().equals(HealthInsuranceConfirmFragment.class)) {
                ((HealthInsuranceConfirmFragment) mFragment).uploadImage(_file.getPath());
            } else if (mFragment.getClass().equals(AccountEditFragment.class)) {
                ((AccountEditFragment) mFragment).uploadImage(_file.getPath(), false);
            } else if (mFragment.getClass().equals(EditMedicalHistoryFragment.class)) {
                ((EditMedicalHistoryFragment) mFragment).uploadImage(_file.getPath());
            }else if (mFragment.getClass().equals(EditMedicalHistoryFragmentSecond.class)) {
                ((EditMedicalHistoryFragmentSecond) mFragment).uploadImage(bitmap);
            }else if (mFragment.getClass().equals(HealthInsuranceSecondFragment.class)) {
                ((HealthInsuranceSecondFragment) mFragment).uploadImage(bitmap);
            }else if (mFragment.getClass().equals(ReportIssueFragment.class)) {
                ((ReportIssueFragment) mFragment).uploadImage(bitmap);
            }else if (mFragment.getClass().equals(DoctorAppointmentConfirmFragment.class)) {
                ((DoctorAppointmentConfirmFragment) mFragment).uploadImage(bitmap);
            }
        }
    }

    /**
     * Caches images on disk in the app's cache directory, capped at 50 * 1024 * 1024 = 52,428,800
     * bytes and 100 files, with hashed file names. An LRU memory cache of 2 * 1024 * 1024 =
     * 2,097,152 bytes sits in front of it.
     */
    private void setupImageLoader() {

        File cacheDir = StorageUtils.getCacheDirectory(this);

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).diskCache(new UnlimitedDiskCache(cacheDir)).diskCacheSize(50 * 1024 * 1024).diskCacheFileCount(100).diskCacheFileNameGenerator(new HashCodeFileNameGenerator()).memoryCache(new LruMemoryCache(2 * 1024 * 1024)).memoryCacheSize(2 * 1024 * 1024).memoryCacheSizePercentage(13).build();

        ImageLoader.getInstance().init(config);

    }

    /**
     * Pops every back stack entry. Only the fragment placed without the back stack stays, such as
     * AppFragment from onCreate.
     */
    public void popToRoot() {
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }


    /**
     * Compares the new token with the stored firebasetoken, ignoring case. A first token or a
     * changed one is saved and marked unsynced. An unchanged one is marked synced.
     */
    private void sendRegistrationToServer(String token) {
        TinyDB tinyDB = new TinyDB(Global.getInstance());
        String firebasetoken = tinyDB.getString("firebasetoken");
        if (firebasetoken.isEmpty()) {
            tinyDB.putString("firebasetoken", token);
            tinyDB.putBoolean("firebasetokensynced", false);
        } else {

            if (!firebasetoken.equalsIgnoreCase(token)) {
                tinyDB.putString("firebasetoken", token);
                tinyDB.putBoolean("firebasetokensynced", false);
            } else {
                tinyDB.putBoolean("firebasetokensynced", true);
            }
        }
    }

    /**
     * Asks the Play update service for update info. Only UPDATE_AVAILABLE opens a dialog, and it
     * cannot be cancelled by tapping outside, so the user has to pick a button.
     */
    private void checkUpdate() {
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnSuccessListener((AppUpdateInfo result) -> {
            if (result.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                ContextThemeWrapper ctw = new ContextThemeWrapper(this, androidx.appcompat.R.style.Base_Theme_AppCompat_Dialog);
                AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
                builder.setTitle("Update " + getString(R.string.app_name));
                builder.setCancelable(false);
                builder.setIcon(R.drawable.ic_google_play);
                builder.setMessage(getString(R.string.app_name) + " recommends that you update to the latest version of the app.");
                builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // The market: scheme needs an installed store app.
                            // ActivityNotFoundException falls back to the web listing for the same
                            // package.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                        }
                    }

                });

                builder.setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

                builder.show();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The foreground flag is true between onStart and onStop, and onDestroy clears it as well.
        Global.mIsAppForground = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        Global.mIsAppForground = true;

    }

    /**
     * Converts dp to whole pixels with the system display density, truncating. For example, 10 dp
     * at density 2.75 is 27.5, which gives 27 px.
     */
    private int dpToPx(int dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        int px = (int) (dp * density);
        return px;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is forwarded to the fragment in the container, so a fragment that
        // started an activity through this activity still gets the result. The container must hold
        // a fragment here.
        Fragment selectedFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        selectedFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        Fragment fr = getSupportFragmentManager().findFragmentById(R.id.container);
        // DeleteAccountInformationFragment handles Back itself and the default behavior does not
        // run. On any other screen the back stack is popped or the activity finishes as usual.
        if (fr instanceof DeleteAccountInformationFragment){
            ((DeleteAccountInformationFragment)fr).onBackPressedFragment();
        }else {
            super.onBackPressed();
        }
    }

}
