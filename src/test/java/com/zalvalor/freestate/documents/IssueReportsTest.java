/*
 * Sends an issue report with screenshots through the UI under Robolectric, then follows it to the
 * stored record, the list and the attachment viewer. pickScreenshot drives the form's photo
 * picker: clickText finds its Camera entry, and the captured camera intent is answered with a
 * coloured bitmap, so no camera is needed. The list and PdfActivity are then checked against the
 * file ids the store recorded for the uploads.
 */
package com.zalvalor.freestate.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zalvalor.freestate.AppDriver;
import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.activities.PdfActivity;
import com.zalvalor.freestate.fragments.ReportIssueFragment;
import com.zalvalor.freestate.fragments.ReportIssueListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import apiserver.Store;

/**
 * Issue reports from the side menu: a new report with screenshots added and removed through the
 * photo picker, sent and listed with its status; its attachment opens in PdfActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class IssueReportsTest {

    @Test
    public void aReportWithAScreenshotIsSentListedAndItsAttachmentOpens() {
        JsonObject patient = AppDriver.account("Secret12");
        String pid = Store.s(patient, "id");
        Store store = AppDriver.store();
        MainActivity main = AppDriver.home(patient);

        Screens.sideMenu(main, R.id.reportIssue);
        ReportIssueListFragment list = Screens.waitForFragment(main, ReportIssueListFragment.class);
        Screens.waitForText(list, "No issues reported");
        list.getView().findViewById(R.id.btnNew).performClick();
        ReportIssueFragment report = Screens.waitForFragment(main, ReportIssueFragment.class);
        View form = report.getView();

        // An empty form is refused first, with the summary alert.
        form.findViewById(R.id.btnSubmit).performClick();
        Screens.waitForAlert("Please add issue summary.").dismiss();

        ((EditText) form.findViewById(R.id.field1)).setText("Chat freezes");
        ((EditText) form.findViewById(R.id.field2)).setText("Sending a photo freezes the chat.");
        // containerImages holds one row per screenshot slot, and each pick below goes into the row
        // at a given index.
        LinearLayout rows = form.findViewById(R.id.containerImages);
        pickScreenshot(main, rows.getChildAt(0), Color.RED);
        AppDriver.waitUntil("the first screenshot uploaded", () -> AppDriver.text(rows).contains("images_0.jpeg"));
        // A pick into row 1 follows this tap, so a second row exists by then; the next tap on row
        // 0 leaves one row holding images_1, so that tap removed the first screenshot.
        rows.getChildAt(0).findViewById(R.id.action).performClick();
        pickScreenshot(main, rows.getChildAt(1), Color.BLUE);
        AppDriver.waitUntil("the second screenshot uploaded", () -> AppDriver.text(rows).contains("images_1.jpeg"));
        rows.getChildAt(0).findViewById(R.id.action).performClick();
        assertEquals(1, rows.getChildCount());
        assertTrue(AppDriver.text(rows).contains("images_1.jpeg"));

        form.findViewById(R.id.btnSubmit).performClick();
        Screens.waitForAlert("Thank you for reporting this issue.");
        JsonObject sent = store.first("issue_report", "user_id", pid);
        assertEquals("Chat freezes", Store.s(sent, "summary"));
        assertEquals("patient", Store.s(sent, "user_type"));
        // Both uploads stay in the store although one was removed from the form, and the report's
        // attachments field holds only the second file's id.
        List<JsonObject> files = store.where("file", "patient_id", pid);
        assertEquals(2, files.size());
        assertEquals(Store.s(files.get(1), "id"), Store.s(sent, "attachments"));

        ReportIssueListFragment listed = Screens.waitForFragment(main, ReportIssueListFragment.class);
        Screens.waitForText(listed, "Chat freezes");
        // open is the status text the listed report is expected to show.
        assertTrue(AppDriver.text(listed.getView()).contains("open"));
        RecyclerViewRows.row(listed.getView().findViewById(R.id.listView), 0).findViewById(R.id.tvDeviceVersion).performClick();
        // Robolectric records the started activity instead of launching it, so a PdfActivity is
        // built here from the recorded intent.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(PdfActivity.class.getName(), open.getComponent().getClassName());
        PdfActivity pdf = Robolectric.buildActivity(PdfActivity.class, open).setup().get();
        // The viewer is expected to load the second file's blob URL into its WebView.
        AppDriver.waitUntil("the file shown", () -> String.valueOf(shadowOf((WebView) pdf.findViewById(R.id.webView)).getLastLoadedUrl())
                .endsWith("blob/" + Store.s(files.get(1), "id")));
    }

    /*
     * The row's upload button, the picker's Camera, and the camera's answer */
    static void pickScreenshot(MainActivity main, View row, int color) {
        // The upload button opens a dialog whose Camera entry is found by its text.
        row.findViewById(R.id.btn).performClick();
        AppDriver.waitUntil("the picker", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Camera");
        // The picker started the camera for a result; answering with a bitmap in the data extra
        // finishes the pick, and the colour argument makes each shot differ.
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        Bitmap shot = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        shot.eraseColor(color);
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", shot));
        // The condition is always true, so the wait is used only for what it does before it
        // checks.
        AppDriver.waitUntil("the picked image", () -> true);
    }

    /**
     * Depth-first search for the first TextView whose text equals the given one exactly. It clicks
     * that view and returns the click's result, or false when no view matches; the caller ignores
     * the result.
     */
    private static boolean clickText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.performClick();
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (clickText(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
