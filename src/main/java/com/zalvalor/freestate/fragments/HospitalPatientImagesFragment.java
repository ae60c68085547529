/*
 * Shows the current patient's hospital documents of type 3 in a RecyclerView and lets the user
 * reload or delete them. onCreateView inflates the layout, sets up pull-to-refresh in setUpUI and
 * calls getImages. getImages fetches the list through ARHTTPClient, parses it with Gson into mList
 * and rebuilds the adapter in setDatToList. The adapter reports taps through eventAddRemoveValue:
 * a remove opens delRecordPrompt, whose confirm button calls delFileRecord, and a successful
 * delete runs getImages again. Each request reads the patient id from dataSingleton.
 */
package com.zalvalor.freestate.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.adapter.HospitalPatientImagesListAdapter;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.interfaces.ClickEventAddRemoveValue;
import com.zalvalor.freestate.models.documents.UploadFileData;
import com.zalvalor.freestate.models.hospitalpatient.GetHospitalPatientDocumentResponse;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class HospitalPatientImagesFragment extends Fragment {

    /**
     * Rows shown by the adapter; each successful load replaces it with the server's list rather
     * than appending to it.
     */
    private List<UploadFileData> mList;
    private RecyclerView listView;
    /**
     * Host activity, set in onCreateView; the fragment must be in a MainActivity or the cast
     * throws. The adapter, the dialog and the progress indicator all use it.
     */
    MainActivity parent;

    View view;
    SwipeRefreshLayout swipeRefresh;
    private HospitalPatientImagesListAdapter imagesListAdapter;

    public HospitalPatientImagesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_hospital_patient_images, container, false);
        parent = (MainActivity) getActivity();

        // A fresh empty list for each new view; it is only shown once a successful response
        // reaches setDatToList.
        mList = new ArrayList<>();
        setUpUI();
        // The request starts right away, so setUpUI must run first: the response handler needs
        // listView to be found already.
        getImages();
        return view;
    }

    private void setUpUI() {

        listView = view.findViewById(R.id.listView);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        swipeRefresh.setColorSchemeResources(R.color.refresh_progress_1,
                R.color.refresh_progress_2, R.color.refresh_progress_3);
        swipeRefresh.setOnRefreshListener(() -> {
            // The spinner stops at once instead of when the reload ends, so a pull only triggers
            // getImages and shows no progress while it runs.
            swipeRefresh.setRefreshing(false);
            getImages();
        });
    }

    private void getImages() {

        RequestParams params = new RequestParams();
        // currentPatient in dataSingleton must be set before this runs; params stays empty because
        // every filter is in the query string.
        ARHTTPClient.get("hcp/hospital/hospital-patient-document?file_type=document&type=3&patient=" + dataSingleton.getInstance().currentPatient.getId(), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject data) {

                Log.e("==getImages===", "===========getImages============");

                // Stays empty if the response has no string "result", so the check below fails and
                // the list is left as it was.
                String resultStr = "";
                try {
                    resultStr = data.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (resultStr.equalsIgnoreCase("success")) {
                    try {

                        // Any exception in this block is printed by the catch and leaves the
                        // screen unchanged, for example when the response has no data object.
                        Gson gson = new Gson();
                        GetHospitalPatientDocumentResponse getHospitalPatientDocumentResponse = gson.fromJson(String.valueOf(data), GetHospitalPatientDocumentResponse.class);
                        if (getHospitalPatientDocumentResponse.getData().getHcpHospitalPatient() != null) {
                            // The file list replaces mList whenever the server sends one;
                            // otherwise mList keeps its previous contents and is shown again.
                            if (getHospitalPatientDocumentResponse.getData().getHcpHospitalPatient().getFileUpload() != null) {
                                mList = getHospitalPatientDocumentResponse.getData().getHcpHospitalPatient().getFileUpload();
                            }
                        }
                        // Runs even when the patient part is missing, and then shows mList as it
                        // stood.
                        setDatToList();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // The failure is only logged, and the list keeps what it last showed.
                Log.e("==getImages===", "===========getImages onFailure============");
            }
        });
    }

    /**
     * Each load builds a new layout manager and a new adapter around the current mList instead of
     * notifying the old adapter.
     */
    private void setDatToList() {
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        imagesListAdapter = new HospitalPatientImagesListAdapter(parent, mList, eventAddRemoveValue);
        listView.setAdapter(imagesListAdapter);

    }

    /**
     * Callback from the adapter. value is compared ignoring case: "REMOVE" expects object to be
     * the tapped UploadFileData, "ADD" reloads the list, and other values do nothing. pos is not
     * read.
     */
    ClickEventAddRemoveValue eventAddRemoveValue = new ClickEventAddRemoveValue() {
        @Override
        public void onClickPosValue(String value, int pos, Object object) {
            if (value.equalsIgnoreCase("REMOVE")) {
                UploadFileData uploadFileData = (UploadFileData) object;
                delRecordPrompt(uploadFileData);
            }
            if (value.equalsIgnoreCase("ADD"))
            {
                getImages();
            }
        }
    };

    /**
     * Opens a full-width confirmation dialog. The button with id btn_no only closes it; the one
     * with id btn_yes closes it and deletes the record by its getFileId() value.
     */
    private void delRecordPrompt(UploadFileData uploadFileData) {
        final Dialog dialog = new Dialog(parent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog can't be cancelled while it is being built; back and outside touches only
        // work after show(), when it is made cancelable again.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog2);
        TextView text = dialog.findViewById(R.id.txt_dia);
        text.setText("Are you sure you want to delete this record?");
        Button btnYes = dialog.findViewById(R.id.btn_no);
        btnYes.setOnClickListener(view -> dialog.dismiss());
        Button btnNo = dialog.findViewById(R.id.btn_yes);
        btnNo.setOnClickListener(view -> {
            dialog.dismiss();
            delFileRecord(uploadFileData.getFileId());
        });
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // Copying the window's current attributes means only width and height change when they are
        // applied after show().
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        dialog.setCancelable(true);
        dialog.getWindow().setAttributes(layoutParams);
    }

    private void delFileRecord(String fileUploadId) {
        // Every path below hides this indicator again: success, whatever its result, and both
        // kinds of failure.
        parent.showIndicator();
        RequestParams params = new RequestParams();
        ARHTTPClient.delete("hcp/hospital/hospital-patient-document/" + fileUploadId, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject data) {

                String res = "";
                try {
                    res = data.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Any result other than "success" only hides the indicator; no message is shown
                // and the list is not reloaded.
                if (res.equalsIgnoreCase("success")) {

                    parent.simpleDialog("Deleted Successfully.");
                    // The list is fetched again so the deleted row goes away.
                    getImages();

                }
                parent.hideIndicator();

            }

            // Two failure overloads are handled, one for a JSON error body and one for a
            // plain-text body, so the indicator is hidden in either case.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                parent.hideIndicator();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                parent.hideIndicator();
            }
        });

    }

}
