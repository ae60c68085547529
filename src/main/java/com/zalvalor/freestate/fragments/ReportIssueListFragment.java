/*
 * Lists the current patient's submitted issue reports and opens ReportIssueFragment from the New
 * button. The list is fetched from patient/issue-report each time the fragment starts and on every
 * swipe-to-refresh. The response is parsed with Gson into GetReportIssue; a non-empty result
 * replaces mList and setDatToList attaches a new adapter, and the "not available" label is shown
 * only when the list is empty. The header, parent and view come from MenuFragment through
 * baseInit.
 */
package com.zalvalor.freestate.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.adapter.ReportIssueListAdapter;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.models.reportissue.GetReportIssue;
import com.zalvalor.freestate.models.reportissue.ReportIssueData;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportIssueListFragment extends MenuFragment {


    private ReportIssueListAdapter adapter;
    private RecyclerView listView;
    private RecyclerView.LayoutManager mLayoutManager;
    private List<ReportIssueData> mList;
    SwipeRefreshLayout swipeRefresh;

    /**
     * setUpUiViews resets these to a window running from 30 days before now up to now.
     */
    Date startDate = new Date(),
            endDate = new Date();

    public ReportIssueListFragment() {
    }

    public static ReportIssueListFragment newInstance(String param1, String param2) {
        ReportIssueListFragment fragment = new ReportIssueListFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_report_issue_list, container, false);
        // Runs before setUp, which relies on the inherited view, parent and navTitleName fields.
        baseInit("",CURRENT_SECTION.REPORT_ISSUE);
        setUp();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fetching in onStart reloads the list each time this screen becomes visible again, for
        // example after returning from ReportIssueFragment.
        getReportLog();
    }

    /**
     * This method sets up fragment view
     */
    private void setUp() {
        setUpHeaderMenu();
        setUpUiViews();
    }
    /**
     * This method sets up fragment's header
     */
    private void setUpHeaderMenu() {
        ImageView account = (ImageView) view.findViewById(R.id.account);
        account.setOnClickListener(view -> showFragment2(new MyAccountFragment()));
        loadImage(account);
        setHeaderTitle();
    }

    /**
     * This method sets toolbar title
     */
    private void setHeaderTitle() {
        navTitleName.setText(getResources().getString(R.string.report_issue));
    }

    /**
     * This method sets up fragment's ui elements
     */
    private void setUpUiViews() {
        Calendar c = Calendar.getInstance();
        // For example, if today is the 31st of a month, startDate becomes the 1st of that month at
        // the current time of day.
        c.add(Calendar.DAY_OF_YEAR, -30);
        startDate = c.getTime();

        endDate = Calendar.getInstance().getTime();

        // mList must exist before onStart calls getReportLog, which reads its size.
        mList = new ArrayList<>();
        swipeRefresh = view.findViewById(R.id.swiperefresh);
        listView = view.findViewById(R.id.listView);
        listView.setHasFixedSize(true);
        swipeRefresh.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2,
                R.color.refresh_progress_3);
        swipeRefresh.setOnRefreshListener(() -> {
            // The swipe spinner is stopped at once, and the progress indicator shows the reload
            // instead.
            swipeRefresh.setRefreshing(false);
            getReportLog();
        });

        view.findViewById(R.id.btnNew).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parent.replaceFragmentAddBackstack(new ReportIssueFragment());
            }
        });
    }

    /**
     * This method sets the adapter that fills the issue list
     */
    private void setDatToList() {
        mLayoutManager = new LinearLayoutManager(parent, LinearLayoutManager.HORIZONTAL, false);
        // The vertical manager built from getActivity is the one attached to the list.
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));

        adapter = new ReportIssueListAdapter(parent, mList);
        listView.setAdapter(adapter);
    }

    /**
     * This method fetches the reported issues from the api.
     */
    private void getReportLog() {
        parent.showIndicator();
        RequestParams params = new RequestParams();
        // Old entries are cleared before the request, so a refresh that returns nothing leaves the
        // list empty.
        if (mList.size() > 0) {
            mList.clear();
            listView.removeAllViews();
            if (listView.getAdapter() != null) {
                listView.getAdapter().notifyDataSetChanged();
            }
        }
        // Builds the query by hand, for example "user_id=42&user_type=patient"; this needs
        // currentPatient to be set.
        String where = "user_id="+ dataSingleton.getInstance().currentPatient.getId()+
                "&user_type="+"patient";

        ARHTTPClient.get("patient/issue-report?" + where, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("getReportLog", "=========getReportLog Response received============");
                try {
                    // Any parse problem, including a null data object, is caught and printed, and
                    // the indicator is still hidden after the try block.
                    GetReportIssue getReportIssue = new Gson().fromJson(String.valueOf(response), GetReportIssue.class);
                    // When the server list is null or empty, mList stays as the cleared list, so
                    // the label below becomes visible.
                    if (getReportIssue.getData().getIssueReport() != null && getReportIssue.getData().getIssueReport().size() > 0) {
                        // The reference is replaced with the server list, and setDatToList builds
                        // a new adapter around it.
                        mList = getReportIssue.getData().getIssueReport();
                        setDatToList();
                    }
                    if (mList.size() > 0) {
                        view.findViewById(R.id.lblIssueNotAvailable).setVisibility(View.GONE);
                    } else {
                        view.findViewById(R.id.lblIssueNotAvailable).setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                parent.hideIndicator();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                parent.hideIndicator();
                Log.e("getReportLog", "=======getReportLog errorResponse:=========" + (throwable != null ? throwable.getMessage() : null));
            }

            // The remaining overloads only hide the indicator, so it is dismissed whatever form
            // the response takes.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                parent.hideIndicator();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                parent.hideIndicator();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                parent.hideIndicator();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                parent.hideIndicator();
            }
        });
    }
}
