/*
 * Lists the current patient's chat rooms, loads them from the server, lets the user narrow them by
 * participant name and opens a chat when a row is tapped. onCreateView builds the list from
 * whatever arrayData holds, then wires pull-to-refresh and the search box. onStart posts getData
 * to the main looper. getData stores the parsed rooms both in the shared singleton and in
 * arrayData, then rebuilds the adapter through setData. searchFilter fills filterData from
 * arrayData and swaps in a new adapter, while each row's click goes through navigateToChat, which
 * checks subscription and network state before launching ChatActivity.
 */
package com.zalvalor.freestate.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.ChatActivity;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses view, parent and navTitleName inherited from MenuFragment, so baseInit must run before any
 * of them is touched.
 */
public class MyChatsFragment extends MenuFragment {

    ListView listView;
    SwipeRefreshLayout swipeRefresh;
    Adapter adapter;

    /**
     * Starts empty, so the first adapter shows no rows until getData succeeds; after that it
     * points at the same list object stored in the singleton.
     */
    ArrayList<JSONObject> arrayData = new ArrayList<>();
    /**
     * Reused buffer for search results, cleared at the start of each non-empty search.
     */
    ArrayList<JSONObject> filterData = new ArrayList<>();
    private EditText edtSearch;

    /**
     * Set just before a request is sent and reset in each response callback; while it is true
     * getData returns at once.
     */
    boolean connecting = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_my_chats, container, false);
        baseInit("", MenuFragment.CURRENT_SECTION.CHAT);

        listView = view.findViewById(R.id.listView);
        listView.setTextFilterEnabled(true);
        setupViews();
        setData();
        swipeRefresh = view.findViewById(R.id.swiperefresh);
        swipeRefresh.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // The swipe spinner is dismissed immediately; the only loading feedback is the
                // parent's indicator, and that appears only on a first load.
                swipeRefresh.setRefreshing(false);
                getData();
            }
        });
        setUpHeaders();
        setSearchFilter();

        return view;
    }

    private void setUpHeaders() {
        navTitleName.setText(getResources().getString(R.string.my_texts));

    }

    private void setSearchFilter() {
        edtSearch = view.findViewById(R.id.edtSearch);
        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action filters the list; returning true consumes that
                // action, and any other action is passed on.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (adapter != null) {
                        searchFilter(v.getText().toString());
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * An empty query restores the full list. Otherwise a room matches when any user's record name
     * contains the query, case-insensitively, so "ann" matches "Joanne". The break adds each room
     * at most once. A JSONException from any room aborts the whole loop and leaves the current
     * adapter in place.
     */
    private void searchFilter(String text) {
        if (TextUtils.isEmpty(text)) {
            filteredData(arrayData);
        } else {
            try {
                filterData.clear();
                for (int i = 0; i < arrayData.size(); i++) {
                    JSONArray chatRoomUsersArray = arrayData.get(i).getJSONArray("users");
                    for (int j = 0; j < chatRoomUsersArray.length(); j++) {
                        JSONObject user = chatRoomUsersArray.getJSONObject(j);

                        JSONObject record = user.getJSONObject("record");

                        String name = record.getString("name");

                        if (name.toLowerCase().contains(text.toLowerCase())) {
                            filterData.add(arrayData.get(i));
                            break;
                        }
                    }
                }
                filteredData(filterData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a fresh adapter over the given list instead of updating the existing one; the
     * parameter hides the field of the same name.
     */
    private void filteredData(ArrayList<JSONObject> filterData) {

        adapter = new Adapter(parent, R.layout.list_doctors_item, filterData);
        listView.setAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Posting defers the fetch until after onStart returns, and because it runs on every
        // start, returning to this screen reloads the list.
        android.os.Handler han = new android.os.Handler(Looper.getMainLooper());
        han.post(new Runnable() {
            @Override
            public void run() {
                getData();
            }
        });

    }

    /**
     * The patient id travels in the query string, and params stays empty.
     */
    private void getData() {
        RequestParams params = new RequestParams();
        if (connecting)         // a request is already running, don't send a duplicate one
            return;
        // A null singleton list means nothing has been loaded yet, so only the first load shows
        // the blocking indicator.
        if (dataSingleton.getInstance().myChats == null)
            parent.showIndicator();
        connecting = true;
        ARHTTPClient.get("chat?patient=" + dataSingleton.getInstance().currentPatient.getId(), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                connecting = false;
                // If "result" is missing the string stays empty, so nothing is updated, but
                // connecting has already been cleared.
                String responseString = "";
                try {
                    responseString = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // This check runs before myChats is assigned below, so the indicator shown on a
                // first load is still hidden here.
                if (dataSingleton.getInstance().myChats == null)
                    parent.hideIndicator();
                if (responseString.equalsIgnoreCase("success")) {
                    try {
                        JSONArray array = response.getJSONObject("data").getJSONArray("chat_room");
                        final ArrayList<JSONObject> myChats = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            myChats.add(array.getJSONObject(i));
                        }
                        dataSingleton.getInstance().myChats = myChats;
                        // The subtitle is shown only when the server returns zero rooms.
                        arrayData = dataSingleton.getInstance().myChats;
                        if (arrayData.size() > 0)
                            view.findViewById(R.id.subtitle).setVisibility(View.GONE);
                        else
                            view.findViewById(R.id.subtitle).setVisibility(View.VISIBLE);
                        setData();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Called when the error body is not JSON. Like the overload below, it clears the guard
            // and hides the indicator only on a first load.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (dataSingleton.getInstance().myChats == null)
                    parent.hideIndicator();
                connecting = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (dataSingleton.getInstance().myChats == null)
                    parent.hideIndicator();
                connecting = false;
            }
        });
    }

    /**
     * Rebinds the list to the full arrayData, which drops any active search filter.
     */
    private void setData() {

        adapter = new Adapter(parent, R.layout.list_doctors_item, arrayData);
        listView.setAdapter(adapter);
    }

    private void setupViews() {

        adapter = new Adapter(parent, R.layout.list_doctors_item, arrayData);
        listView.setAdapter(adapter);
        // Tapping the account picture opens MyAccountFragment, and loadImage fills the picture.
        ImageView profile_pic = view.findViewById(R.id.account);
        profile_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFragment2(new MyAccountFragment());
            }
        });
        loadImage(profile_pic);
    }


    /**
     * If "name" is missing the channel stays empty and is still passed on as the room.
     */
    private void navigateToChat(final JSONObject json) {
        String channel = "";
        try {
            channel = json.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Users whose subscription is missing, canceled or in error are sent to the payment plan
        // screen on the back stack and never reach the chat.
        if (dataSingleton.getInstance().currentStatus == dataSingleton.SubStatus.noSubscription || dataSingleton.getInstance().currentStatus == dataSingleton.SubStatus.canceled || dataSingleton.getInstance().currentStatus == dataSingleton.SubStatus.error) {
            parent.replaceFragmentAddBackstack(new PaymentPlanFragment());

        } else {
            // A NoNetwork banner state blocks opening the chat and shows a dialog instead.
            if (dataSingleton.getInstance().currentBannerStatus != dataSingleton.BannerStatus.NoNetwork) {
                Intent intent = new Intent(parent, ChatActivity.class);
                intent.putExtra("room", channel);
                startActivity(intent);
            } else {
                parent.simpleDialog(getString(R.string.no_network_try_again));
            }
        }
    }

    /**
     * Keeps its own reference to the row list, and getView reads rows from that reference.
     */
    public class Adapter extends ArrayAdapter<JSONObject> {
        Context context;
        int LayoutResourceId;
        ArrayList<JSONObject> data;

        public Adapter(Context context, int layoutResourceId, ArrayList<JSONObject> data) {
            super(context, layoutResourceId, data);
            this.context = context;
            this.LayoutResourceId = layoutResourceId;
            this.data = data;
        }

        public void setFilter(ArrayList<JSONObject> newList) {
            data = newList;
            notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused. The context must
            // be an Activity because of the cast below.
            final JSONObject json = data.get(position);
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            View view = inflater.inflate(R.layout.list_mychat_item, parent, false);

            TextView tvName = view.findViewById(R.id.tvName);
            TextView tvDate = view.findViewById(R.id.tvDate);
            TextView tvStatus = view.findViewById(R.id.tvStatus);
            ImageView imgHCPImage = view.findViewById(R.id.imgHCPImage);
            View back = view.findViewById(R.id.back);

            ArrayList<String> arrayNames = new ArrayList<>();

            try {

                JSONArray chatRoomUsersArray = json.getJSONArray("users");

                // Only users of type "hcp" contribute names, status and avatar. With several of
                // them, each one overwrites the status text and image, so the last one wins.
                for (int i = 0; i < chatRoomUsersArray.length(); i++) {
                    JSONObject user = chatRoomUsersArray.getJSONObject(i);

                    JSONObject record = user.getJSONObject("record");

                    String userType = user.getString("user_type");

                    if (userType.equalsIgnoreCase("hcp")) {

                        String name = record.getString("name");

                        arrayNames.add(name);

                        // "available" shows "Online" in green, "unavailable" and "in-call" map to
                        // string resources, and any other value is shown raw, all in gray.
                        if (record.getString("availability").equalsIgnoreCase("available")) {
                            tvStatus.setText("Online");
                            tvStatus.setTextColor(getActivity().getResources().getColor(R.color.green_8));
                        } else if (record.getString("availability").equalsIgnoreCase("unavailable")) {
                            tvStatus.setText(R.string.offline);
                            tvStatus.setTextColor(getResources().getColor(R.color.lightgray4));
                        } else if (record.getString("availability").equalsIgnoreCase("in-call")) {
                            tvStatus.setText(R.string.in_a_call);
                            tvStatus.setTextColor(getResources().getColor(R.color.lightgray4));
                        } else {
                            tvStatus.setText(record.getString("availability"));
                            tvStatus.setTextColor(getResources().getColor(R.color.lightgray4));
                        }

                        // The avatar loads only when the key exists and is non-empty, so otherwise
                        // the layout's default image stays.
                        if (user.has("avatar_url")) {
                            if (!TextUtils.isEmpty(user.getString("avatar_url"))) {
                                loadImageUser(imgHCPImage, user.getString("avatar_url"));
                            }
                        }
                    }
                }

                // updated_at is in seconds and is multiplied by 1000 for Date.
                Long lastMillis = json.getLong("updated_at");

                double difference = (System.currentTimeMillis() / 1000) - lastMillis;

                TimeZone tz = TimeZone.getDefault();
                TimeZone myTimezone = TimeZone.getTimeZone(dataSingleton.getInstance().currentPatient.getTimezone());

                // Both formats use the patient's stored timezone rather than the device's, giving
                // a short month, two-digit day and year followed by 12-hour time, AM/PM and the
                // zone abbreviation.
                Date date = new Date(lastMillis * 1000L);
                SimpleDateFormat df = new SimpleDateFormat("MMM dd yyyy", Locale.US);
                df.setTimeZone(myTimezone);
                String dateAsString = df.format(date);

                SimpleDateFormat df2 = new SimpleDateFormat("h:mma z", Locale.US);
                df2.setTimeZone(myTimezone);

                String timeAsString = df2.format(date);

                String dayTime = dateAsString + " " + timeAsString;

                tvDate.setText(dayTime);

            } catch (JSONException e1) {
                e1.printStackTrace();
                // Any JSON error in the block, including a malformed user entry, ends here, so the
                // date reads "Never" while names collected before the error are still shown.
                tvDate.setText("Never");
            }

            // Names are joined with a bare comma and no space, and the result is empty when the
            // room has no hcp user.
            String name = TextUtils.join(",", arrayNames);

            boolean hasUnreadMessages = false;
            try {
                // A missing or non-boolean has_unread counts as read.
                hasUnreadMessages = json.getBoolean("has_unread");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (hasUnreadMessages) {
                // Unread rooms get bold markup plus the unread style, and read rooms get the plain
                // style. The name is passed through Html.fromHtml either way.
                tvName.setText(Html.fromHtml("<b><strong>" + name + "</strong></b>"));
                tvName.setTextAppearance(R.style.ChatMessageUnRead);
            } else {
                tvName.setText(Html.fromHtml(name));
                tvName.setTextAppearance(R.style.ChatMessageRead);
            }

            // The whole "back" area of the row opens this row's room.
            back.setOnClickListener(v -> navigateToChat(json));

            return view;
        }

    }
}
