/*
 * Steps shared by the vitals tests. They advance the main looper's clock, walk the side menu, find
 * tab fragments, write readings straight into the Store, and build the activities the app asked to
 * start. They also read what the latest dialog shows and send a synthetic swipe. Waits go through
 * AppDriver.waitUntil with a condition. Dialog checks match against the joined text of every
 * visible TextView in the dialog's view tree.
 */
package com.zalvalor.freestate.vitals;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.zalvalor.freestate.AppDriver;
import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.fragments.PatientVitalsFragment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import apiserver.Store;

/**
 * Steps the vitals tests share: the side menu to My Vitals, readings in the stand-in's store,
 * the activities the app starts, dialogs and a finger's swipe.
 */
final class Vitals {

    private Vitals() {
    }

    static void idleFor(long millis) {
        // Advances the main looper by millis and runs the tasks due in that time, so delayed UI
        // work finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /*
     * Home, then the side menu's My Vitals */
    static PatientVitalsFragment open(MainActivity main) {
        main.findViewById(R.id.head_menu).performClick();
        // Gives the menu a second before its item is clicked.
        idleFor(1000);
        main.findViewById(R.id.myvitals).performClick();
        idleFor(1000);
        AppDriver.waitUntil("My Vitals", () -> main.mFragment instanceof PatientVitalsFragment);
        return (PatientVitalsFragment) main.mFragment;
    }

    /*
     * The tab fragment of that class inside My Vitals */
    static <T extends Fragment> T tab(MainActivity main, Class<T> type) {
        // Also waits for the fragment's view, because callers read getView() at once.
        AppDriver.waitUntil("the tab " + type.getSimpleName(), () -> find(main, type) != null && find(main, type).getView() != null);
        return find(main, type);
    }

    private static <T extends Fragment> T find(MainActivity main, Class<T> type) {
        // The tabs are children of the fragment in R.id.container. If that container holds no
        // fragment yet, this chain throws NullPointerException rather than returning null.
        for (Fragment f : main.getSupportFragmentManager().findFragmentById(R.id.container).getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    static JsonObject reading(Store store, JsonObject patient, int sys, int dia, int rate, long secondsAgo) {
        // Returns the inserted row, so a test can later remove that same object from the store.
        // With secondsAgo 3600 the reading is dated one hour before now.
        return store.insert("vital", Store.obj("patient_id", Store.s(patient, "id"), "systolic", sys, "diastolic", dia,
                "heart_rate", rate, "date_time", Store.now() - secondsAgo, "source", "web"));
    }

    /*
     * Builds the activity that the given one started last, as Android would */
    static <T extends Activity> T started(Activity from, Class<T> type) {
        AppDriver.waitUntil(type.getSimpleName() + " started", () -> shadowOf(from).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the intent, unlike peek, so a later call sees the next
        // start. Building from the same intent passes its extras on.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String text(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    static String dialogText() {
        Dialog d = dialog();
        // Empty when there is no dialog or it was dismissed, so waitForDialog keeps waiting
        // instead of matching stale text.
        return d == null || !d.isShowing() ? "" : text(d.getWindow().getDecorView());
    }

    static void waitForDialog(String text) {
        AppDriver.waitUntil("a dialog saying \"" + text + "\"", () -> dialogText().contains(text));
    }

    private static void collect(View view, StringBuilder out) {
        // A view that is not VISIBLE is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            // Buttons are TextViews too, so their labels are collected.
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /*
     * A finger swipes the list's row from right to left */
    static void swipeLeft(RecyclerView list, int position) {
        // The row must already be bound; otherwise findViewHolderForAdapterPosition gives null and
        // this line throws.
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float y = row.getTop() + row.getHeight() / 2f;
        // Starts at 90% of the width. Ten moves of 8% each and the release end at 10%: for a width
        // of 1000, x goes 900, 820 … 100.
        float x = list.getWidth() * 0.9f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * list.getWidth() * 0.08f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x - list.getWidth() * 0.8f, y, 0));
        // Lets the swipe's follow-up work, such as the confirm dialog, run.
        idleFor(1000);
    }
}
