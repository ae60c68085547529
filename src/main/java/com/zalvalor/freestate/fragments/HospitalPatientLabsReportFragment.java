/*
 * Lists the current patient's hospital lab reports, requested as documents of type 2, in a
 * RecyclerView with pull-to-refresh and delete. onCreateView inflates the layout, sets up the list
 * and swipe handler in setUpUI and calls getImages. getImages parses the response with Gson into
 * mList and hands it to a new adapter in setDatToList. A remove tap from the adapter goes through
 * eventAddRemoveValue to the delRecordPrompt dialog and then to delFileRecord; a successful delete
 * calls getImages again to refresh the rows.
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
public class HospitalPatientLabsReportFragment extends Fragment {

    /**
     * Rows for the adapter; a successful load swaps in the server's list as a whole instead of
     * adding to it.
     */
    private List<UploadFileData> mList;
    private RecyclerView listView;
    /**
     * Host activity from onCreateView. The fragment must sit in a MainActivity; the adapter, the
     * dialog and the indicator calls need it.
     */
    MainActivity parent;

    View view;
    SwipeRefreshLayout swipeRefresh;
    private HospitalPatientImagesListAdapter imagesListAdapter;

    public HospitalPatientLabsReportFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_hospital_patient_labs_report, container, false);
        parent = (MainActivity) getActivity();

        // Starts empty for each new view and is only displayed once a successful response reaches
        // setDatToList.
        mList = new ArrayList<>();
        setUpUI();

        // Loading begins immediately, so setUpUI has to come first: the handler uses listView.
        getImages();
        return view;
    }

    private void setUpUI() {

        listView = view.findViewById(R.id.listView);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        swipeRefresh.setColorSchemeResources(R.color.refresh_progress_1,
                R.color.refresh_progress_2, R.color.refresh_progress_3);
        swipeRefresh.setOnRefreshListener(() -> {
            // The refresh spinner is stopped right away, so a pull starts getImages without any
            // progress shown during the request.
            swipeRefresh.setRefreshing(false);
            getImages();
        });
    }

    private void getImages() {

        RequestParams params = new RequestParams();
        // Same endpoint as the other document lists but with type=2. The patient id comes from
        // dataSingleton and must already be set; the empty params add nothing.
        ARHTTPClient.get("hcp/hospital/hospital-patient-document?file_type=document&type=2&patient=" + dataSingleton.getInstance().currentPatient.getId(), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject data) {

                Log.e("==getLabs===", "===========getLabImages============");

                // If "result" is missing or not a string, the JSONException is printed and this
                // stays empty, so nothing below runs.
                String resultStr = "";
                try {
                    resultStr = data.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (resultStr.equalsIgnoreCase("success")) {
                    try {

                        // An exception anywhere in this block, such as a response without a data
                        // object, is printed and leaves the list on screen as it was.
                        Gson gson = new Gson();
                        GetHospitalPatientDocumentResponse getHospitalPatientDocumentResponse = gson.fromJson(String.valueOf(data), GetHospitalPatientDocumentResponse.class);
                        if (getHospitalPatientDocumentResponse.getData().getHcpHospitalPatient() != null) {
                            // The file list is taken whenever the server sends one, even empty;
                            // otherwise the previous mList is shown again.
                            if (getHospitalPatientDocumentResponse.getData().getHcpHospitalPatient().getFileUpload() != null) {
                                mList = getHospitalPatientDocumentResponse.getData().getHcpHospitalPatient().getFileUpload();
                            }
                        }
                        // Also runs when the patient part is absent, showing mList unchanged.
                        setDatToList();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Only logged; the screen keeps its last rows.
                Log.e("==getImages===", "===========getImages onFailure============");
            }
        });
    }

    /**
     * A new layout manager and adapter are built on every load, wrapping the current mList with
     * the host activity and the click listener.
     */
    private void setDatToList() {
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        imagesListAdapter = new HospitalPatientImagesListAdapter(parent, mList, eventAddRemoveValue);
        listView.setAdapter(imagesListAdapter);

    }

    /**
     * Adapter callback matched ignoring case. "REMOVE" casts object to the row's UploadFileData
     * and asks for confirmation, "ADD" reloads, and any other value is ignored; pos is not used.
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
     * Confirmation dialog at full screen width. The button with id btn_no just dismisses it; the
     * one with id btn_yes dismisses it and deletes using the record's getId() value.
     */
    private void delRecordPrompt(UploadFileData uploadFileData) {
        final Dialog dialog = new Dialog(parent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable while it is being set up; it is made cancelable only after show().
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog2);
        TextView text = dialog.findViewById(R.id.txt_dia);
        text.setText("Are you sure you want to delete this record?");
        Button btnYes = dialog.findViewById(R.id.btn_no);
        btnYes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        Button btnNo = dialog.findViewById(R.id.btn_yes);
        btnNo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                delFileRecord(uploadFileData.getId());
            }
        });
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // Starting from the window's own attributes means only width and height differ when they
        // are set after show().
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        dialog.setCancelable(true);
        dialog.getWindow().setAttributes(layoutParams);
    }

    private void delFileRecord(String fileUploadId) {
        // The indicator is hidden again on success, whatever the result, and on both failure
        // overloads.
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

                // With any other result the indicator is simply hidden; there is no message and no
                // reload.
                if (res.equalsIgnoreCase("success")) {

                    parent.simpleDialog("Deleted Successfully.");
                    // Fetching again drops the deleted report from the list.
                    getImages();

                }
                parent.hideIndicator();

            }

            // This overload takes a JSON error body and the next one a plain-text body, so the
            // indicator is cleared in both cases.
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
