package com.zalvalor.freestate.appointments;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpClient;
import com.zalvalor.freestate.AppDriver;
import com.zalvalor.freestate.helpers.ARHTTPClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowDialog;

/**
 * What these tests read and tap beyond AppDriver: dialogs, list rows, views by their text.
 */
final class Screen {

    private static ExecutorService sender;

    private Screen() {
    }

    /*
     * The texts of the dialogs showing, the latest first */
    static String dialog() {
        StringBuilder text = new StringBuilder();
        for (Dialog d : showing()) {
            text.append(AppDriver.text(d.getWindow().getDecorView()));
        }
        return text.toString();
    }

    static java.util.List<Dialog> showing() {
        java.util.List<Dialog> shown = new java.util.ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                shown.add(0, d);
            }
        }
        return shown;
    }

    /*
     * Waits until no "Loading..." indicator shows */
    static void waitForLoading() {
        AppDriver.waitUntil("the indicator gone", () -> showing().stream().noneMatch(d -> d instanceof android.app.ProgressDialog));
    }

    static void waitForDialog(String text) {
        AppDriver.waitUntil("a dialog saying \"" + text + "\"", () -> dialog().contains(text));
    }

    /*
     * Taps the button showing this text in the latest dialog that has one */
    static void tapInDialog(String text) {
        View v = null;
        for (Dialog d : showing()) {
            v = v != null ? v : find(d.getWindow().getDecorView(), text, android.widget.Button.class);
        }
        if (v == null) {
            fail("No \"" + text + "\" in the dialog: " + dialog());
        }
        v.performClick();
        AppDriver.waitUntil("the tap", () -> true);
    }

    /*
     * Taps this attach link, picks "Camera" and hands the screen a small photo from the camera */
    static void attachCameraPhoto(Activity activity, View attachLink) {
        tap(attachLink);
        tapInDialog("Camera");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
    }

    /*
     * The row of a list that shows this text, once it shows */
    static View row(View root, int listId, String text) {
        RecyclerView list = root.findViewById(listId);
        View[] found = new View[1];
        AppDriver.waitUntil("a row with \"" + text + "\"", () -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 4000);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (find(list.getChildAt(i), text) != null) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    static View find(View view, String text) {
        return find(view, text, TextView.class);
    }

    static View find(View view, String text, Class<? extends TextView> type) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (type.isInstance(view) && ((TextView) view).getText().toString().contains(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View v = find(((ViewGroup) view).getChildAt(i), text, type);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /*
     * A pull down on a refresh layout: the spinner's end (a view animation, which runs only when
     * drawn) calls its listener */
    static void pull(androidx.swiperefreshlayout.widget.SwipeRefreshLayout layout) {
        try {
            java.lang.reflect.Field listener = layout.getClass().getDeclaredField("mListener");
            listener.setAccessible(true);
            layout.setRefreshing(true);
            ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /*
     * The activity the app started last, created and shown as Android does */
    static <T extends android.app.Activity> T started(android.app.Activity from, Class<T> type) {
        AppDriver.waitUntil(type.getSimpleName() + " started", () -> org.robolectric.Shadows.shadowOf(from).peekNextStartedActivity() != null);
        android.content.Intent intent = org.robolectric.Shadows.shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            fail("Expected " + type.getSimpleName() + " to start, got " + intent);
        }
        return org.robolectric.Robolectric.buildActivity(type, intent).setup().get();
    }

    /*
     * The activity is shown again after another one closed: it stops, restarts and resumes */
    static void returnTo(android.app.Activity activity) {
        android.app.Instrumentation inst = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        inst.callActivityOnPause(activity);
        inst.callActivityOnStop(activity);
        inst.callActivityOnRestart(activity);
        inst.callActivityOnStart(activity);
        inst.callActivityOnResume(activity);
        AppDriver.waitUntil("the activity shown again", () -> true);
    }

    static void tap(View view) {
        view.performClick();
        AppDriver.waitUntil("the tap", () -> true);
    }

    /*
     * From here on the app's requests wait in the returned list, in the order sent, until the test
     * sends one, so the test chooses when each answer comes */
    static List<Runnable> holdRequests() {
        List<Runnable> held = new ArrayList<>();
        try {
            java.lang.reflect.Field http = ARHTTPClient.class.getDeclaredField("client");
            http.setAccessible(true);
            AsyncHttpClient client = (AsyncHttpClient) http.get(null);
            sender = client.getThreadPool();
            client.setThreadPool(new AbstractExecutorService() {
                public void execute(Runnable request) {
                    held.add(request);
                }

                public void shutdown() {
                }

                public List<Runnable> shutdownNow() {
                    return held;
                }

                public boolean isShutdown() {
                    return false;
                }

                public boolean isTerminated() {
                    return false;
                }

                public boolean awaitTermination(long timeout, TimeUnit unit) {
                    return true;
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return held;
    }

    /*
     * Sends a held request on the app's one request thread, after any request sent before; its
     * answer comes on the next idles */
    static void send(Runnable request) {
        try {
            sender.submit(request).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new AssertionError(e);
        }
    }
}
