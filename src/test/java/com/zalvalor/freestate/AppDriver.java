package com.zalvalor.freestate;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.application.Global;
import com.zalvalor.freestate.fragments.AppFragment;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.PrivateConstants;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.retrofit.RetrofitClient;
import com.zalvalor.freestate.singleton.dataSingleton;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import apiserver.ApiServer;
import apiserver.Store;

/**
 * Test support: the API stand-in on loopback with the app pointed at it, accounts made in its
 * store, the app's process restarted as Android would, and waiting for the app's requests.
 */
public final class AppDriver {

    private static ApiServer server;
    private static int accounts;
    private static Application watched;
    private static final List<Activity> opened = new ArrayList<>();

    private AppDriver() {
    }

    /*
     * Starts the stand-in once, and points this run of the app at it with a fresh singleton and
     * HTTP client, so no answer to an earlier test's request reaches this one */
    public static synchronized Store store() {
        try {
            if (server == null) {
                server = ApiServer.start(0);
            }
            PrivateConstants.apiUrl = server.url();
            Field http = ARHTTPClient.class.getDeclaredField("client");
            http.setAccessible(true);
            if (RuntimeEnvironment.getApplication() != watched) {
                closeEarlierTest();
            }
            ((AsyncHttpClient) http.get(null)).cancelAllRequests(true);
            // The HTTP library runs every request of a client with one shared context, whose
            // connection a concurrent request can replace with one it has already released
            // ("Connection has been shut down"); the tests send one request at a time.
            AsyncHttpClient client = new AsyncHttpClient();
            client.setThreadPool(Executors.newSingleThreadExecutor());
            http.set(null, client);
            Constructor<dataSingleton> constructor = dataSingleton.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            Field instance = dataSingleton.class.getDeclaredField("Instance");
            instance.setAccessible(true);
            instance.set(null, constructor.newInstance());
        } catch (IOException | ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return server.store();
    }

    /*
     * At a test's start: cancels the earlier test's Retrofit calls and runs the answers that came,
     * and those of its HTTP client's requests still on their way or being parsed, then takes its
     * screens off and destroys them, so their fragments stop observing and their timers stop; its
     * HTTP client's requests are cancelled next. Watches this test's screens */
    private static void closeEarlierTest() {
        Dispatcher calls = ((OkHttpClient) RetrofitClient.getRetrofitInstance().callFactory()).dispatcher();
        calls.cancelAll();
        waitUntil("the earlier test's requests", () -> calls.runningCallsCount() == 0);
        // No thread is left sending or parsing one of its requests, and their answers have all run
        waitUntil("the earlier test's HTTP answers", () -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(frame -> frame.getClassName().startsWith(AsyncHttpClient.class.getPackage().getName() + "."))
                && shadowOf(Looper.getMainLooper()).isIdle());
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        for (Activity activity : opened) {
            Lifecycle.State state = ((LifecycleOwner) activity).getLifecycle().getCurrentState();
            if (state.isAtLeast(Lifecycle.State.RESUMED)) {
                instrumentation.callActivityOnPause(activity);
            }
            if (state.isAtLeast(Lifecycle.State.STARTED)) {
                instrumentation.callActivityOnStop(activity);
            }
            if (state.isAtLeast(Lifecycle.State.CREATED)) {
                try {
                    instrumentation.callActivityOnDestroy(activity);
                } catch (IllegalArgumentException e) {
                    // Robolectric has already dropped the earlier test's receivers, which onDestroy
                    // unregisters after its fragments are gone
                }
            }
        }
        opened.clear();
        watched = RuntimeEnvironment.getApplication();
        watched.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) {
                opened.add(activity);
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityResumed(Activity activity) {
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }

            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /*
     * An account that finished onboarding, with its password */
    public static JsonObject account(String password) {
        Store store = store();
        accounts++;
        JsonObject patient = Store.obj("first_name", "Ada", "last_name", "Tester" + accounts, "name", "Ada Tester" + accounts,
                "email", "ada" + accounts + "." + System.nanoTime() + "@example.com", "phone", "5555550100", "sex", "female",
                "date_of_birth", "1990-04-02", "address_line_1", "1 Main St", "address_line_2", "", "city", "Springfield",
                "state", "IL", "zip", "62701", "country", "United States", "timezone", "America/New_York", "avatar", "",
                "onboarding_step", "7", "hospital_patient", "0", "deleted_at", null, "restored_at", null);
        store.insert("patient", patient);
        store.passwords.put(Store.s(patient, "id"), password);
        return patient;
    }

    /*
     * Leaves the session a login stores, then starts the process again so Global reads it */
    public static void storeSession(JsonObject patient) {
        String token = server.store().newToken();
        server.store().tokens.put(token, Store.s(patient, "id"));
        TinyDB prefs = new TinyDB(RuntimeEnvironment.getApplication());
        prefs.putString("token", token);
        prefs.putBoolean("logged_in", true);
        prefs.putString("patient", patient.toString());
        restartProcess();
    }

    /*
     * The app started with the patient's stored session, on the home screen */
    public static MainActivity home(JsonObject patient) {
        return homeApp(patient).get();
    }

    /*
     * The same, kept as a controller, to re-create the activity as a rotation does */
    public static ActivityController<MainActivity> homeApp(JsonObject patient) {
        storeSession(patient);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = app.get();
        waitUntil("the home screen and its plan", () -> main.mFragment instanceof AppFragment
                && dataSingleton.getInstance().currentStatus != dataSingleton.SubStatus.loading);
        return app;
    }

    public static void restartProcess() {
        store();
        ((Global) RuntimeEnvironment.getApplication()).onCreate();
    }

    /*
     * Runs the main looper until the condition holds, while the app's requests go out */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitForText(Activity activity, String text) {
        waitUntil("\"" + text + "\" on screen", () -> screenText(activity).contains(text));
    }

    /*
     * The texts of the shown views, top to bottom; views laid out with no room are not shown */
    public static String screenText(Activity activity) {
        return text(activity.getWindow().getDecorView());
    }

    /*
     * The texts of a view and its shown children */
    public static String text(View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE || (view.isLaidOut() && (view.getWidth() == 0 || view.getHeight() == 0))) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
