/*
 * Shows the current patient's call history with a date-range and name filter. On creation the
 * range defaults to the last 30 days up to now. Each onStart loads the log with empty dates, while
 * Submit and typing in the name box load it for the chosen range in year-month-day form. Each load
 * clears the rows on screen, posts to patient/calllog, parses the reply with Gson into GetCallLog,
 * and rebuilds the RecyclerView adapter when history is present. A total amount is shown only for
 * an active subscription on the insurance plan. The start and end pickers update startDate and
 * endDate, and the date labels are what Submit checks.
 */
package com.zalvalor.freestate.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.adapter.CallLogListAdapter;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.models.calllog.CallLogData;
import com.zalvalor.freestate.models.calllog.GetCallLog;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.zalvalor.freestate.utils.GlobalMethods;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tsongkha.spinnerdatepicker.DatePicker;
import com.tsongkha.spinnerdatepicker.DatePickerDialog;
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link CallLogFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CallLogFragment extends MenuFragment {
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView listView;
    private CallLogListAdapter adapter;
    /**
     * Backing list for the adapter; created in setUpUiViews, cleared at the start of each load and
     * replaced by the parsed history on success.
     */
    private List<CallLogData> mList;
    private TextView start, end, totalPayment;
    private EditText etName;
    /**
     * Selected range: labels show these with DATE_FORMAT_MM_DD_YYYY and requests send them with
     * DATE_FORMAT_YYYY_MM_DD; setUpUiViews overwrites these initial values.
     */
    Date startDate = new Date();
    Date endDate = new Date();

    SwipeRefreshLayout swipeRefresh;

    public CallLogFragment() {
        // Required empty public constructor
    }

    public static CallLogFragment newInstance(String param1, String param2) {
        CallLogFragment fragment = new CallLogFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_call_log, container, false);
        baseInit("", CURRENT_SECTION.CALLLOG);
        // view must be assigned before setUp, whose lookups all go through it.
        setUp();
        setHeaderTitle();
        return view;

    }

    private void setHeaderTitle() {
        navTitleName.setText(getResources().getString(R.string.call_history));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loads on every onStart with empty date strings, so returning to this screen refetches
        // with no range and the current name text, not the range shown in the labels.
        getCallLog("", "");
    }

    private void setUp() {
        setUpHeaderMenu();
        setUpUiViews();
    }

    private void setUpHeaderMenu() {
        ImageView btnMyAccount = (ImageView) view.findViewById(R.id.account);
        btnMyAccount.setOnClickListener(v -> {
            showFragment2(new MyAccountFragment());
        });
        loadImage(btnMyAccount);
    }

    private void setUpUiViews() {
        Calendar c = Calendar.getInstance();
        // The default start is 30 days before the moment of creation, keeping the current time of
        // day, and the end is now.
        c.add(Calendar.DAY_OF_YEAR, -30);
        startDate = c.getTime();
        endDate = Calendar.getInstance().getTime();
        // Must exist before onStart's getCallLog, which calls mList.size().
        mList = new ArrayList<>();
        start = (TextView) view.findViewById(R.id.start);
        end = (TextView) view.findViewById(R.id.end);
        etName = (EditText) view.findViewById(R.id.etName);
        totalPayment = (TextView) view.findViewById(R.id.totalPayment);
        swipeRefresh = view.findViewById(R.id.swiperefresh);
        listView = (RecyclerView) view.findViewById(R.id.listView);
        listView.setHasFixedSize(true);
        swipeRefresh.setColorSchemeResources(R.color.refresh_progress_1,
                R.color.refresh_progress_2,
                R.color.refresh_progress_3);
        swipeRefresh.setOnRefreshListener(() -> {
            // The swipe spinner stops at once; getCallLog shows its own indicator, but only when
            // the list is empty.
            swipeRefresh.setRefreshing(false);
            // The request is built before the name box is cleared, so it still carries any typed
            // name; clearing afterwards does not fetch again because the watcher ignores empty
            // text.
            getCallLog("", "");
            etName.setText("");
            // The start label shows the stored startDate, which keeps any date picked earlier;
            // only the end label is reset to today, while endDate keeps its value.
            start.setText(GlobalMethods.getTimeFormatFromDate(startDate, GlobalMethods.DATE_FORMAT_MM_DD_YYYY));
            end.setText(GlobalMethods.getTimeFormatFromDate(Calendar.getInstance().getTime(), GlobalMethods.DATE_FORMAT_MM_DD_YYYY));
        });
        setClickListenerView();

        start.setText(GlobalMethods.getTimeFormatFromDate(startDate, GlobalMethods.DATE_FORMAT_MM_DD_YYYY));
        end.setText(GlobalMethods.getTimeFormatFromDate(Calendar.getInstance().getTime(), GlobalMethods.DATE_FORMAT_MM_DD_YYYY));

        etName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each non-empty edit fires a request, so typing "abc" issues three; deleting back
                // to empty fires none and leaves the last results.
                if (s.toString().length() > 0) {
                    getCallLog(GlobalMethods.getTimeFormatFromDate(startDate, GlobalMethods.DATE_FORMAT_YYYY_MM_DD),
                            GlobalMethods.getTimeFormatFromDate(endDate, GlobalMethods.DATE_FORMAT_YYYY_MM_DD));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void setClickListenerView() {
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The start picker opens on the current startDate and cannot go past today.
                Calendar minCalendar = Calendar.getInstance();
                minCalendar.setTime(startDate);
                Calendar maxCalendar = Calendar.getInstance();
                // Clearing the end label forces a new end choice: until one is picked, Submit
                // fails its empty-label check and shows the dialog, even though endDate still
                // holds its old value.
                end.setText("");
                new SpinnerDatePickerDialogBuilder()
                        .context(parent)
                        .callback(new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // Starts from now and replaces only year, month and day, so the
                                // stored date keeps the current time of day.
                                Calendar c = Calendar.getInstance();
                                c.set(Calendar.YEAR, year);
                                c.set(Calendar.MONTH, monthOfYear);
                                c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                startDate = c.getTime();
                                start.setText(GlobalMethods.getTimeFormatFromDate(startDate, GlobalMethods.DATE_FORMAT_MM_DD_YYYY));
                            }
                        })
                        .dialogTheme(R.style.DatePickerSpinner)
                        .spinnerTheme(R.style.DatePickerSpinner)
                        .maxDate(maxCalendar.get(Calendar.YEAR), maxCalendar.get(Calendar.MONTH), maxCalendar.get(Calendar.DAY_OF_MONTH))
                        .defaultDate(minCalendar.get(Calendar.YEAR), minCalendar.get(Calendar.MONTH), minCalendar.get(Calendar.DAY_OF_MONTH))
                        .build()
                        .show();
            }
        });

        view.findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both labels must be non-empty; the dates actually sent come from the startDate
                // and endDate fields.
                if (!TextUtils.isEmpty(start.getText().toString()) && !TextUtils.isEmpty(end.getText().toString())) {
                    getCallLog(GlobalMethods.getTimeFormatFromDate(startDate, GlobalMethods.DATE_FORMAT_YYYY_MM_DD),
                            GlobalMethods.getTimeFormatFromDate(endDate, GlobalMethods.DATE_FORMAT_YYYY_MM_DD));
                } else {
                    parent.simpleDialog("Select valid dates");
                }
            }
        });

        end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The end picker opens on today and cannot go before startDate.
                Calendar c = Calendar.getInstance();
                Calendar c1 = Calendar.getInstance();
                c1.setTime(startDate);

                new SpinnerDatePickerDialogBuilder()
                        .context(parent)
                        .callback(new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                Calendar c = Calendar.getInstance();
                                c.set(Calendar.YEAR, year);
                                c.set(Calendar.MONTH, monthOfYear);
                                c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                endDate = c.getTime();
                                end.setText(GlobalMethods.getTimeFormatFromDate(endDate, GlobalMethods.DATE_FORMAT_MM_DD_YYYY));
                            }
                        })
                        .dialogTheme(R.style.DatePickerSpinner)
                        .spinnerTheme(R.style.DatePickerSpinner)
                        .minDate(c1.get(Calendar.YEAR), c1.get(Calendar.MONTH), c1.get(Calendar.DAY_OF_MONTH))
                        .defaultDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
                        .build()
                        .show();
            }
        });
    }

    /**
     * Sets a vertical list layout and a new adapter over mList on each successful load.
     */
    private void setDatToList() {
        mLayoutManager = new LinearLayoutManager(parent, RecyclerView.HORIZONTAL, false);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new CallLogListAdapter(parent, mList);
        listView.setAdapter(adapter);
    }

    private void getCallLog(String startDate, String endDate) {
        // The indicator is shown only when no rows are on screen; with rows present the load runs
        // without it, though both callbacks still call hideIndicator.
        if (mList != null && mList.size() < 1) {
            parent.showIndicator();
        }
        RequestParams params = new RequestParams();
        params.put("patient_id", dataSingleton.getInstance().currentPatient.getId());
        params.put("start_date", startDate);
        params.put("end_date", endDate);
        if (!TextUtils.isEmpty(etName.getText().toString())) {
            params.put("name", etName.getText().toString().trim());
        }

        // Old rows are cleared before the request, so if the reply has no history or the request
        // fails, the list stays empty.
        if (mList.size() > 0) {
            mList.clear();
            listView.removeAllViews();
            listView.getAdapter().notifyDataSetChanged();
        }

        ARHTTPClient.post("patient/calllog", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseStatus) {
                Log.e("getCallLog", "=========getCallLog Response:============ " + responseStatus);
                try {
                    Gson gson = new Gson();
                    GetCallLog callLog = gson.fromJson(String.valueOf(responseStatus), GetCallLog.class);
                    // An empty or missing history leaves mList cleared and the adapter unchanged;
                    // a null data object throws and is caught below.
                    if (callLog.getData().getCallHistory() != null && callLog.getData().getCallHistory().size() > 0) {
                        mList = callLog.getData().getCallHistory();
                        setDatToList();
                        // The total is shown only when the status is none of noSubscription,
                        // canceled or error, a subscription object exists, and its stripe_plan
                        // equals "insurance" ignoring case; a missing stripe_plan throws and is
                        // caught.
                        if (dataSingleton.getInstance().currentStatus != dataSingleton.SubStatus.noSubscription &&
                                dataSingleton.getInstance().currentStatus != dataSingleton.SubStatus.canceled &&
                                dataSingleton.getInstance().currentStatus != dataSingleton.SubStatus.error &&
                                dataSingleton.getInstance().currentSubcription != null &&
                                dataSingleton.getInstance().currentSubcription.getString("stripe_plan").equalsIgnoreCase("insurance")) {
                            totalPayment.setText("TOTAL: $" + callLog.getData().getCallSummary().getTotalCallAmount());
                            totalPayment.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs after the try, so the indicator is hidden even when parsing or the plan
                // check throws.
                parent.hideIndicator();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // On failure nothing is reloaded; the list stays cleared from the start of the
                // call.
                parent.hideIndicator();
                Log.e("getCallLog", "=======getCallLog errorResponse:=========" + throwable.getMessage());
            }
        });
    }
}
