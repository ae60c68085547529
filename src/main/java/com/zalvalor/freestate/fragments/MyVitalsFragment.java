/*
 * Shows a patient's blood pressure readings for a date range as a paged list or as a line chart,
 * and lets the user delete readings or push synced readings to the server. Each fetch replaces
 * dataReversed with the server's readings, resets to page 1, and copies one ten-item page into
 * data, which the adapter displays directly. The adapter's header row holds the date pickers, the
 * list/graph toggle, the paging arrows and the chart, and each toggle or page change re-renders
 * through notifyDataSetChanged. batchSync pairs blood pressure and heart-rate points from the
 * shared singleton by time bucket and posts them as one batch, then reloads the readings.
 */
package com.zalvalor.freestate.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.GoogleFitActivity;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.application.Global;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.zalvalor.freestate.utils.GlobalMethods;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.EntryXComparator;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.Field;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tsongkha.spinnerdatepicker.DatePicker;
import com.tsongkha.spinnerdatepicker.DatePickerDialog;
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment state is read and changed both by its own methods and by the inner adapter's click
 * handlers, so fields here act as shared state between the list, the header controls and the
 * network callbacks.
 */
public class MyVitalsFragment extends Fragment {
    View view;
    MainActivity parent;
    RecyclerView listView;
    RecyclerViewAdapter adapter;

    /**
     * Holds only the current page. The adapter keeps this same list object, so it must be changed
     * in place with clear and add, never reassigned, or the adapter would keep showing the old
     * list.
     */
    ArrayList<JSONObject> data = new ArrayList<JSONObject>();
    /**
     * Every reading returned by the last fetch, in the order the server sent them. Paging slices
     * it and the chart plots all of it, not just the current page.
     */
    ArrayList<JSONObject> dataReversed = new ArrayList<JSONObject>();
    /**
     * The slice of dataReversed for the current page, copied into data by setDataFromPaging.
     */
    ArrayList<JSONObject> dataReversedPaged = new ArrayList<JSONObject>();
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * Query range for getMyVitals. endDate starts at creation time and startDate is moved back 30
     * days in onCreateView.
     */
    Date startDate = new Date();
    Date endDate = new Date();

    /**
     * True shows the paged list with one row per reading, false shows the chart in the header
     * only. getItemCount depends on it.
     */
    boolean listSelected = true;

    View header;

