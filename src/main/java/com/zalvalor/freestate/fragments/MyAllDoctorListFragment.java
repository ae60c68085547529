/*
 * Shows the doctors a patient can still add to their list, and adds one after the user confirms.
 * getAllHCP builds a query from the patient id, the chosen specialty and the search text, then
 * keeps only the returned doctors whose id is not already in the singleton's hcpsArray. setHCPS
 * can narrow that result further by language, then rebuilds the adapter. Ticking a row's checkbox
 * opens a confirmation dialog, and a confirmed choice is posted to the server. Tapping a row opens
 * the appointment-slot screen unless the fragment was opened from the menu. The activity is
 * reached through the parent fragment, so this fragment must be hosted inside another fragment.
 */
package com.zalvalor.freestate.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAllDoctorListFragment extends Fragment {

    public View view;
    /**
     * Set in onCreateView from the parent fragment's activity; the adapter, the dialogs and the
     * navigation calls all depend on it.
     */
    MainActivity parent;
    RecyclerViewAdapter adapter;
    RecyclerView listView;
    SwipeRefreshLayout swipeRefresh;
    ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(true).build();

    EditText edtSearch;

    /**
     * Label shown in the specialty field; choosing the first dialog entry sets it to "Specialty".
     */
    String specialty = "";
    /**
     * Empty means no specialty filter; otherwise it is appended to the query as the specialty
     * parameter.
     */
    String specialtyId = "";
    /**
     * Empty means no language filter. When set, it is sent as the language query parameter and
     * also used in setHCPS to match against each doctor's languages array.
     */
    String languageId = "";

    public MyAllDoctorListFragment() {

    }

    /**
     * Rows shown by the adapter. setHCPS may point this field at a new list, which is why
     * setupViews builds a new adapter over it each time.
     */
    ArrayList<JSONObject> dataArray = new ArrayList<>();
    ArrayList<JSONObject> dataArrayCopy = new ArrayList<>();


    private boolean isFromMenu;

    /**
     * When true, row taps do nothing; otherwise a tap opens the appointment-slot screen for that
     * doctor.
     */
    public MyAllDoctorListFragment(boolean isOpenFromMenu) {
        this.isFromMenu = isOpenFromMenu;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_my_all_doctor_list, container, false);
        parent = (MainActivity) getParentFragment().getActivity();

        listView = (RecyclerView) view.findViewById(R.id.listView);
        listView.setHasFixedSize(true);

        // Must run after listView is bound and parent is set, because it attaches the layout
        // manager and an adapter built with parent as its context.
        setupViews();

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        swipeRefresh.setColorSchemeResources(R.color.refresh_progress_1,
                R.color.refresh_progress_2,
                R.color.refresh_progress_3);
        // A pull reloads the list with the current filters; getAllHCP's callbacks stop the spinner
        // on both success and failure.
        swipeRefresh.setOnRefreshListener(() -> getAllHCP());

        edtSearch = (EditText) view.findViewById(R.id.edtSearch);

        view.findViewById(R.id.specialty).setOnClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Choose a Specialty");

            ArrayList<String> items = new ArrayList<>();
            items.add("All Specialties");
            // The specialties come from the singleton as a JSON array; an entry without a name is
            // logged and left out of the dialog.
            for (int i = 0; i < dataSingleton.getInstance().specialties.length(); i++) {
                try {
                    items.add(dataSingleton.getInstance().specialties.getJSONObject(i).getString("name"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            final CharSequence[] final_items = items.toArray(new String[items.size()]);

            // The dialog's first entry is the added "All Specialties", so every real specialty
            // sits one index lower in the array. For example, tapping entry 3 reads
            // specialties[2].
            builder.setItems(final_items, (di, i) -> {

                if (i == 0) {
                    specialty = "Specialty";
                    // Clearing the id drops the specialty parameter from the next query.
                    specialtyId = "";
                } else {
                    i = i - 1;
                    try {
                        specialty = dataSingleton.getInstance().specialties.getJSONObject(i).getString("name");
                        specialtyId = dataSingleton.getInstance().specialties.getJSONObject(i).getString("id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                TextView t = (TextView) view.findViewById(R.id.specialtyfield);

                t.setText(specialty);

                getAllHCP();

            });

            builder.setNegativeButton("Cancel", null);
            AlertDialog dialog = builder.create();
            dialog.show();
            // The buttons can only be looked up after show(); the dialog defines no positive
            // button.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.black));
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.black));
        });

        // Every text change triggers a new request, so typing one word sends one request per
        // character.
        edtSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                getAllHCP();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        getAllHCP();
        return view;
    }

    /**
     * A new adapter is created on each call because setHCPS can replace dataArray with a different
     * list object, and the adapter keeps the list it was given.
     */
    private void setupViews() {
        if (listView != null)
            listView.removeAllViews();
        listView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(parent);
        listView.setLayoutManager(mLayoutManager);
        adapter = new RecyclerViewAdapter(dataArray, parent);
        listView.setAdapter(adapter);

    }

    /**
     * The query always starts from the current patient's id and always ends with searchable=1.
     * Search text is sent only when the box is not empty, and it is trimmed first.
     */
    private void getAllHCP() {
        RequestParams params = new RequestParams();
        // The filters are added to the query by plain concatenation; the search text goes in the
        // request parameters, which the HTTP client encodes.
        String api = "hcp?hcp=" + dataSingleton.getInstance().currentPatient.getId();
        if (!languageId.isEmpty()) {
            api = api + "&language=" + languageId;
        }
        if (!specialtyId.isEmpty()) {
            api = api + "&specialty=" + specialtyId;
        }
         if (!TextUtils.isEmpty(edtSearch.getText().toString()))
            params.put("search", edtSearch.getText().toString().trim());

        api = api + "&searchable=1";
        ARHTTPClient.get(api, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
                // The swipe spinner is stopped as soon as a response arrives.
                swipeRefresh.setRefreshing(false);
                Log.e("==rsp==", "=========getAllHCP========" + rsp.toString());
                String result = "";
                try {
                    result = rsp.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A missing or non-success result leaves the current list and the singleton
                // unchanged.
                if (result.equalsIgnoreCase("success")) {
                    try {
                        JSONArray items = rsp.getJSONObject("data").getJSONArray("hcp");

                        // The unfiltered server list is kept in the singleton, while dataArray
                        // receives only the doctors that are not yet linked.
                        dataSingleton.getInstance().allHcps = items;
                        dataArray.clear();

                        // keep only doctors not already in the patient's list
                        for (int i = 0; i < items.length(); i++) {

                            String hcpid = items.getJSONObject(i).getString("id");
                            boolean isExist = false;
                            // Ids are compared without regard to case. For example, if the server
                            // returns ids 5, 7 and 9 and hcpsArray holds 7, dataArray ends up with
                            // 5 and 9.
                            Iterator iterator = dataSingleton.getInstance().hcpsArray.iterator();
                            while (iterator.hasNext()) {
                                HCP hcps = (HCP) iterator.next();
                                if (hcps.id.equalsIgnoreCase(hcpid))
                                    isExist = true;
                            }
                            if (!isExist)
                                dataArray.add(items.getJSONObject(i));
                        }
                        setHCPS();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A failed request only stops the spinner; the rows on screen stay as they were.
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    /**
     * With a language chosen, a doctor is kept if any entry of its languages array equals
     * languageId, ignoring case. For example, languageId "en" keeps a doctor whose languages are
     * ["fr","EN"]. A doctor without a languages array raises JSONException and is dropped. Without
     * a language filter the list passes through unchanged.
     */
    private void setHCPS() {
        if (!languageId.isEmpty()) {
            dataArrayCopy = new ArrayList<>();
            for (JSONObject tmp : dataArray) {
                try {
                    JSONArray languages = tmp.getJSONArray("languages");
                    for (int i = 0; i < languages.length(); i++) {
                        if (languages.getString(i).equalsIgnoreCase(languageId)) {
                            dataArrayCopy.add(tmp);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            dataArray = dataArrayCopy;
        }
        setupViews();
    }

    private void downloadImage(String url, final ImageView imgv) {
        loadImage2(imgv, url);
    }

    /**
     * Asks the server for a download URL for the file id, then loads that URL into the image view.
     * A failure or a non-success result leaves the view as it is.
     */
    private void getAvatar(String id, final ImageView imgv) {
        RequestParams params = new RequestParams();
        ARHTTPClient.get("file/" + id + "/download", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
                Log.w("rsp", rsp.toString());
                String result = "";
                try {
                    result = rsp.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (result.equalsIgnoreCase("success")) {
                    try {
                        String url = rsp.getJSONObject("data").getString("url");
                        downloadImage(url, imgv);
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

    public void showFragment2(final Fragment fr) {
        // Replaces the current screen without adding it to the back stack, so Back does not return
        // here.
        parent.replaceFragmentNoBackstack(fr);
    }

    /**
     * Shows the cached profile bitmap at once if there is one, then loads the profile image URL,
     * but only when that URL is not empty.
     */
    public void loadImage(ImageView img) {
        if (dataSingleton.getInstance().profileAvatar != null)
            img.setImageBitmap(dataSingleton.getInstance().profileAvatar);

        if (!dataSingleton.getInstance().profileImage.isEmpty()) {
            imageLoader.displayImage(dataSingleton.getInstance().profileImage, img, options);

            // On completion the decoded bitmap is stored in the singleton, so the next call can
            // show it right away.
            imageLoader.displayImage(dataSingleton.getInstance().profileImage, img, options, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view,
                                            FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view,
                                              Bitmap loadedImage) {
                    dataSingleton.getInstance().profileAvatar = loadedImage;
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }
    }

    /**
     * Loads with the disk-cache options shared by the fragment; the listener callbacks take no
     * action.
     */
    public void loadImage2(ImageView img, String url) {
        imageLoader.displayImage(url, img, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view,
                                        FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view,
                                          Bitmap loadedImage) {

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    /**
     * Binds each doctor's JSON object to a row with name, specialties, city, avatar and an
     * add-to-my-list checkbox.
     */
    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {

        private final ArrayList<JSONObject> recyclerViewItems;
        private final Context context;

        /**
         * The checkbox's drawable and label are set once per holder, so onBindViewHolder only has
         * to reset its state and listener.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            public TextView tvHcpName, tvSpeciality;
            public View back;
            public ImageView imgHCPImage;
            public TextView imgDelete;
            public TextView tvLocation;
            public CheckBox chkBoxPrimary;

            public ViewHolder(View v) {
                super(v);
                tvHcpName = (TextView) itemView.findViewById(R.id.tvHcpName);
                tvSpeciality = (TextView) itemView.findViewById(R.id.tvSpeciality);
                back = itemView.findViewById(R.id.back);
                imgHCPImage = (ImageView) itemView.findViewById(R.id.imgHCPImage);
                imgDelete = (TextView) itemView.findViewById(R.id.imgDelete);
                tvLocation = (TextView) itemView.findViewById(R.id.tvLocation);
                chkBoxPrimary = itemView.findViewById(R.id.chkBoxPrimary);
                chkBoxPrimary.setButtonDrawable(R.drawable.ckbox_checked_unchecked);
                chkBoxPrimary.setText(R.string.add_doctor_my_list);
            }
        }

        public RecyclerViewAdapter(ArrayList<JSONObject> arrayLists, Context context) {
            this.context = context;
            // The list reference is stored as given, so rows reflect that list object and not any
            // list assigned to dataArray later.
            recyclerViewItems = arrayLists;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_my_doctor_list, parent, false);
            ViewHolder viewHolder = new ViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder tempHolder, final int position) {

            try {
                final JSONObject obj = recyclerViewItems.get(position);

                // The delete control from the shared row layout is hidden, since rows here are
                // only added, never removed.
                tempHolder.imgDelete.setVisibility(View.GONE);

                // The old listener is cleared and the checkbox reset before the new listener is
                // set, so a recycled holder starts unchecked.
                tempHolder.chkBoxPrimary.setOnCheckedChangeListener(null);
                tempHolder.chkBoxPrimary.setChecked(false);
                tempHolder.chkBoxPrimary.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                        // Only a change to checked opens the dialog. Unchecking, including the
                        // reset from the dialog's No button, does nothing.
                        if (checked) {
                            addDoctor(tempHolder.chkBoxPrimary, obj);
                        }
                    }
                });

                tempHolder.back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isFromMenu) {
                            try {
                                Gson gson = new Gson();
                                // The row's JSON is mapped onto HCP by Gson and stored as the
                                // selected doctor. The saved slot is cleared before the slot
                                // screen is pushed with back-stack entry.
                                HCP mHcp = gson.fromJson(String.valueOf(obj), HCP.class);
                                dataSingleton.getInstance().selectedAppointmentHCP = mHcp;
                                GlobalMethods.SELECTED_APPOINTMENT_SLOT = "";
                                parent.replaceFragmentAddBackstack(new DoctorAppointmentSlotFragment());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

                tempHolder.tvHcpName.setText(obj.getString("name"));
                // Names of the specialties are joined with ", ", and empty names are skipped. For
                // example, ["Cardiology", "", "Surgery"] gives "Cardiology, Surgery". A missing
                // name, or a missing specialties array, ends binding for that row at that point.
                JSONArray jspec = obj.getJSONArray("specialties");
                ArrayList<String> specs = new ArrayList<>();
                for (int i = 0; i < jspec.length(); i++) {
                    try {
                        String spec = jspec.getJSONObject(i).getString("name");
                        if (!spec.isEmpty())
                            specs.add(spec);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                String specialty = TextUtils.join(", ", specs);

                tempHolder.tvSpeciality.setText(specialty);

                if (obj.has("city"))
                    tempHolder.tvLocation.setText(obj.getString("city"));

                // The avatar is requested only when the key is present and its value is not empty.
                if (obj.has("avatar_url") && !TextUtils.isEmpty(obj.getString("avatar_url"))) {
                    String imgurl = obj.getString("avatar_url");
                    loadImage2(tempHolder.imgHCPImage, imgurl);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return recyclerViewItems.size();
        }

    }

    /**
     * Shows a yes/no confirmation. No unchecks the box; Yes posts the doctor and leaves the box
     * checked. The dialog is made cancellable only after it is shown.
     */
    private void addDoctor(CheckBox checkBox, final JSONObject object) {

        final Dialog dialog = new Dialog(parent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog2);

        TextView txt_dia = dialog.findViewById(R.id.txt_dia);
        txt_dia.setText("ARE YOU SURE YOU WANT TO ADD THIS DOCTOR?");

        Button dialogButton = (Button) dialog.findViewById(R.id.btn_no);
        dialogButton.setOnClickListener(v -> {
            dialog.dismiss();
            checkBox.setChecked(false);
        });

        Button btn_yes = (Button) dialog.findViewById(R.id.btn_yes);
        btn_yes.setOnClickListener(v -> {
            dialog.dismiss();
            addDoctorConfirm(object);
            checkBox.setChecked(true);
        });

        // The window's attributes are copied and then widened to full width; they are applied
        // after show() so they replace the dialog's default size.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.show();
        dialog.setCancelable(true);
        dialog.getWindow().setAttributes(lp);

    }

    /**
     * Posts {"hcp_id": id} to the patient's hcp endpoint. The loading indicator shown here is
     * hidden on both success and failure. The list is not reloaded afterwards, so the added doctor
     * stays on screen until the next getAllHCP.
     */
    private void addDoctorConfirm(JSONObject object) {
        String hcpID = "";
        try {
            hcpID = object.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject obj = new JSONObject();
        try {
            obj.put("hcp_id", hcpID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        parent.showIndicator();
        ARHTTPClient.post("patient/" + dataSingleton.getInstance().currentPatient.getId() + "/hcp", obj, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
                Log.e("===rsp===", "=========rsp===========" + rsp.toString());
                String result = "";
                try {
                    result = rsp.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (result.equalsIgnoreCase("success")) {
                    Toast.makeText(parent, R.string.doctor_has_been_added, Toast.LENGTH_LONG).show();
                } else {
                    // Any result other than success shows a generic retry message; a network
                    // failure only hides the indicator.
                    parent.simpleDialog("Please try again later");
                }
                parent.hideIndicator();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                parent.hideIndicator();
            }
        });
    }

}
