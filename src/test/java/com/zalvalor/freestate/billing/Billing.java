package com.zalvalor.freestate.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvalor.freestate.AppDriver;
import com.zalvalor.freestate.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Helpers of the billing tests: taps, the texts of the latest dialog, and the activity the app
 * started last, run as Android would until it finishes.
 */
final class Billing {

    private Billing() {
    }

    static void tap(MainActivity main, int id) {
        main.findViewById(id).performClick();
        AppDriver.waitUntil("the tap", () -> true);
    }

    /* A side-menu row: the menu slides for a while before the screen opens */
    static void menu(MainActivity main, int id) {
        tap(current(main).getView().findViewById(com.zalvalor.freestate.R.id.head_menu));
        // One second of main-looper time for the menu to slide open, and again below for it to
        // close before the screen is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        tap(main, id);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    static void tap(View view) {
        view.performClick();
        AppDriver.waitUntil("the tap", () -> true);
    }

    /* The texts of the dialogs showing, or "" when none shows */
    static String dialogText() {
        StringBuilder text = new StringBuilder();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                text.append(AppDriver.text(dialog.getWindow().getDecorView()));
            }
        }
        return text.toString();
    }

    /* Taps a view of the latest dialog */
    static void tapInDialog(int id) {
        tap(ShadowDialog.getLatestDialog().findViewById(id));
    }

    static void dismissDialogs() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                d.dismiss();
            }
        }
        // Clearing Robolectric's record makes later getLatestDialog and getShownDialogs calls see
        // only new dialogs.
        ShadowDialog.reset();
    }

    /* The screen shown in main's container */
    static androidx.fragment.app.Fragment current(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(com.zalvalor.freestate.R.id.container);
    }

    /* A field of a screen, to wait for its request's answer */
    static Object field(Object screen, String name) {
        try {
            java.lang.reflect.Field f = screen.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /* The plan row named name (as the list shows it) ticked, once the plans have loaded */
    static void choosePlan(MainActivity main, String name) {
        View[] found = new View[1];
        // The row is taken inside the wait so the list is read only once the plans are shown.
        AppDriver.waitUntil("the plan " + name, () -> (found[0] = planRow(main, name)) != null);
        tap(found[0].findViewById(com.zalvalor.freestate.R.id.cbPlan));
    }

    private static View planRow(MainActivity main, String name) {
        ViewGroup list = current(main).getView().findViewById(com.zalvalor.freestate.R.id.container);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(com.zalvalor.freestate.R.id.header_title4);
            // The title must equal the name exactly; a partial match is not taken.
            if (title != null && title.getText().toString().equals(name)) {
                return row;
            }
        }
        return null;
    }

    /* Main goes behind the activity it started, which runs as Android would until it finishes; then main is back */
    static <T extends Activity> T visit(MainActivity main, Class<T> type, java.util.function.Consumer<T> user) {
        ActivityController<T> other = started(main, type);
        android.app.Instrumentation inst = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        // Main pauses and stops only after the other activity is resumed, as when one opens on
        // top.
        inst.callActivityOnPause(main);
        inst.callActivityOnStop(main);
        user.accept(other.get());
        AppDriver.waitUntil(type.getSimpleName() + " to finish", () -> other.get().isFinishing());
        // The finishing activity pauses, main comes back, and only then does the other stop and be
        // destroyed, as Android orders it.
        other.pause();
        inst.callActivityOnRestart(main);
        inst.callActivityOnStart(main);
        inst.callActivityOnResume(main);
        other.stop().destroy();
        AppDriver.waitUntil("main back", () -> true);
        return other.get();
    }

    /* The list row of the shown screen that holds a name */
    static View row(MainActivity main, String name) {
        // Climbs from the exactly matching text to the view directly inside the list, which is the
        // whole row.
        View row = find(current(main).getView(), name);
        while (row != null && !(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView
                || row.getParent() instanceof android.widget.AdapterView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    private static View find(View view, String name) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(name)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /* Picks an item of the popup menu shown last */
    static void popupItem(String title) {
        android.widget.PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        android.widget.ListView list = findList(popup.getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(title)) {
                // The item is clicked with no row view, which is enough for the menu's item
                // listener.
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                AppDriver.waitUntil("the item", () -> true);
                return;
            }
        }
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.append(list.getAdapter().getItem(i)).append("; ");
        }
        // Lists every item so a wrong title is easy to see.
        throw new AssertionError("No item " + title + " in " + items);
    }

    private static android.widget.ListView findList(View view) {
        if (view instanceof android.widget.ListView) {
            return (android.widget.ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.widget.ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /* Sets the date of the date dialog shown last and taps OK */
    static void pickDate(int year, int month, int day) {
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        android.widget.DatePicker picker = findPicker(dialog.getWindow().getDecorView());
        picker.updateDate(year, month, day);
        tap(dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE));
    }

    private static android.widget.DatePicker findPicker(View view) {
        if (view instanceof android.widget.DatePicker) {
            return (android.widget.DatePicker) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.widget.DatePicker found = findPicker(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /* Types into the card form of CardActivity and taps done */
    static void enterCard(Activity card, String number, String expiry, String cvc) {
        // The fields are taken by position: child 0 is the number, 1 the expiry, 2 the CVC.
        ViewGroup form = card.findViewById(com.zalvalor.freestate.R.id.card_multiline_widget);
        ((android.widget.EditText) form.getChildAt(0)).setText(number);
        ((android.widget.EditText) form.getChildAt(1)).setText(expiry);
        ((android.widget.EditText) form.getChildAt(2)).setText(cvc);
        tap(card.findViewById(com.zalvalor.freestate.R.id.done));
    }

    /* Starts the activity the app asked for last, as Android would, in front of main */
    static <T extends Activity> ActivityController<T> started(MainActivity main, Class<T> type) {
        // Unlike Screen.started this does not wait, so the activity must already have been asked
        // for; the intent is used up.
        Intent intent = shadowOf(main).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("Not started: " + type.getSimpleName() + " but " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup();
    }
}
