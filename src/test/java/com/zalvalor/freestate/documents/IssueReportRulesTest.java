/*
 * Walks the issue form under Robolectric to check two rules. A summary alone is refused with an
 * alert and nothing reaches the store. Once a description is added, the report is accepted and
 * listed, and tapping its attachment field gives a toast because it has no screenshots.
 */
package com.zalvalor.freestate.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import com.google.gson.JsonObject;
import com.zalvalor.freestate.AppDriver;
import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.fragments.ReportIssueFragment;
import com.zalvalor.freestate.fragments.ReportIssueListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import apiserver.Store;

/**
 * The issue reports' rules: a report needs a description, and a report without screenshots has no
 * attachment to open.
 */
@RunWith(RobolectricTestRunner.class)
public class IssueReportRulesTest {

    @Test
    public void aReportNeedsADescriptionAndOneWithoutScreenshotsHasNoAttachment() {
        JsonObject patient = AppDriver.account("Secret12");
        Store store = AppDriver.store();
        MainActivity main = AppDriver.home(patient);
        Screens.sideMenu(main, R.id.reportIssue);
        Screens.waitForFragment(main, ReportIssueListFragment.class).getView().findViewById(R.id.btnNew).performClick();
        ReportIssueFragment report = Screens.waitForFragment(main, ReportIssueFragment.class);

        ((EditText) report.getView().findViewById(R.id.field1)).setText("Slow start");
        report.getView().findViewById(R.id.btnSubmit).performClick();
        Screens.waitForAlert("Please enter description").dismiss();
        // No issue_report row exists for this user yet, so the refusal stopped the request.
        assertNull(store.first("issue_report", "user_id", Store.s(patient, "id")));

        ((EditText) report.getView().findViewById(R.id.field2)).setText("The app takes long to open.");
        report.getView().findViewById(R.id.btnSubmit).performClick();
        Screens.waitForAlert("Thank you for reporting this issue.").dismiss();
        ReportIssueListFragment list = Screens.waitForFragment(main, ReportIssueListFragment.class);
        Screens.waitForText(list, "Slow start");
        // tvDeviceVersion is the row view that opens the attachment in this list.
        RecyclerViewRows.row(list.getView().findViewById(R.id.listView), 0).findViewById(R.id.tvDeviceVersion).performClick();
        assertEquals("No Attachment.", ShadowToast.getTextOfLatestToast());
    }
}
