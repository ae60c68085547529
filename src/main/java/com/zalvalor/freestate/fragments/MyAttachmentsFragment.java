/*
 * Lists the current patient's uploaded files and filters them by name as the user types.
 * getAttachments fetches the uploads, Gson maps the response onto GetAttachmentResponse, and
 * setAttachmentsDataToList installs a new adapter over the resulting list. filterAttachments
 * searches the full list kept in filesList and passes the matches to the adapter. setUpUI must run
 * before the first fetch, because the response handler uses the list view it binds.
 */
package com.zalvalor.freestate.fragments;

import android.os.Bundle;
import android.text.Editable;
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
import com.zalvalor.freestate.adapter.MyAttachmentsAdapter;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.models.documents.GetAttachmentResponse;
import com.zalvalor.freestate.models.documents.UploadFileData;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyAttachmentsFragment extends Fragment {
    MainActivity parent;
    SwipeRefreshLayout swipeRefresh;
    private RecyclerView listView;
    private EditText etSearch;
    private MyAttachmentsAdapter attachmentsAdapter;
    View _view;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * The full, unfiltered result of the last successful fetch; the Gson mapping may set it to
     * null.
     */
    private List<UploadFileData> filesList = new ArrayList<>();

    public static MyAttachmentsFragment newInstance(String param1, String param2) {
        MyAttachmentsFragment fragment = new MyAttachmentsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.fragment_my_attachments, container, false);
        parent = (MainActivity) getActivity();
        setUpUI();
        getAttachments();
        return _view;
    }

    private void setUpUI() {
        listView = _view.findViewById(R.id.listView);
        etSearch = _view.findViewById(R.id.etSearch);

        swipeRefresh = (SwipeRefreshLayout) _view.findViewById(R.id.swiperefresh);
        mLayoutManager = new LinearLayoutManager(parent, LinearLayoutManager.VERTICAL, false);
        swipeRefresh.setColorSchemeResources(R.color.refresh_progress_1,
            R.color.refresh_progress_2, R.color.refresh_progress_3);
        // The spinner is stopped at once rather than when the response arrives, and the list is
        // then reloaded.
        swipeRefresh.setOnRefreshListener(() -> {
            swipeRefresh.setRefreshing(false);
            getAttachments();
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
                // Filtering runs after each edit and is done locally over the loaded list, with no
                // server request.
                filterAttachments(s.toString());
            }
        });

    }

    private void getAttachments() {
        RequestParams params = new RequestParams();
        // A failed request, or a result other than success, leaves filesList and the adapter as
        // they were.
        ARHTTPClient.get("patient/" + dataSingleton.getInstance().currentPatient.getId() + "/uploads",
            params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
                    Log.e("====uploads===", "==========getAttachments==========");
                    String result = "";
                    try {
                        result = rsp.getString("result");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (result.equalsIgnoreCase("success")) {
                        try {
                            // Reading data first means a response without a data object throws
                            // here and skips the mapping below.
                            JSONObject data = rsp.getJSONObject("data");
                            GetAttachmentResponse invoiceDataResponse =
                                new Gson().fromJson(String.valueOf(rsp), GetAttachmentResponse.class);
                            filesList = invoiceDataResponse.getData().getUpload();
                            setAttachmentsDataToList();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                      JSONObject errorResponse) {
                    Log.e("====uploads===", "==========getAttachments onFailure==========");
                }
            });
    }

    /**
     * Does nothing when the mapped upload list is null. Otherwise it attaches a vertical layout
     * manager and a new adapter each time.
     */
    private void setAttachmentsDataToList() {
        if (filesList != null) {
            listView.removeAllViews();
            mLayoutManager = new LinearLayoutManager(parent, RecyclerView.HORIZONTAL, false);
            listView.setLayoutManager(new LinearLayoutManager(getActivity()));
            attachmentsAdapter = new MyAttachmentsAdapter(parent, filesList);
            listView.setAdapter(attachmentsAdapter);
        }
    }

    /**
     * Matches are case-insensitive substrings of the file name, so "Scan" matches "xray_scan.pdf",
     * and empty text matches every file. The search always starts from the full list, so deleting
     * characters brings back matches that were hidden. Before the first load the adapter is null
     * and nothing happens.
     */
    private void filterAttachments(String text) {
        if (filesList == null) return;
        List<UploadFileData> temp = new ArrayList<>();
        for (UploadFileData d : filesList) {
            if (d.getFile().getName().toLowerCase().contains(text.toLowerCase())) {
                temp.add(d);
            }
        }
        //update recyclerview
        if (attachmentsAdapter != null) attachmentsAdapter.setFilter(temp);
    }
}
