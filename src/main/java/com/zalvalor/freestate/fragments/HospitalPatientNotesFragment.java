/*
 * Lists the current patient's hospital notes in a RecyclerView with pull-to-refresh. getNotes
 * empties mList, requests the patient's documents with file_type=upload, and appends the notes
 * from a successful response. setDatToList then puts a new adapter on the list. The list object
 * itself is created once with the fragment and is refilled in place on each load.
 */
package com.zalvalor.freestate.fragments;

import android.os.Bundle;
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
import com.zalvalor.freestate.adapter.HospitalPatientNotesListAdapter;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.models.documents.NotesData;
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
public class HospitalPatientNotesFragment extends Fragment {

    /**
     * Created with the fragment and never reassigned; getNotes clears it and adds to it, so it is
     * never null.
     */
    private List<NotesData> mList = new ArrayList<>();
    private RecyclerView listView;
    private EditText etSearch;
    /**
     * Host activity from onCreateView; the fragment must be in a MainActivity or the cast throws.
     */
    MainActivity parent;

    View view;
    SwipeRefreshLayout swipeRefresh;
    private HospitalPatientNotesListAdapter notesListAdapter;

    public HospitalPatientNotesFragment() {
        // Required empty public constructor
    }

    public static DoctorNotesFragment newInstance(String param1, String param2) {
        DoctorNotesFragment fragment = new DoctorNotesFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_hospital_patient_notes, container, false);
        parent = (MainActivity) getActivity();

        setUpUI();

        // Runs after setUpUI because the response handler needs listView.
        getNotes();

        return view;
    }

    private void setUpUI() {

        listView = view.findViewById(R.id.listView);
        etSearch = view.findViewById(R.id.etSearch);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        swipeRefresh.setColorSchemeResources(R.color.refresh_progress_1,
                R.color.refresh_progress_2, R.color.refresh_progress_3);
        swipeRefresh.setOnRefreshListener(() -> {
            // The spinner is stopped at once, so the reload runs with no spinner showing.
            swipeRefresh.setRefreshing(false);
            getNotes();
        });
    }

    private void getNotes() {

        // Clearing before the request means the visible list empties at once, and
        // stays empty after a failed or non-success response.
        if (mList != null) {
            mList.clear();
            // There is no adapter before the first successful load, so nothing needs notifying
            // then.
            if (notesListAdapter != null) {
                notesListAdapter.notifyDataSetChanged();
            }
        }

        RequestParams params = new RequestParams();
        // No type filter is sent here, only file_type=upload and the patient id from
        // dataSingleton, which must already be set.
        ARHTTPClient.get("hcp/hospital/hospital-patient-document?file_type=upload&patient=" + dataSingleton.getInstance().currentPatient.getId(), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject data) {

                Log.e("==notes===", "===========notes============");

                String resultStr = "";
                try {
                    // A missing or non-string "result" leaves this empty, so the list stays
                    // cleared.
                    resultStr = data.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (resultStr.equalsIgnoreCase("success")) {
                    try {

                        Gson gson = new Gson();
                        GetHospitalPatientDocumentResponse getHospitalPatientDocumentResponse = gson.fromJson(String.valueOf(data), GetHospitalPatientDocumentResponse.class);
                        if (getHospitalPatientDocumentResponse.getData().getHcpHospitalPatient() != null) {
                            // A null notes list throws here and the catch below prints it, leaving
                            // mList empty. An empty list adds nothing but still reaches
                            // setDatToList.
                            if (getHospitalPatientDocumentResponse.getData().getHcpHospitalPatient().getNotes().size() > 0) {
                                mList.addAll(getHospitalPatientDocumentResponse.getData().getHcpHospitalPatient().getNotes());
                            }
                        }
                        setDatToList();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Only logged; since getNotes already cleared the list, the screen stays empty.
                Log.e("==notes===", "===========notes onFailure============");
            }
        });
    }

    private void setDatToList() {
        // Each load clears the child views and sets a new manager and adapter; the adapter is
        // given null where the other lists pass their click listener.
        listView.removeAllViews();
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        notesListAdapter = new HospitalPatientNotesListAdapter(parent, mList, null);
        listView.setAdapter(notesListAdapter);

    }
}