    /**
     * One-based page index, reset to 1 on every fetch.
     */
    int currentPage = 1;
    int totalPages = 0;
    int totalItems = 0;
    /**
     * Page size used by both the page count and the slice bounds.
     */
    int MAXPERPAGE = 10;
    String pageTitle = "";
    /**
     * The paging arrows only act when these flags are set, and the navigate methods check the page
     * bounds again.
     */
    boolean nextPageEnabled = false;
    boolean prevPageEnabled = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_my_vitals, container, false);

        // The cast assumes the fragment is hosted by MainActivity, whose indicator, dialog and
        // fragment methods are used throughout.
        parent = (MainActivity) getActivity();

        listView = (RecyclerView) view.findViewById(R.id.listView);
        listView.setHasFixedSize(true);

        // setupViews needs parent set first, since it builds the adapter and layout manager from
        // it.
        setupViews();

        // Sets the default range to the last 30 days, from 30 days ago to endDate's current time.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -30);
        startDate = c.getTime();

        // Opens the manual entry screen on the back stack so back returns here, where onStart
        // reloads the readings.
        view.findViewById(R.id.addentry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.replaceFragmentAddBackstack(new BloodPressureReadingFragment());
            }
        });

        view.findViewById(R.id.sync).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores this fragment in the shared singleton before starting the Google Fit
                // screen, so code holding the singleton can reach this instance and its public
                // batchSync.
                dataSingleton.getInstance().myVitals = MyVitalsFragment.this;
                Intent intent = new Intent(getActivity(), GoogleFitActivity.class);
                startActivity(intent);
            }
        });

        return view;
    }

    /**
     * Reloads on every start, including returning from the add or sync screens, so the list
     * reflects new entries.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Posting defers the fetch until the current main-thread work, such as the start of the
        // lifecycle, has finished.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                getMyVitals();
            }
        });
    }

    /**
     * Asks for confirmation before deleting the reading at index in data, the current page. The
     * swiped row stays drawn off to the side until the adapter is notified, so every way out of
     * the dialog calls notifyDataSetChanged to rebind it in place.
     */
    private void deleteReading(final int index) {
        final Dialog dialog = new Dialog(parent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog2);
        TextView message = (TextView) dialog.findViewById(R.id.txt_dia);
        message.setText("ARE YOU SURE YOU WANT TO REMOVE THIS READING?");
        Button btnDialogOk = (Button) dialog.findViewById(R.id.btn_no);
        // The button with id btn_no cancels: it only closes the dialog and restores the swiped
        // row.
        btnDialogOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                adapter.notifyDataSetChanged();
            }
        });

        Button btnDialogOk2 = (Button) dialog.findViewById(R.id.btn_yes);
        btnDialogOk2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                adapter.notifyDataSetChanged();
                // The reading is looked up in data, the current page, so the index from the swipe
                // callback must already exclude the header row.
                deleteReadingConfirm(data.get(index));
            }
        });

        // Copies the dialog window's attributes so only width and height change. They are applied
        // after show to make the dialog full width.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        // Cancelling is switched on only after show, and onCancel restores the swiped row as the
        // no button does.
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialog.dismiss();
                adapter.notifyDataSetChanged();
            }
        });
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Deletes one reading on the server by its id and reloads the list when the response's result
     * is success. Any other result only hides the indicator, and a failed request shows the error
     * text built by Global from the error body.
     */
    private void deleteReadingConfirm(JSONObject object) {
        RequestParams params = new RequestParams();
        // The delete request carries a reason parameter holding a single space.
        params.put("reason", " ");
        // If the object has no id, the request goes to the collection path with an empty id.
        String id = "";
        try {
            id = object.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The indicator is hidden in both callbacks, so it stays up until the request returns.
        parent.showIndicator();
        ARHTTPClient.delete("vitals/blood-pressure/" + id, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                String result = "";
                TinyDB tinyDB = new TinyDB(parent);

                Log.w("rsp", response.toString());

                try {
                    result = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                parent.hideIndicator();
                // The comparison ignores case, and an absent result leaves an empty string, which
                // does not match.
                if (result.equalsIgnoreCase("success")) {
                    getMyVitals();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                parent.hideIndicator();
                parent.simpleDialog(((Global) parent.getApplication()).getErrorString(errorResponse));
            }
        });
    }

    /**
     * Posts one reading as form parameters tagged with source googlefit. timestamp must be a
     * decimal string of seconds, because Long.parseLong throws NumberFormatException on anything
     * else.
     */
    private void submitEntry(int sys, int dias, int rate, String timestamp) {
        RequestParams params = new RequestParams();
        params.put("systolic", sys);
        params.put("diastolic", dias);
        params.put("heart_rate", rate);
        params.put("source", "googlefit");
        params.put("date_time", Long.parseLong(timestamp));

        ARHTTPClient.post("vitals/blood-pressure", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

            }
        });
    }

    /**
     * Posts several readings in one request as a JSON body of the form {"entries": [ ... ]}, each
     * entry having systolic, diastolic, heart_rate, source and date_time. On success it refetches
     * so the new readings appear, and failures are ignored.
     */
    private void submitEntry(ArrayList<BPPoint> pts) {
        JSONArray array = new JSONArray();
        for (BPPoint pt : pts) {
            int sys = pt.bpSystolic;
            int dias = pt.bpDiastolic;
            int rate = pt.bpRate;
            String timestamp = pt.timestamp;

            JSONObject object = new JSONObject();
            try {
                object.put("systolic", sys);
                object.put("diastolic", dias);
                object.put("heart_rate", rate);
                object.put("source", "googlefit");
                // timestamp holds whole seconds as text, for example "1700000050", and is sent as
                // a number.
                object.put("date_time", Long.parseLong(timestamp));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            array.put(object);
        }
        JSONObject object = new JSONObject();
        try {
            object.put("entries", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ARHTTPClient.post("vitals/blood-pressure/batch", object, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                getMyVitals();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

            }
        });
    }

    /**
     * Builds the vertical list, binds the adapter to the shared data list, and attaches
     * swipe-left-to-delete.
     */
    private void setupViews() {
        header = (LinearLayout) parent.getLayoutInflater().inflate(R.layout.list_mydoctors_header, null);
        listView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(parent, RecyclerView.HORIZONTAL, false);

        listView.setLayoutManager(new LinearLayoutManager(parent));
        // The adapter receives the data list itself, not a copy, which is why paging changes data
        // in place.
        adapter = new RecyclerViewAdapter(data, parent);
        listView.setAdapter(adapter);

        // No drag directions and only left swipes are enabled, so onMove is never used for
        // reordering.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // Row 0 is the header, so the row's reading is at index position - 1 of data.
                deleteReading(viewHolder.getAdapterPosition() - 1);
            }

            // Paints a red strip over the uncovered part of a swiped row and writes Remove in the
            // middle of it. For a left swipe with dX = -200 and a right edge at 1080, the strip
            // spans 880 to 1080 and the text is centred at x = 1080 + 10 - 100 = 990.
            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    View itemView = viewHolder.itemView;
                    Paint paint = new Paint();
                    paint.setColor(Color.parseColor("#f64323"));
                    // A positive dX would be a right swipe, which the callback does not allow, so
                    // the else branch is the one used in practice.
                    if (dX > 0) {
                        c.drawRect((float) itemView.getLeft(),
                                (float) itemView.getTop(), dX,
                                (float) itemView.getBottom(), paint);
                    } else {
                        c.drawRect((float) itemView.getRight() + dX,
                                (float) itemView.getTop(),
                                (float) itemView.getRight(),
                                (float) itemView.getBottom(), paint);
                    }
                    Paint paint2 = new Paint();
                    paint2.setColor(Color.WHITE);
                    // 17sp is converted to pixels with the screen density so the label scales like
                    // other text.
                    paint2.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 17, getResources().getDisplayMetrics()));
                    paint2.setTextAlign(Paint.Align.CENTER);
                    // The vertical position is the row's middle plus 10 pixels, which lowers the
                    // text's baseline toward the centre of the row.
                    c.drawText("Remove", (float) itemView.getRight() + 10 + (dX / 2),
                            (itemView.getTop() + itemView.getBottom()) / 2 + 10,
                            paint2);
                    super.onChildDraw(c, recyclerView, viewHolder, dX,
                            dY, actionState, isCurrentlyActive);
                }
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Returning no directions keeps the header row from being swiped. The instanceof
                // check works because ViewHolderHeader is a subclass of the row holder.
                if (viewHolder instanceof RecyclerViewAdapter.ViewHolderHeader) {
                    return 0;
                }
                return super.getSwipeDirs(recyclerView, viewHolder);
            }

        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(listView);
    }

    /**
     * Fetches the current patient's blood pressure readings for the selected range and hands them
     * to handleEntries on success. Failures are ignored, which leaves the previous page on screen.
     */
    private void getMyVitals() {
        RequestParams params = new RequestParams();
        // Dates are sent as day strings such as 2024-01-31 formatted in the device time zone. The
        // patient's time zone goes as a separate query parameter for the server to use.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        String start = sdf.format(startDate);

        Calendar c2 = Calendar.getInstance();
        c2.setTime(endDate);

        String end = sdf.format(c2.getTime());

        // The query is built by string concatenation, so the time zone string goes into the URL as
        // it is, without encoding.
        ARHTTPClient.get("vitals/blood-pressure?patient=" + dataSingleton.getInstance().currentPatient.getId() + "&from=" + start + "&to=" + end + "&timezone=" + dataSingleton.getInstance().currentPatient.getTimezone(), params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                String result = "";

                Log.w("rsp", response.toString());

                try {
                    result = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                TinyDB tinyDB = new TinyDB(parent);

                // Entries are only replaced on a success result, so a response with any other
                // result keeps the current list.
                if (result.equalsIgnoreCase("success")) {
                    try {
                        // With org.json, a missing data object or blood_pressure array throws
                        // JSONException here and is logged, so nothing is changed.
                        JSONArray array = response.getJSONObject("data").getJSONArray("blood_pressure");
                        if (array == null) array = new JSONArray();
                        handleEntries(array);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

            }
        });
    }

    /**
     * Replaces the full reading list with the array, goes back to page 1, then recomputes the page
     * count and copies page 1 into data before refreshing the list. The objects appended to data
     * here are discarded when setDataFromPaging clears data and refills it with the page.
     */
    private void handleEntries(JSONArray array) {
        dataReversed.clear();
        currentPage = 1;
        for (int i = 0; i < array.length(); i++) {
            try {
                // An element that is not a JSON object is logged and skipped, so the counts below
                // only include the readable readings.
                data.add(array.getJSONObject(i));
                dataReversed.add(array.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Order matters: setCurrentPaging sets totalItems and totalPages, which setDataFromPaging
        // needs to compute the slice.
        setCurrentPaging();
        setDataFromPaging();

        adapter.notifyDataSetChanged();
    }

    /**
     * Copies the current page of dataReversed into data and updates the page label. It relies on
     * totalItems, totalPages and currentPage already set by setCurrentPaging.
     */
    private void setDataFromPaging() {
        if (totalItems > 0) {
            pageTitle = "Page " + currentPage + " of " + totalPages;

            if (currentPage < totalPages) nextPageEnabled = true;

            // Slice bounds for a one-based page. With 25 readings on page 3, start is 20 and end
            // is 30, which is clamped to 25 below, giving 5 rows.
            int startIndex = ((currentPage * MAXPERPAGE) - MAXPERPAGE);
            int endIndex = ((currentPage * MAXPERPAGE));
            // On a full last page, such as 20 readings on page 2, end is 20 and the check 20 > 19
            // sets it to 20 again, so it stays within bounds.
            if (endIndex > (totalItems - 1)) {
                endIndex = totalItems;
            }
            // subList is a view of dataReversed, so it is copied into its own list so later
            // changes to dataReversed do not affect the page.
            dataReversedPaged = new ArrayList<JSONObject>(dataReversed.subList(startIndex, endIndex));

            if (currentPage > 1) prevPageEnabled = true;
        } else {
            prevPageEnabled = false;
            nextPageEnabled = false;
            pageTitle = "Page 1 of 1";
            // No readings: the last page shown must not be refilled below.
            dataReversedPaged.clear();
        }

        // Refills data in place so the adapter, which holds the same list, sees the new page.
        data.clear();
        for (int i = 0; i < dataReversedPaged.size(); i++) {
            data.add(dataReversedPaged.get(i));
        }
    }

    /**
     * Sets totalItems from dataReversed and totalPages as the page count rounded up, along with
     * the label and paging flags. With 25 readings, 25 / 10 = 2 and the remainder 5 adds a page,
     * giving 3.
     */
    private void setCurrentPaging() {
        totalItems = dataReversed.size();
        if (totalItems > 0) {
            totalPages = (totalItems / MAXPERPAGE);
            if (totalItems % MAXPERPAGE >= 1) totalPages++;

            pageTitle = "Page " + currentPage + " of " + totalPages;

            if (currentPage < totalPages) nextPageEnabled = true;

            if (currentPage > 1) prevPageEnabled = true;
        } else {
            prevPageEnabled = false;
            nextPageEnabled = false;
            pageTitle = "Page 1 of 1";
        }
    }

    /**
     * Row 0 is the header with the range, the toggle, the paging controls and the chart. Rows from
     * 1 on show the reading at position - 1 in the list passed to the constructor.
     */
    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {
        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ITEM = 1;
        private Context context;
        /**
         * The fragment's data list itself, the current page, read at bind time.
         */
        private ArrayList<JSONObject> recyclerViewItems;

        public RecyclerViewAdapter(ArrayList<JSONObject> recyclerViewItems, Context context) {
            this.context = context;
            this.recyclerViewItems = recyclerViewItems;
        }

        @Override
        public RecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_HEADER) {
                // Inflate your layout and pass it to view holder
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.myvitals_header_new, parent, false);
                return new ViewHolderHeader(v);
            }

            View list = LayoutInflater.from(parent.getContext()).inflate(R.layout.myvitals_list_item_new, parent, false);
            return new ViewHolder(list);
        }

        /**
         * Position 0 is the header and every other position is a reading row.
         */
        @Override
        public int getItemViewType(int position) {
            if (isPositionHeader(position))
                return TYPE_HEADER;

            return TYPE_ITEM;
        }

        /**
         * Binds the header or a reading row. For the header it reattaches every listener on each
         * bind and builds the chart data again from scratch, so the header reflects the fragment
         * fields as they are when notifyDataSetChanged runs.
         */
        @Override
        public void onBindViewHolder(final RecyclerViewAdapter.ViewHolder holder, int position) {
            // ViewHolderHeader extends ViewHolder, so the header must be checked for first.
            if (holder instanceof ViewHolderHeader) {
                final ViewHolderHeader tempHolder = (ViewHolderHeader) holder;
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

                String start = sdf.format(startDate);
                String end = sdf.format(endDate);

                tempHolder.start.setText(start);
                tempHolder.end.setText(end);

                // Each toggle sets listSelected and notifies the adapter, which changes
                // getItemCount and rebinds the header in the chosen mode.
                tempHolder.list.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listSelected = true;
                        tempHolder.viewBloodPressure.setVisibility(View.VISIBLE);
                        tempHolder.viewGraph.setVisibility(View.GONE);
                        adapter.notifyDataSetChanged();
                    }
                });
                tempHolder.graph.setOnClickListener(view -> {
                    listSelected = false;
                    tempHolder.viewBloodPressure.setVisibility(View.GONE);
                    tempHolder.viewGraph.setVisibility(View.VISIBLE);
                    adapter.notifyDataSetChanged();
                });

                // In list mode the paging bar shows the label computed by the paging methods. In
                // graph mode the chart and zoom controls are shown instead.
                if (listSelected) {
                    tempHolder.paging.setVisibility(View.VISIBLE);
                    tempHolder.chart.setVisibility(View.GONE);
                    tempHolder.tvZoomOut.setVisibility(View.GONE);
                    tempHolder.tvZoomIn.setVisibility(View.GONE);

                    tempHolder.currentPageLabel.setText(pageTitle);

                    // The arrow handlers read the flags at click time, not bind time, and the
                    // navigate methods check the page bounds again.
                    tempHolder.leftBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (prevPageEnabled)
                                navigateToPreviousPage();
                        }
                    });
                    tempHolder.rightBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (nextPageEnabled)
                                navigateToNextPage();
                        }
                    });
                } else {
                    tempHolder.chart.setVisibility(View.VISIBLE);
                    tempHolder.tvZoomOut.setVisibility(View.VISIBLE);
                    tempHolder.tvZoomIn.setVisibility(View.VISIBLE);
                    tempHolder.paging.setVisibility(View.GONE);

                    tempHolder.chart.setTouchEnabled(true);
                    tempHolder.chart.setPinchZoom(true);
                    tempHolder.chart.setHorizontalScrollBarEnabled(true);

                    ArrayList<Entry> entries = new ArrayList<Entry>();
                    ArrayList<String> labels = new ArrayList<String>();
                    ArrayList<Entry> entries2 = new ArrayList<Entry>();
                    ArrayList<Entry> entries3 = new ArrayList<Entry>();

                    // The chart plots every fetched reading, not just the current page. A reading
                    // with a missing or bad field keeps 0 for that field and for those read after
                    // it, since the order is diastolic, systolic, then heart rate.
                    for (JSONObject jObj : dataReversed) {
                        long timestamp = 0;

                        try {
                            timestamp = jObj.getLong("date_time");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // date_time is in seconds, and the x value is scaled to milliseconds to
                        // match the axis formatter, which builds a Date from it.
                        timestamp = timestamp * 1000;

                        int dias = 0;
                        int sys = 0;
                        int rate = 0;

                        try {
                            dias = jObj.getInt("diastolic");
                            sys = jObj.getInt("systolic");
                            rate = jObj.getInt("heart_rate");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        entries.add(new Entry(timestamp, dias));
                        entries2.add(new Entry(timestamp, sys));
                        entries3.add(new Entry(timestamp, rate));
                    }

                    // MPAndroidChart expects each line's entries in ascending x order, and the
                    // server order is not assumed to be sorted.
                    Collections.sort(entries, new EntryXComparator());
                    Collections.sort(entries2, new EntryXComparator());
                    Collections.sort(entries3, new EntryXComparator());

                    LineDataSet dataset2 = new LineDataSet(entries2, "Systolic (mmHg)");
                    dataset2.setAxisDependency(YAxis.AxisDependency.LEFT);
                    dataset2.setColor(Color.parseColor("#89c235"));
                    dataset2.setCircleColor(Color.parseColor("#89c235"));
                    dataset2.setLineWidth(1f);
                    dataset2.setCircleRadius(2f);
                    dataset2.setFillAlpha(65);
                    dataset2.setFillColor(Color.parseColor("#89c235"));
                    dataset2.setHighLightColor(Color.GRAY);
                    dataset2.setDrawCircleHole(false);
                    dataset2.setDrawValues(false);

                    LineDataSet dataset = new LineDataSet(entries, "Diastolic (mmHg)");
                    dataset.setAxisDependency(YAxis.AxisDependency.LEFT);
                    dataset.setColor(Color.parseColor("#5bb5dd"));
                    dataset.setCircleColor(Color.parseColor("#5bb5dd"));
                    dataset.setLineWidth(1f);
                    dataset.setCircleRadius(2f);
                    dataset.setFillAlpha(65);
                    dataset.setFillColor(Color.parseColor("#5bb5dd"));
                    dataset.setDrawCircleHole(false);
                    dataset.setHighLightColor(Color.GRAY);
                    dataset.setDrawValues(false);

                    LineDataSet dataset3 = new LineDataSet(entries3, "Heart Rate (BPM)");
                    dataset3.setAxisDependency(YAxis.AxisDependency.LEFT);
                    dataset3.setColor(Color.parseColor("#fc1b28"));
                    dataset3.setCircleColor(Color.parseColor("#fc1b28"));
                    dataset3.setLineWidth(1f);
                    dataset3.setCircleRadius(2f);
                    dataset3.setFillAlpha(65);
                    dataset3.setFillColor(ColorTemplate.colorWithAlpha(Color.parseColor("#fc1b28"), 200));
                    dataset3.setDrawCircleHole(false);
                    dataset3.setHighLightColor(Color.GRAY);
                    dataset3.setDrawValues(false);

                    // The three lines are added in the order systolic, diastolic, heart rate, and
                    // all use the left axis, so blood pressure and heart rate share one scale.
                    LineData data = new LineData(dataset2, dataset, dataset3);

                    // The right axis is turned off because no line uses it.
                    tempHolder.chart.getAxisRight().setEnabled(false);

                    // Data and axis settings are only applied when there is at least one reading,
                    // so an empty range leaves the chart without this data.
                    if (entries.size() > 0) {
                        tempHolder.chart.setData(data);

                        XAxis xAxis = tempHolder.chart.getXAxis();
                        // Labels are month and day in the patient's time zone, so a reading near
                        // midnight is shown on the patient's local date, not the device's.
                        xAxis.setValueFormatter(new IAxisValueFormatter() {
                            @Override
                            public String getFormattedValue(float value, AxisBase axis) {
                                TimeZone tzUnspecified = TimeZone.getTimeZone(dataSingleton.getInstance().currentPatient.getTimezone());

                                Date date_ = new Date((long) value);
                                SimpleDateFormat sdf;
                                sdf = new SimpleDateFormat("MM/dd", Locale.US);
                                sdf.setTimeZone(tzUnspecified);

                                return sdf.format(date_);
                            }
                        });
                        xAxis.setLabelRotationAngle(0f);
                        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                        tempHolder.chart.setExtraBottomOffset(50f);

                        Description description = new Description();
                        description.setText("");
                        tempHolder.chart.setDescription(description);

                        Legend l = tempHolder.chart.getLegend();
                        l.setPosition(Legend.LegendPosition.ABOVE_CHART_CENTER);
                    }
                }

                // Opens a spinner date picker for the start date, defaulting to the current
                // startDate and capped at today. Picking a date only updates the header text, and
                // the readings are fetched again only when the action view is clicked.
                tempHolder.start.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Calendar c = Calendar.getInstance();
                        c.setTime(startDate);

                        Calendar c2 = Calendar.getInstance();
                        new SpinnerDatePickerDialogBuilder()
                                .context(parent)
                                .callback(new DatePickerDialog.OnDateSetListener() {
                                    @Override
                                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                        // The picked day is set onto a Calendar for now, so
                                        // startDate keeps the current time of day.
                                        Calendar c = Calendar.getInstance();
                                        c.set(Calendar.YEAR, year); // set the year
                                        c.set(Calendar.MONTH, monthOfYear); // set the month
                                        c.set(Calendar.DAY_OF_MONTH, dayOfMonth); // set the day of month

                                        startDate = c.getTime();
                                        adapter.notifyDataSetChanged();
                                    }
                                })
                                .dialogTheme(R.style.DatePickerSpinner)
                                .spinnerTheme(R.style.DatePickerSpinner)
                                .maxDate(c2.get(Calendar.YEAR), c2.get(Calendar.MONTH), c2.get(Calendar.DAY_OF_MONTH))
                                .defaultDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
                                .build()
                                .show();
                    }
                });
                // Refetches with the current range, which resets to page 1.
                tempHolder.action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getMyVitals();
                    }
                });
                // Opens the end date picker, defaulting to the current endDate and capped at
                // today. It sets endDate the same way the start picker sets startDate.
                tempHolder.end.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Calendar c = Calendar.getInstance();

                        Calendar c2 = Calendar.getInstance();
                        c2.setTime(endDate);
                        new SpinnerDatePickerDialogBuilder()
                                .context(parent)
                                .callback(new DatePickerDialog.OnDateSetListener() {
                                    @Override
                                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                        Calendar c = Calendar.getInstance();
                                        c.set(Calendar.YEAR, year); // set the year
                                        c.set(Calendar.MONTH, monthOfYear); // set the month
                                        c.set(Calendar.DAY_OF_MONTH, dayOfMonth); // set the day of month

                                        endDate = c.getTime();
                                        adapter.notifyDataSetChanged();
                                    }
                                })
                                .dialogTheme(R.style.DatePickerSpinner)
                                .spinnerTheme(R.style.DatePickerSpinner)
                                .maxDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
                                .defaultDate(c2.get(Calendar.YEAR), c2.get(Calendar.MONTH), c2.get(Calendar.DAY_OF_MONTH))
                                .build()
                                .show();
                    }
                });
                // Zoom buttons act on the chart in this header holder. They are only visible in
                // graph mode.
                tempHolder.tvZoomOut.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tempHolder.chart.zoomOut();
                    }
                });
                tempHolder.tvZoomIn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tempHolder.chart.zoomIn();
                    }
                });
            } else {
                // The header takes position 0, so row position p shows item p - 1 of the page.
                JSONObject obj = recyclerViewItems.get(position - 1);

                if (position % 2 != 0)
                    holder.back.findViewById(R.id.back).setBackgroundColor(Color.parseColor("#ffffff"));
                else
                    holder.back.findViewById(R.id.back).setBackgroundColor(Color.parseColor("#ffffff"));

                // A JSONException stops the binding at the first missing field, so texts set
                // before it stay and later ones are not set in this call.
                try {
                    holder.field1.setText(obj.getString("systolic"));
                    holder.field2.setText(obj.getString("diastolic"));
                    holder.field3.setText(obj.getString("heart_rate"));

                    Long timestamp = obj.getLong("date_time");

                    Long curTime = System.currentTimeMillis();
                    // The time zone comes from the patient's time zone id, the same one sent to
                    // the server and used for the chart labels.
                    TimeZone tzUnspecified = TimeZone.getTimeZone(dataSingleton.getInstance().currentPatient.getTimezone());
                    // The seconds value is scaled to milliseconds for Date. Both sdf and sdf2
                    // format in the patient time zone.
                    Date date_ = new Date(((timestamp) * 1000));
                    SimpleDateFormat sdf;
                    sdf = new SimpleDateFormat(GlobalMethods.DATE_FORMAT_MMM_DD_YYYY, Locale.US);
                    SimpleDateFormat sdf2;
                    sdf2 = new SimpleDateFormat("HH:mm", Locale.US);
                    sdf.setTimeZone(tzUnspecified);
                    sdf2.setTimeZone(tzUnspecified);
                    // Known source codes are mapped to display labels, and any other code is shown
                    // as it came from the server.
                    String type = obj.getString("source");

                    String ret = sdf.format(date_);
                    String ret2 = sdf2.format(date_);

                    switch (type) {
                        case "web":
                            type = "Manual (Web)";
                            break;
                        case "app_ble":
                            type = "Bluetooth (App)";
                            break;
                        case "app":
                            type = "Manual (App)";
                            break;
                        case "googlefit":
                            type = "Google Fit";
                            break;
                        case "healthkit":
                            type = "HealthKit";
                            break;
                        case "samsunghealth":
                            type = "Samsung Health";
                            break;
                    }

                    holder.date.setText(type);
                    holder.tvDate.setText(ret);
                    holder.tvTime.setText(ret2);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Only position 0 is the header, whatever the mode.
         */
        private boolean isPositionHeader(int position) {
            return position == 0;
        }

        /**
         * List mode shows the header plus one row per item of the current page, and graph mode
         * shows only the header, which contains the chart.
         */
        @Override
        public int getItemCount() {
            if (listSelected) return recyclerViewItems.size() + 1;
            else return 1;
        }

        /**
         * Marker view that shows the highlighted entry's y value as text.
         */
        public class CustomMarkerView extends MarkerView {
            /**
             * Field initializers run after the super constructor has inflated the layout, so the
             * lookup here finds the view in that layout.
             */
            private TextView tvContent = (TextView) findViewById(R.id.tvContent);

            public CustomMarkerView(Context context, int layoutResource) {
                super(context, layoutResource);
                // this markerview only displays a textview
            }

            // callbacks every time the MarkerView is redrawn, can be used to update the
            // content (user-interface)
            @Override
            public void refreshContent(Entry e, Highlight highlight) {
                tvContent.setText("" + e.getY()); // set the entry-value as the display text

                super.refreshContent(e, highlight);
            }
        }

        /**
         * Formats an axis value as a date, reading the value as milliseconds and formatting it
         * with a 12-hour clock in the default time zone.
         */
        class DateAxisValueFormatter implements IAxisValueFormatter {

            private String[] mValues;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd:hh:mm:ss");

            public DateAxisValueFormatter(String[] values) {
                this.mValues = values;
            }

            @Override
            public String getFormattedValue(float value, AxisBase axis) {

                String requiredTime = sdf.format(new Date((long) value));
                return requiredTime;
            }

        }

        /**
         * Goes back one page when not on page 1, recomputes the page label and slice, and
         * refreshes the list.
         */
        private void navigateToPreviousPage() {
            if (currentPage > 1) {
                currentPage--;

                setCurrentPaging();
                setDataFromPaging();

                adapter.notifyDataSetChanged();
            }
        }

        /**
         * Goes forward one page when not on the last page, recomputes the page label and slice,
         * and refreshes the list.
         */
        private void navigateToNextPage() {
            if (currentPage < totalPages) {
                currentPage++;

                setCurrentPaging();
                setDataFromPaging();

                adapter.notifyDataSetChanged();
            }
        }

        /**
         * Holds the header's controls: range, action, toggle, paging bar and chart. It extends the
         * row holder so the adapter can return both holder types from one generic type.
         */
        class ViewHolderHeader extends ViewHolder {
            public TextView start, end, action, list, graph;
            public LineChart chart;
            public ImageView leftBtn, rightBtn;
            public LinearLayout paging;
            public TextView currentPageLabel, tvZoomOut, tvZoomIn;

            public ViewHolderHeader(View v) {
                super(v);
                chart = (LineChart) v.findViewById(R.id.chart);
                start = (TextView) v.findViewById(R.id.start);
                end = (TextView) v.findViewById(R.id.end);
                action = (TextView) v.findViewById(R.id.action);
                list = (TextView) v.findViewById(R.id.list);
                graph = (TextView) v.findViewById(R.id.graph);
                leftBtn = (ImageView) v.findViewById(R.id.leftarrow);
                rightBtn = (ImageView) v.findViewById(R.id.rightarrow);
                paging = (LinearLayout) v.findViewById(R.id.paging);
                currentPageLabel = (TextView) v.findViewById(R.id.currentPage);
                tvZoomOut = (TextView) v.findViewById(R.id.tvZoomOut);
                tvZoomIn = (TextView) v.findViewById(R.id.tvZoomIn);
            }
        }

        /**
         * Holds one reading row's views. The header holder also runs this constructor, since it is
         * the superclass.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            public TextView field1, field2, field3, date, tvDate, tvTime;
            public LinearLayout back, listitem;
            public View viewBloodPressure;
            public View viewGraph;

            public ViewHolder(View v) {
                super(v);

                field1 = (TextView) v.findViewById(R.id.field1);
                field2 = (TextView) v.findViewById(R.id.field2);
                field3 = (TextView) v.findViewById(R.id.field3);
                date = (TextView) v.findViewById(R.id.date);
                tvDate = (TextView) v.findViewById(R.id.tvDate);
                tvTime = (TextView) v.findViewById(R.id.tvTime);
                back = (LinearLayout) v.findViewById(R.id.back);
                listitem = (LinearLayout) v.findViewById(R.id.listitem);
                viewBloodPressure = v.findViewById(R.id.viewBloodPressure);
                viewGraph = v.findViewById(R.id.viewGraph);
            }
        }
    }

    /**
     * One paired reading for batch upload, with timestamp as a decimal string of seconds and
     * values defaulting to 0 when a field is not found.
     */
    public class BPPoint {
        String timestamp = "";
        int bpSystolic = 0;
        int bpDiastolic = 0;
        int bpRate = 0;

        public BPPoint() {
        }
    }

    /**
     * Turns the blood pressure and heart-rate points stored in the singleton into readings and
     * submits them in one batch. The message dialog is shown whether or not anything was
     * submitted, and the list reloads only after the batch request succeeds.
     */
    public void batchSync() {
        ArrayList<DataPoint> points = dataSingleton.getInstance().bloodPressurePoints;
        ArrayList<DataPoint> hrPoints = dataSingleton.getInstance().heartRatePoints;

        int bps = points.size();
        int hrps = hrPoints.size();

        ArrayList<BPPoint> bpPoints = new ArrayList<BPPoint>();

        for (DataPoint point : points) {
            // Start time in whole seconds, which is the unit the server's date_time uses.
            String timestamp = "" + (point.getStartTime(TimeUnit.MILLISECONDS) / (1000));
            // The start time in milliseconds divided by 100000 gives 100-second buckets. For
            // example, 1700000050000 ms and 1700000099000 ms both give 17000000.
            int time1 = (int) (point.getStartTime(TimeUnit.MILLISECONDS) / (100000));

            // Only the first heart-rate point in the same bucket produces a BPPoint, so each blood
            // pressure reading is submitted at most once. A blood pressure reading with no
            // matching heart-rate point is never submitted.
            for (DataPoint hrPoint : hrPoints) {
                int time2 = (int) (hrPoint.getStartTime(TimeUnit.MILLISECONDS) / (100000));
                // pair readings whose start times fall in the same 100-second bucket
                if (time1 == time2) {
                    BPPoint bpPoint = new BPPoint();
                    bpPoint.timestamp = timestamp;

                    // The heart rate comes from the field named average, parsed from its string
                    // form and truncated, so 72.6 becomes 72.
                    List<com.google.android.gms.fitness.data.Field> listFieldsHR = hrPoint.getDataType().getFields();
                    for (com.google.android.gms.fitness.data.Field field : listFieldsHR) {
                        String fieldName = field.getName();
                        if (fieldName.equalsIgnoreCase("average")) {
                            float value = Float.parseFloat(hrPoint.getValue(field) + "");
                            bpPoint.bpRate = (int) value;
                        }
                    }

                    // Systolic and diastolic come from their average fields, truncated the same
                    // way. A field that is not found leaves 0.
                    List<com.google.android.gms.fitness.data.Field> listFields = point.getDataType().getFields();
                    for (com.google.android.gms.fitness.data.Field field : listFields) {
                        String fieldName = field.getName();
                        if (fieldName.equalsIgnoreCase("blood_pressure_systolic_average")) {
                            float value = Float.parseFloat(point.getValue(field) + "");
                            bpPoint.bpSystolic = (int) value;
                        }
                        if (fieldName.equalsIgnoreCase("blood_pressure_diastolic_average")) {
                            float value = Float.parseFloat(point.getValue(field) + "");
                            bpPoint.bpDiastolic = (int) value;
                        }
                    }
                    // The break stops at the first heart-rate match, which gives at most one
                    // BPPoint per blood pressure point.
                    bpPoints.add(bpPoint);
                    break;
                }
            }
        }

        // No request is sent when no pairs were found.
        if (bpPoints.size() > 0) submitEntry(bpPoints);

        parent.simpleDialog("We have received your health data and are processing it. It will appear in My Vitals shortly.");
    }
}
