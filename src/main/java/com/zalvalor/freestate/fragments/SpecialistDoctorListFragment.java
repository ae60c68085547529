/*
 * Shows a list of specialist doctors fetched from the server and lets the user search it and pick
 * one to book. onCreateView builds the header, swipe-to-refresh and search box, then loads the
 * unfiltered list. Each load sends a GET to "hcp?specialist=1". When the result is "success", Gson
 * parses data.hcp into HCP objects and a fresh adapter is built. Tapping a row stores the chosen
 * HCP in dataSingleton, clears the selected slot and opens DoctorAppointmentSlotFragment.
 */
package com.zalvalor.freestate.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.models.HCP;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.zalvalor.freestate.utils.GlobalMethods;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SpecialistDoctorListFragment extends Fragment {
    public View view;
    public TextView navTitleName;
    private RecyclerView listView;
    private DoctorsListAdapter adapter;
    SwipeRefreshLayout swipeRefresh;
    MainActivity parent;
    /**
     * Each successful load replaces this list outright. The adapter holds the list it was given,
     * so a new adapter is built each time rather than this field being updated in place.
     */
    private List<HCP> mList;
    private EditText edtSearch;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parent = (MainActivity) getActivity();
        // Starts empty so the field is not null before the first response arrives.
        mList = new ArrayList<>();
        view = inflater.inflate(R.layout.fragment_specialist_doctor_list, container, false);
        setUpHeader();
        setUpUI();
        setSearchFilter();
        // An empty search string requests all specialists.
        getUserList("");
        return view;

    }

    private void setUpHeader() {
        ((TextView) view.findViewById(R.id.head_text)).setText(getResources().getString(R.string.doctors));
        view.findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parent.getSupportFragmentManager().popBackStack();
            }
        });
    }

    private void setUpUI() {
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        listView = (RecyclerView) view.findViewById(R.id.listView);
        swipeRefresh.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The request is asynchronous, so the spinner is turned off right after the
                // request starts rather than when the response arrives.
                getUserList("");
                if (swipeRefresh.isRefreshing())
                    swipeRefresh.setRefreshing(false);
            }
        });

    }



    private void setSearchFilter() {
        edtSearch = (EditText) view.findViewById(R.id.edtSearch);
        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Only the keyboard's search action is handled and consumed by returning true. Any
                // other action returns false so default handling still applies.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // adapter stays null until the first load succeeds, so a search made before
                    // then does nothing.
                    if (adapter != null) {
                        // Trimmed text is sent as a request parameter, which the HTTP client
                        // encodes, so spaces or '&' in a search stay part of the search value.
                        getUserList(view.getText().toString().trim());
                    }
                    return true;
                }
                return false;
            }
        });
    }


    private void getUserList(String search) {
        RequestParams params = new RequestParams();
        // The specialist filter is placed in the path; the search goes in params.
        params.put("search", search);
        ARHTTPClient.get("hcp?specialist=1", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("==specialist===", "===========specialist============" + response.toString());
                // result defaults to "", so a missing "result" key fails the comparison below and
                // the list is left unchanged.
                String result = "";
                try {
                    result = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (result.equalsIgnoreCase("success")) {
                    try {
                        Gson gson = new Gson();
                        JSONObject dataObj = response.getJSONObject("data");
                        // data.hcp is read as a string and parsed again by Gson. The TypeToken
                        // keeps the List<HCP> element type that a plain class literal would lose.
                        String hcpList = dataObj.getString("hcp");
                        Type type = new TypeToken<List<HCP>>() {
                        }.getType();
                        mList = gson.fromJson(hcpList, type);
                        // Any parse error is caught below and leaves the previous list and adapter
                        // in place.
                        setDatToList();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A failure is only logged; the user sees no message and the current list stays on
                // screen.
                Log.e("==specialist===", "===========specialist onFailure============");
            }
        });
    }

    private void setDatToList() {
        // A new layout manager and adapter are installed on every load, replacing the whole list
        // instead of notifying the old adapter of changes.
        listView.setLayoutManager(new LinearLayoutManager(parent));
        adapter = new DoctorsListAdapter(parent, mList);
        listView.setAdapter(adapter);
    }

    /**
     * Binds each HCP to a row showing name, city, specialist fee and specialties. It reads the
     * same list object passed to its constructor.
     */
    public class DoctorsListAdapter extends RecyclerView.Adapter<DoctorsListAdapter.ViewHolder> {

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        public class ViewHolder extends RecyclerView.ViewHolder {
            private TextView tvName;
            private TextView tvLocation;
            private TextView tvSpeciality;
            private TextView tvCharges;
            private View back;

            public ViewHolder(View v) {
                super(v);
                tvName = (TextView) v.findViewById(R.id.tvHcpName);
                tvLocation = (TextView) v.findViewById(R.id.tvLocation);
                tvSpeciality = (TextView) v.findViewById(R.id.tvSpeciality);
                tvCharges = (TextView) v.findViewById(R.id.tvCharges);
                back = v.findViewById(R.id.back);
            }
        }

        private Context mContext;
        private List<HCP> mItems;

        // Provide a suitable constructor (depends on the kind of dataset)
        public DoctorsListAdapter(Context context, List<HCP> itemList) {
            this.mItems = itemList;
            this.mContext = context;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public DoctorsListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_doctor_specialist, parent, false);
            ViewHolder vh = new ViewHolder(view);
            // The holder is also stored as the row view's tag.
            view.setTag(vh);
            return vh;
        }


        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            final HCP item = mItems.get(position);
            holder.tvName.setText(item.name);
            holder.tvLocation.setText(item.city);
            // The fee is prefixed with "$" and shown in its plain string form, with no currency
            // formatting.
            holder.tvCharges.setText("$" + item.specialist_amount);
            ArrayList<String> speciality = new ArrayList<>();
            // Empty specialty names are skipped so the join leaves no stray separators. For
            // example, "Cardiology", "" and "Neurology" become "Cardiology, Neurology".
            for (int j=0;j<item.getSpecialties().size();j++){
                String specialtyText = item.getSpecialties().get(j).getName();
                if (!specialtyText.isEmpty()) {
                    speciality.add(specialtyText);
                }
            }
            String specialityText = TextUtils.join(", ", speciality);
            holder.tvSpeciality.setText(specialityText);

            holder.back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The chosen doctor reaches the next screen through the singleton.
                    // SELECTED_APPOINTMENT_SLOT is reset to empty before that screen opens.
                    dataSingleton.getInstance().selectedAppointmentHCP = item;
                    GlobalMethods.SELECTED_APPOINTMENT_SLOT = "";
                    parent.replaceFragmentAddBackstack(new DoctorAppointmentSlotFragment());
                }
            });
        }



        @Override
        public int getItemCount() {
            // The count follows the list given to the constructor.
            return mItems.size();
        }
    }

}
