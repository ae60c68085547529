/*
 * Lists the current patient's recorded video sessions in a vertical RecyclerView and filters them
 * live as text is typed into the search box. getVideos fetches the sessions for dataSingleton's
 * current patient, stores them in videoList and rebuilds the adapter through
 * setRecordingsDataToList. filterVideo matches the query against that stored list and pushes the
 * matching subset to the adapter. MainActivity's loading indicator is shown for each request and
 * hidden on success or in any of the three overridden failure callbacks.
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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.adapter.MyRecordingsAdapter;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyRecordingsFragment extends Fragment {
    MainActivity parent;
    SwipeRefreshLayout swipeRefresh;
    View _view;
    private EditText etSearch;
    private RecyclerView listView;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Full, unfiltered result of the last successful fetch. Filtering reads from it and never
     * changes it.
     */
    private List<JSONObject> videoList=new ArrayList<>();
    private MyRecordingsAdapter recordingsAdapter;

    /**
     * Both parameters are ignored; the fragment takes no arguments.
     */
    public static MyRecordingsFragment newInstance(String param1, String param2) {
        MyRecordingsFragment fragment = new MyRecordingsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        _view = inflater.inflate(R.layout.fragment_my_recordings, container, false);
        parent = (MainActivity) getActivity();
        setUpUI();
        // Initial load with no search term, run each time the view is created.
        getVideos("");
        return _view;
    }

    private void setUpUI(){
        listView = _view.findViewById(R.id.listView);
        etSearch = _view.findViewById(R.id.etSearch);
        swipeRefresh = _view.findViewById(R.id.swiperefresh);
        mLayoutManager = new LinearLayoutManager(parent, LinearLayoutManager.VERTICAL, false);

        swipeRefresh.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);
        // The spinner is stopped at once. The reload asks for all sessions, whatever text is in
        // etSearch.
        swipeRefresh.setOnRefreshListener(() -> {
            swipeRefresh.setRefreshing(false);
            getVideos("");
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Filters locally on every edit against videoList; no request is sent to the
                // server.
                filterVideo(s.toString());
            }
        });
    }

    private void getVideos(String searchText) {
        parent.showIndicator();
        RequestParams params = new RequestParams();

        String encoded_string = "";
        // The text is encoded before the &search= prefix is added, so only the user's text is
        // escaped. For example, patient id 42 and search "a b" give
        // patient=42&with_tags=true&with_signed_thumbnails=true&search=a+b. An empty search adds
        // nothing.
        try {
            encoded_string = URLEncoder.encode(searchText, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (!searchText.isEmpty()) {
            encoded_string = "&search=" + encoded_string;
        }
        // Requires dataSingleton.currentPatient to be set, since its id selects whose sessions are
        // returned.
        encoded_string = "patient=" + dataSingleton.getInstance().currentPatient.getId() + "&with_tags=true&with_signed_thumbnails=true" + encoded_string;

        ARHTTPClient.get("video-session/videos?" + encoded_string, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
                Log.e("==getVideos==", "==========getVideos==========");
                try {

                    // A result other than success leaves videoList and the shown list untouched.
                    if (rsp.getString("result").equalsIgnoreCase("success")) {
                        JSONArray array = rsp.getJSONObject("data").getJSONArray("video_session");
                        if (array == null) {
                            array = new JSONArray();
                        }
                        List<JSONObject> list = new ArrayList<>();
                        // Elements that are not objects are skipped one by one, so a bad element
                        // does not drop the rest.
                        for (int i = 0; i < array.length(); i++) {
                            try {
                                list.add(array.getJSONObject(i));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // The list is replaced, not appended to, so a refresh never duplicates
                        // rows.
                        videoList = list;
                        setRecordingsDataToList();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Placed after the catch so the indicator is hidden even when parsing throws.
                parent.hideIndicator();
            }

            // Each failure overload only logs and hides the indicator; the shown list stays as it
            // was.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.e("==getVideos==", "==========getVideos onFailure==========");
                parent.hideIndicator();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e("==getVideos==", "==========getVideos onFailure==========");
                parent.hideIndicator();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                Log.e("==getVideos==", "==========getVideos onFailure==========");
                parent.hideIndicator();
            }
        });

    }

    /**
     * Builds a new MyRecordingsAdapter over videoList, so any active filter is dropped and all
     * fetched sessions show.
     */
    private void setRecordingsDataToList() {

        if (videoList != null) {
            listView.removeAllViews();
            mLayoutManager = new LinearLayoutManager(parent, LinearLayoutManager.HORIZONTAL, false);
            // The list itself gets a vertical LinearLayoutManager from getActivity().
            listView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recordingsAdapter = new MyRecordingsAdapter(parent, videoList);
            listView.setAdapter(recordingsAdapter);
        }

    }

    /**
     * Keeps an entry when the query, ignoring case, appears in any tag's notes or in the
     * comma-joined names of its users. For example, users named Ann and Bob give "Ann,Bob", so the
     * query "n,b" matches across the join. An empty query matches every entry that parses.
     */
    private void filterVideo(String query){
        List<JSONObject> tempList=new ArrayList<>();
        for (JSONObject json:videoList) {
            try {
                // If tags or users is missing, or a user lacks record.name, a JSONException is
                // thrown and that entry is left out of the result.
                JSONArray tagsData=json.getJSONArray("tags");
                boolean condition=false;
                ArrayList<String> recordedUserName=new ArrayList<>();
                JSONArray recordUSerData=json.getJSONArray("users");
                for (int i=0;i<recordUSerData.length();i++){
                    recordedUserName.add(recordUSerData.getJSONObject(i).getJSONObject("record").getString("name"));
                }
                String str1 =TextUtils.join(",",recordedUserName );

                for (int i=0;i<tagsData.length();i++){
                    // Once one tag matches, the remaining tags are not tested.
                    if(!condition){
                        if (tagsData.getJSONObject(i).getString("notes").toLowerCase().contains(query.toLowerCase())) {
                            condition=true;
                        }
                    }
                }
                if(str1.toLowerCase().contains(query.toLowerCase()))
                    condition=true;
                if(condition)
                    tempList.add(json);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        // Before the first successful fetch there is no adapter, so typed text has no effect.
        if (recordingsAdapter != null) {
            recordingsAdapter.setFilter(tempList);
        }
    }
}
