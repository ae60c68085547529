/*
 * Gives the insurance and medical-history tests one-line screen actions built on Robolectric's
 * shadows. Every tap idles the main looper right after, so work the tap posts has run before the
 * caller asserts. Typing sets text directly and does not idle. The dialog helpers act on the
 * latest dialog Robolectric recorded. The view searches walk the hierarchy depth-first and return
 * the first match or null.
 */
package com.zalvalor.freestate.insurance;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvalor.freestate.AppDriver;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * What the insurance and medical-history tests do on screen: tap, type, pick a date or a photo,
 * answer a dialog, let time pass.
 */
final class Screens {

    private Screens() {
    }

    static void click(View view) {
        view.performClick();
        // Runs everything queued on the main looper, so the effects of the tap are visible when
        // click returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    /**
     * Sets the text in a single call and does not idle the looper; work the change queues runs at
     * the next click.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /**
     * Fails with ClassCastException if the view is not a TextView, and with NullPointerException
     * if the id is not found.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Advances the main looper's clock by millis and runs the tasks that become due, for work
     * posted with a delay.
     */
    static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /*
     * Taps a date field and picks the date in the dialog it opens (month 1-12) */
    static void pickDate(Activity activity, int id, int year, int month, int day) {
        click(activity, id);
        // The date field must open an AlertDialog; the latest one recorded is taken as its picker.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) find(dialog.getWindow().getDecorView(), DatePicker.class)).updateDate(year, month - 1, day);
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /*
     * Taps a row's Upload button, takes a photo with the camera and waits until it is uploaded */
    static void takePhoto(Activity activity, View uploadButton) {
        click(uploadButton);
        // The upload tap must open a dialog with a button labelled Camera, matched ignoring case.
        click(buttonWithText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Camera"));
        // Tapping Camera must have started an activity for result; its intent is passed back so
        // the result answers that request.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // The camera result is RESULT_OK with a 40 by 30 ARGB_8888 bitmap in the data extra.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        // The photo counts as uploaded once no Uploading... text remains anywhere on screen.
        AppDriver.waitUntil("the upload", () -> !AppDriver.screenText(activity).contains("Uploading..."));
    }

    /*
     * The message of the latest alert, after the app's requests are answered */
    static String alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns an empty string when there is no dialog or it has no message view, so waitUntil
        // can poll it before any alert opens; unlike dialogText, it also reads a dialog that has
        // been dismissed.
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /*
     * What the latest dialog shows */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed latest dialog yields an empty string, so its old text never satisfies a
        // wait.
        if (dialog == null || !dialog.isShowing()) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        texts(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void texts(View view, StringBuilder text) {
        if (view instanceof TextView) {
            // Buttons and EditTexts are TextViews too, so their labels and contents are collected,
            // each followed by a newline.
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    static void tapInLatestDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // If no button has the text, buttonWithText returns null and click fails with
        // NullPointerException.
        click(buttonWithText(dialog.getWindow().getDecorView(), text));
    }

    static Button buttonWithText(View root, String text) {
        // The label is matched ignoring case, so "YES" also finds a button labelled Yes.
        if (root instanceof Button && ((Button) root).getText().toString().equalsIgnoreCase(text)) {
            return (Button) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button b = buttonWithText(((ViewGroup) root).getChildAt(i), text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    static View find(View root, Class<?> type) {
        if (type.isInstance(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), type);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }
}
