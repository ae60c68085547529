/*
 * Application subclass that runs one-time setup when the process starts and holds app-wide static
 * state and helpers. onCreate starts Firebase, then sets the default Calligraphy font, loads the
 * data singleton's cached info, starts connectivity monitoring and sets up Stripe, in that order.
 * CustomerId and LanguageIso are static fields that screens share; saveUserInfo writes them to the
 * default SharedPreferences and getUserInfo reads them back. The other members are stateless
 * helpers for server error text, email checks and display formatting, plus a launch counter kept
 * in a separate "ini" preferences file.
 */
package com.zalvalor.freestate.application;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ScaleXSpan;
import android.util.Log;
import android.util.Patterns;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.helpers.BroadCastDetecter;
import com.zalvalor.freestate.helpers.PrivateConstants;
import com.zalvalor.freestate.helpers.StickyService;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.google.firebase.FirebaseApp;
import com.stripe.android.PaymentConfiguration;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class Global extends MultiDexApplication {

    public static final int    FRAGMENT_WELCOME_SCREEN     = 0;
    public static final int    FRAGMENT_PROMOTIONS         = 1;
    public static final int    FRAGMENT_LOG_PURCHASE       = 2;
    public static final int    FRAGMENT_REDEEM_POINTS      = 3;
    public static final int    FRAGMENT_EXPLORED_PRODUCTS  = 4;
    public static final int    FRAGMENT_MY_ACCOUNT         = 5;
    public static final int    FRAGMENT_SUPPORT_FAQ        = 6;
    public static final int    FRAGMENT_SHARE              = 7;
    public static final int    FRAGMENT_IMAGE_RECOGNITION  = 8;
    public static final int    FRAGMENT_FIND_OBAGI         = 9;
    public static final int    FRAGMENT_TERMS              = 10;
    public static final int    FRAGMENT_CHECKOUT_COMPLETE  = 11;
    /**
     * getUserInfo reads this and LanguageIso from preferences, and saveUserInfo writes both back;
     * LanguageCode is not persisted by either.
     */
    public static       String CustomerId                  = "";
    public static       String LanguageIso                 = "";
    public static       String LanguageCode                = "";

    public static final String AppLogTag = "Envy";

    public static Bitmap userimg = null;

    public static int introCode = 1;
    public static int menuIntentCode = 0;

    private static final String baseUrl = "http://google.com";

    public static final String logTag = "GLOBAL";

    public static int height = 0;

    public static int width = 0;

    /**
     * Assigned in onCreate and returned by getInstance, so it is null until onCreate runs.
     */
    private static Global mInstance;
    private static volatile Context mContext;

    private static final String prefLaunchKey = "launchcount";

    public static boolean mIsAppForground;

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d( logTag , "Application Created" );

        FirebaseApp.initializeApp(this);

        // Assigned before the singleton and receiver setup below, so anything from here on that
        // calls getInstance gets this object.
        mInstance = this;
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/Gotham-Book.ttf")
                .setFontAttrId(R.attr.fontPath)
                .disableCustomViewInflation()
                .build());

        // The notification payload is reset to null on each launch, and then the singleton's
        // cached info is loaded before any screen needs it.
        dataSingleton.getInstance().notificationPayload = null;
        dataSingleton.getInstance().getInfoFromCache();

        // Oreo and newer: register the connectivity receiver at runtime
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Starting with Android O, implicit broadcasts such as CONNECTIVITY_CHANGE are not
            // delivered to receivers declared only in the manifest. The receiver is therefore
            // registered at runtime on the application and stays registered for the life of the
            // process.
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            BroadCastDetecter m_BroadcastReceiver = new BroadCastDetecter();
            registerReceiver(m_BroadcastReceiver, filter);
        } else {
            // Older versions: start the sticky service
            startService(new Intent(this, StickyService.class));
        }

        // Stores the Stripe key from PrivateConstants so that later Stripe calls in the app can
        // use it.
        PaymentConfiguration.init(this, PrivateConstants.stripeKey);
    }


    /**
     * Builds a user-facing message from a reply shaped like {"data":{"errors":{key:message,...}}}.
     * Each value is collected in the order keys() yields them and joined with ", ", so
     * {"email":"taken","name":"required"} gives "taken, required". A null reply, a missing data or
     * errors object, or no readable values all fall back to the generic retry text.
     */
    public static String getErrorString(JSONObject d){
        if(d == null)
            return "Please try again later";

        JSONObject errors = null;

        try {
            errors = d.getJSONObject("data").getJSONObject("errors");

            ArrayList<String> errorMsg = new ArrayList<>();

            Iterator<String> iter = errors.keys();
            while(iter.hasNext()){
                String key = iter.next();

                // A bad entry is skipped, so one unreadable value does not discard the others.
                try {
                    errorMsg.add(errors.getString(key));
                } catch (JSONException e) {
                    // Something went wrong!
                }
            }

            if (errorMsg.size() > 0)
            {
                return TextUtils.join(", ", errorMsg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "Please try again later";
    }

    public static synchronized Application getInstance() {
        return mInstance;
    }

    /**
     * Writes only CustomerId and LanguageIso. apply writes in the background, so this returns
     * before the disk write finishes.
     */
    public static void saveUserInfo(Context contx) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(contx);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("CustomerId", CustomerId);
        editor.putString("LangIso", LanguageIso);
        editor.apply();
    }

    /**
     * Returns the text in upper case with a non-breaking space between each pair of characters, so
     * a line never wraps inside it. For example, "ab1" comes back as "A B 1" with non-breaking
     * spaces. Each character is lowercased first and the whole result is uppercased at the end. An
     * empty string returns an empty string.
     */
    public static String spaceOut(String text) {

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            sb.append(("" + text.charAt(i)).toLowerCase());
            if ((i + 1) < text.length()) {
                sb.append("\u00A0");// non-breaking space
            }
        }

        String myString = sb.toString();
        SpannableString spannableString = new SpannableString(myString);
        if (myString.length() > 1) {
            for (int i = 1; i < sb.toString().length(); i += 2) {

                ScaleXSpan span = new ScaleXSpan((float) 1);
                spannableString.setSpan(span, i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            }
        }

        return spannableString.toString().toUpperCase();
    }

    /**
     * Groups digits using the default locale's separator; in an English locale "1234567" gives
     * "1,234,567". The input must parse as an int, otherwise Integer.parseInt throws
     * NumberFormatException.
     */
    public static String formatPoints(String points){
        DecimalFormat myFormatter = new DecimalFormat("#,###,###");
        return myFormatter.format(Integer.parseInt(points));
    }


    /**
     * Reads back what saveUserInfo stored. When nothing was saved, CustomerId defaults to "" and
     * LanguageIso to "en-US".
     */
    public static void getUserInfo(Context contx) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(contx);
        CustomerId = sharedPreferences.getString("CustomerId", "");
        LanguageIso = sharedPreferences.getString("LangIso", "en-US");
    }

    /**
     * Null or empty input returns false before the platform email pattern is matched against the
     * whole sequence.
     */
    public final static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    public static Context getAppContext() {
        return mContext;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        Log.w(logTag, "Application has low memory");
    }

    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    /**
     * The launch count lives in the private "ini" file, separate from the default preferences used
     * for user info, and reads as 0 when it was never saved.
     */
    private int GetLaunchCount() {
        return getSharedPreferences("ini", 0).getInt(prefLaunchKey, 0);
    }

    /**
     * commit writes synchronously and returns whether the write succeeded, unlike the apply used
     * in saveUserInfo.
     */
    public boolean SaveAppLaunchCount( int Launches ) {
        SharedPreferences.Editor editor = getSharedPreferences("ini", 0).edit();
        editor.putInt(prefLaunchKey, Launches);
        return editor.commit();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Installs the secondary dex files while the base context is attached, which happens
        // before onCreate, so classes outside the main dex can be loaded.
        MultiDex.install(this);
        super.attachBaseContext(base);
    }
}
