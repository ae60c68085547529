/*
 * Loads the current patient's notes from the server into a list and narrows that list as the user
 * types in the search box. onCreateView inflates the layout, wires the pull-to-refresh and search
 * listeners in setUpUI, then starts getNotes. On a "success" result the response is parsed with
 * Gson, notesList is replaced and setNotesDataToList binds a fresh adapter to it. notesList is the
 * shared state: filterNotes reads the full list from it and passes only a filtered copy to the
 * adapter, so the full list is kept for later searches.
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
import com.zalvalor.freestate.adapter.MyNotesAdapter;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.models.documents.GetNotesResponse;
import com.zalvalor.freestate.models.documents.NotesData;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DoctorNotesFragment extends Fragment {
    private RecyclerView listView;
    private MyNotesAdapter myNotesAdapter;
    /**
     * The full note list from the last successful load. It starts empty, so a search before the
     * first response finds nothing, and each load replaces it rather than adding to it.
     */
    private List<NotesData> notesList = new ArrayList<NotesData>();
    private RecyclerView.LayoutManager mLayoutManager;
    private EditText etSearch;
    MainActivity parent;
    View _view;
    SwipeRefreshLayout swipeRefresh ;
    public DoctorNotesFragment() {
        // Required empty public constructor
    }

    /**
     * Factory method; the parameters are not used.
     *
     * @return A new instance of fragment DoctorNotesFragment.
     */
    public static DoctorNotesFragment newInstance(String param1, String param2) {
        DoctorNotesFragment fragment = new DoctorNotesFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.fragment_doctor_notes, container, false);
        // The host must be a MainActivity, or this cast throws ClassCastException.
        parent = (MainActivity) getActivity();
        setUpUI();
        // This runs on every view creation, so returning to this fragment from the back stack
        // fetches the notes again.
        getNotes();
        return _view;
    }

    private void setUpUI( ) {
        listView = (RecyclerView ) _view.findViewById(R.id.listView);
        etSearch = (EditText ) _view.findViewById(R.id.etSearch);

        swipeRefresh = (SwipeRefreshLayout) _view.findViewById(R.id.swiperefresh);

        mLayoutManager = new LinearLayoutManager(parent, LinearLayoutManager.VERTICAL, false);

        swipeRefresh.setColorSchemeResources(R.color.refresh_progress_1,
                R.color.refresh_progress_2,
                R.color.refresh_progress_3);


        swipeRefresh.setOnRefreshListener(() -> {
            // The spinner is stopped at once rather than when the request ends, and a failed
            // refresh leaves the shown list as it was.
            swipeRefresh.setRefreshing(false);
            getNotes();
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
                // Filtering runs after every edit. An empty string is contained in every note, so
                // clearing the box restores the full list.
                filterNotes(s.toString());
            }
        });
    }
    private void getNotes() {
        RequestParams params = new RequestParams();
        // The path is built from the id of the singleton's currentPatient, which must be set
        // before this fragment loads.
        ARHTTPClient.get("patient/" + dataSingleton.getInstance().currentPatient.getId() + "/notes", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A missing "result" key leaves status empty, so the success branch is skipped and
                // nothing on screen changes.
                String status = "";
                Log.e("==notes===","===========notes============");
                try {
                    status = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (status.equalsIgnoreCase("success")) {
                    try {
                        Gson gson = new Gson();
                        GetNotesResponse user = gson.fromJson(String.valueOf(response), GetNotesResponse.class);
                        List<NotesData> notes = user.getData().getNote();
                        // A null note list keeps the previous notesList, but the adapter is still
                        // rebuilt from it.
                        if (notes != null) {
                            notesList = notes;
                        }
                        setNotesDataToList();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                // Failure is only logged; the user sees no message.
                Log.e("==notes===","===========notes onFailure============");
            }
        });

    }


    private void filterNotes(String txt) {
        List<NotesData> filterList = new ArrayList<>();

        for(NotesData notesData : notesList) {
            // This is a case-insensitive substring match, so "Blood" matches the note "blood test
            // due". Each note's text must be non-null.
            if (notesData.getNote().toLowerCase().contains(txt.toLowerCase())) {
                filterList.add(notesData);
            }
        }

        // Before the first successful load there is no adapter, and the filter result is dropped.
        if(myNotesAdapter != null) {
            myNotesAdapter.setFilter(filterList);
        }

    }

    private void setNotesDataToList() {
        if (notesList != null) {

            listView.removeAllViews();
            mLayoutManager = new LinearLayoutManager(parent, LinearLayoutManager.HORIZONTAL, false);
            listView.setLayoutManager(new LinearLayoutManager(getActivity()));
            // The new adapter shows the whole list. Text already in the search box is applied
            // again only on its next edit.
            myNotesAdapter = new MyNotesAdapter(parent, notesList);
            listView.setAdapter(myNotesAdapter);

        }
    }

}
