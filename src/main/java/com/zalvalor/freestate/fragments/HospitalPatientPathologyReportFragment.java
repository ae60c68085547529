/*
 * Shows the current patient's documents in a refreshable list and lets the user delete one after
 * confirming. onCreateView inflates the layout, wires the list and swipe-to-refresh in setUpUI,
 * then calls getImages. getImages fetches the list from the server, parses it with Gson into
 * mList, and setDatToList binds it to a new adapter. The adapter reports taps through
 * eventAddRemoveValue: "REMOVE" opens delRecordPrompt, which calls delFileRecord, which calls
 * getImages again after a successful delete. mList, the list view and the MainActivity parent are
 * shared by all these steps.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HospitalPatientPathologyReportFragment extends Fragment {

    /**
     * Root view from onCreateView; setUpUI looks its children up in it, so it must be assigned
     * before setUpUI runs.
     */
    View view;
    MainActivity parent;
    SwipeRefreshLayout swipeRefresh;

    private List<UploadFileData> mList;
    private RecyclerView listView;
    private HospitalPatientImagesListAdapter imagesListAdapter;


    public HospitalPatientPathologyReportFragment() {

    }

    /**
     * Passed to every adapter built in setDatToList. The action string is compared ignoring case,
     * and any other string is ignored. For "REMOVE", obj must be an UploadFileData or the cast
     * throws.
     */
    ClickEventAddRemoveValue eventAddRemoveValue = new ClickEventAddRemoveValue() {
        @Override
        public void onClickPosValue(String strValue, int pos, Object obj) {

            if (strValue.equalsIgnoreCase("REMOVE")) {
                UploadFileData data = (UploadFileData) obj;
                delRecordPrompt(data);
            }
            if (strValue.equalsIgnoreCase("ADD")) {
                getImages();
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_hospital_patient_pathology_report, container, false);

        // The host must be a MainActivity, because the indicator, message dialog and prompt dialog
        // all go through parent.
        parent = (MainActivity) getActivity();

        // Starts empty, so setDatToList shows an empty list when the first response has no file
        // list.
        mList = new ArrayList<>();
        setUpUI();

        getImages();
        return view;
    }

    private void setUpUI() {

        listView = view.findViewById(R.id.listView);
        swipeRefresh = view.findViewById(R.id.swiperefresh);

        // sets the colors used in the refresh animation
        swipeRefresh.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2,
                R.color.refresh_progress_3);
        swipeRefresh.setOnRefreshListener(() -> {

            // The spinner is stopped before the request starts, so it does not track the network
            // call.
            swipeRefresh.setRefreshing(false);
            getImages();
        });


    }

    private void getImages() {

        RequestParams params = new RequestParams();
        // The query fixes file_type=document and type=1 and adds the current patient's id. It
        // needs dataSingleton's currentPatient to be set, and params stays empty.
        ARHTTPClient.get("hcp/hospital/hospital-patient-document?file_type=" + "document" + "&type=1&patient=" + dataSingleton.getInstance().currentPatient.getId(), params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {

                Log.e("==getPathology===", "===========getPathology============");

                // Defaults to an empty string, so a reply without a readable "result" key takes
                // the non-success path and the list is left as it is.
                String result = "";
                try {
                    result = rsp.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                if (result.equalsIgnoreCase("success")) {

                    try {

                        // The whole reply is parsed again with Gson. Any exception here, such as a
                        // null data block, is caught and printed, and the list is not rebound.
                        GetHospitalPatientDocumentResponse documentResponse = new Gson().fromJson(String.valueOf(rsp), GetHospitalPatientDocumentResponse.class);

                        // The file list is taken when the patient block exists and holds one;
                        // otherwise mList keeps its previous value and is shown again.
                        if (documentResponse.getData().getHcpHospitalPatient() != null &&
                                documentResponse.getData().getHcpHospitalPatient().getFileUpload() != null) {

                            mList = documentResponse.getData().getHcpHospitalPatient().getFileUpload();
                        }
                        // Each call creates a new layout manager and adapter instead of updating
                        // the existing adapter.
                        setDatToList();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }


            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error) {
                // A failed request is only logged, and the list keeps its current contents.
                Log.e("==getImages===", "===========getImages onFailure============");

            }
        });
    }

    private void setDatToList() {
        // use a linear layout manager
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        listView.setLayoutManager(layoutManager);

        // specify an adapter
        imagesListAdapter = new HospitalPatientImagesListAdapter(parent, mList, eventAddRemoveValue);
        listView.setAdapter(imagesListAdapter);


    }

    private void delRecordPrompt(UploadFileData data) {

        final Dialog dialog = new Dialog(parent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog cannot be cancelled while it is being built. It is made cancelable after
        // show, so back or an outside tap can then dismiss it.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog2);
        ((TextView) dialog.findViewById(R.id.txt_dia)).setText("Are you sure you want to delete this record?");
        Button yes = (Button) dialog.findViewById(R.id.btn_yes);
        Button no = (Button) dialog.findViewById(R.id.btn_no);
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Closes the prompt first, then deletes by the id of the item that was tapped.
                delFileRecord(data.getId());

            }
        });
        // Copies the window's current attributes and changes only the size, giving a dialog as
        // wide as the screen and as tall as its content.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        dialog.setCancelable(true);
        // The size is applied after show.
        dialog.getWindow().setAttributes(lp);

    }

    private void delFileRecord(String id) {
        // Every callback override below hides this indicator, so it is cleared on any kind of
        // reply or failure.
        parent.showIndicator();
        RequestParams params = new RequestParams();
        ARHTTPClient.delete("hcp/hospital/hospital-patient-document/" + id, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {

                String result = "";
                try {
                    result = rsp.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Only a JSON "success" shows the message and reloads the list. The reload through
                // getImages does not show the indicator again.
                if (result.equalsIgnoreCase("success")) {
                    parent.simpleDialog("Deleted Successfully.");
                    getImages();

                }

                parent.hideIndicator();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error) {
                parent.hideIndicator();
            }

            // Array and plain-text replies only hide the indicator and do not reload the list.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray rsp) {
                parent.hideIndicator();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                parent.hideIndicator();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray error) {
                parent.hideIndicator();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                parent.hideIndicator();
            }
        });
    }

}//END MAIN CLASS
