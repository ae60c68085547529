/*
 * Shows a searchable list of healthcare providers for the current patient and either picks one as
 * the new primary provider or links one to the patient. The list is fetched from the server by
 * getAllHCPS using the chosen specialty, language and search text, and the reply is stored in the
 * shared dataSingleton cache. Any provider whose id already appears in dataSingleton's hcpsArray
 * is dropped. setHCPS then applies a client-side language filter and binds the list to the
 * adapter. A tap either hands the row to EditDoctorFragment through newPrimaryHCP or, after a
 * confirm dialog, posts it to the patient's provider list and pops back.
 */
package com.zalvalor.freestate.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.application.Global;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.models.HCP;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddDoctorsFragment extends Fragment {

    /**
     * Host activity, cast in onCreateView; used for dialogs, the busy indicator and fragment
     * navigation.
     */
    MainActivity parent;

    /**
     * Rebuilt on every setHCPS call, so it always wraps the list that dataArray points to at that
     * moment.
     */
    Adapter adapter;

    /**
     * Root of the inflated layout; the click handlers and setHCPS look up views through it after
     * onCreateView returns.
     */
    View _view;

    EditText edtSearch;
    /**
     * The name is only a label for the field; the id is what filters, and an empty id means no
     * specialty filter.
     */
    String specialty = "",specialtyId = "";
    /**
     * Same pairing as specialty: an empty languageId means no language filter, either in the
     * request or in setHCPS.
     */
    String language = "",languageId = "";

    /**
     * Chooses what a row tap does: true hands the row to EditDoctorFragment, false asks to add the
     * provider to the patient.
     */
    boolean isEditingPrimary;

    /**
     * Providers shown in the list, minus any already linked to the patient; setHCPS may replace it
     * with a narrower list.
     */
    ArrayList<JSONObject> dataArray = new ArrayList<>();
    /**
     * Scratch list for the language filter; once built, it becomes dataArray.
     */
    ArrayList<JSONObject> dataArrayCopy = new ArrayList<>();
    /**
     * Fragments need a public no-argument constructor to be recreated by the system. A fragment
     * recreated that way has isEditingPrimary false.
     */
    public AddDoctorsFragment()
    {
    }

    /**
     * Used when the screen is opened to replace the primary provider rather than to add one.
     */
    public AddDoctorsFragment(boolean isEditingPrimary)
    {
        this.isEditingPrimary = isEditingPrimary;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        _view = inflater.inflate(R.layout.fragment_add_doctors, container, false);

        // Assumes the host is a MainActivity; any other host makes this cast throw.
        parent     = (MainActivity) getActivity();
        // The shared header is reused with its menu, account and title hidden and only a back
        // arrow shown.
        _view.findViewById(R.id.head_menu).setVisibility(View.GONE);
        _view.findViewById(R.id.account).setVisibility(View.GONE);
        _view.findViewById(R.id.nav_text).setVisibility(View.GONE);
        _view.findViewById(R.id.head_back).setVisibility(View.VISIBLE);
        _view.findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back returns to the previous screen without adding anything.
                parent.getSupportFragmentManager().popBackStack();
            }
        });

        edtSearch = _view.findViewById(R.id.edtSearch);

        _view.findViewById(R.id.specialty).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setup the alert builder
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Choose a Specialty");

                // add a list
                ArrayList<String> itemList = new ArrayList<>();

                // Row 0 is a synthetic "All" entry, so each real specialty sits one row below its
                // index in the specialties array.
                itemList.add("All Specialties");

                for (int i = 0; i < dataSingleton.getInstance().specialties.length(); i++) {
                    try {
                        // A specialty without a name is logged and skipped, which would shift
                        // later rows against the array indexes used below.
                        itemList.add(dataSingleton.getInstance().specialties.getJSONObject(i).getString("name"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                String[] dataArray = itemList.toArray(new String[itemList.size()]);
                builder.setItems(dataArray, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Picking "All" restores the placeholder label and clears the id, so the
                        // next request has no specialty parameter.
                        if (which == 0) {
                            specialty = "Specialty";
                            specialtyId = "";
                        } else {
                            // Undoes the offset from the "All" row: a tap on row 3 reads
                            // specialties[2].
                            which -= 1;
                            try {
                                // If either read throws, the previous name and id stay in place,
                                // and the request below repeats the old filter.
                                specialty = dataSingleton.getInstance().specialties.getJSONObject(which).getString("name");
                                specialtyId = dataSingleton.getInstance().specialties.getJSONObject(which).getString("id");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        ((TextView)_view.findViewById(R.id.specialtyfield)).setText(specialty);


                        // Each pick starts a fresh server request; the list changes only when that
                        // reply arrives.
                        getAllHCPS();
                    }
                });

                // A null listener means Cancel just closes the dialog and leaves the filters
                // unchanged.
                builder.setNegativeButton("Cancel", null);

                // create and show the alert dialog
                AlertDialog dialog = builder.create();
                dialog.show();

                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.black));
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.black));
            }
        });

        _view.findViewById(R.id.language).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setup the alert builder
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Choose a Language");

                // add a list
                ArrayList<String> itemList = new ArrayList<>();

                // Same layout as the specialty list: row 0 means "All Languages" and row n is
                // languages[n-1].
                itemList.add("All Languages");

                for (int i = 0; i < dataSingleton.getInstance().languages.length(); i++) {
                    try {
                        itemList.add(dataSingleton.getInstance().languages.getJSONObject(i).getString("name"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                String[] dataArray = itemList.toArray(new String[itemList.size()]);
                builder.setItems(dataArray, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (which == 0) {
                            // Clearing languageId also turns off the client-side language filter
                            // in setHCPS.
                            language = "Language";
                            languageId = "";
                        } else {
                            which -= 1;
                            try {
                                language = dataSingleton.getInstance().languages.getJSONObject(which).getString("name");
                                languageId = dataSingleton.getInstance().languages.getJSONObject(which).getString("id");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        ((TextView)_view.findViewById(R.id.languagefield)).setText(language);
                        // The language id is sent to the server, and setHCPS checks it again
                        // against each row's languages array.
                        getAllHCPS();
                    }
                });

                builder.setNegativeButton("Cancel", null);

                // create and show the alert dialog
                AlertDialog dialog = builder.create();
                dialog.show();

                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.black));
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.black));
            }
        });

        // Starts the first load with no filters set, since both ids begin empty.
        getAllHCPS();

        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Every change to the text starts its own request, so typing a word sends one
                // request per character.
                getAllHCPS();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The cache is read after getAllHCPS starts its request, which is asynchronous. It is only
        // filled from the network reply, so on a first visit this returns early, after the search
        // TextWatcher above is attached; the list then comes from that reply.
        if(dataSingleton.getInstance().allHcps == null || dataSingleton.getInstance().allHcps.length() <= 0)
            return _view;

        // Fills the list from the cache right away, with the same already-linked filter the
        // network reply uses. The reply to the request above later clears and rebuilds dataArray.
        for (int i = 0; i < dataSingleton.getInstance().allHcps.length(); i++) {
            try {
                boolean isAdded = false;
                String id = dataSingleton.getInstance().allHcps.getJSONObject(i).getString("id");

                // Linear scan with no early exit; ids are matched ignoring case.
                for(HCP hcp : dataSingleton.getInstance().hcpsArray)
                {
                    if(hcp.id.equalsIgnoreCase(id))
                        isAdded = true;
                }

                if(!isAdded)
                dataArray.add(dataSingleton.getInstance().allHcps.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        setHCPS();

        return _view;

    }

    /**
     * Builds the provider query from the current filters, and on a success reply replaces the
     * cache and the shown list. Example: patient 12 with language id 3 and no specialty gives
     * "hcp?hcp=12&language=3&searchable=1".
     */
    private void getAllHCPS()
    {
        RequestParams params = new RequestParams();

        String url = "hcp?hcp=" + dataSingleton.getInstance().currentPatient.getId();

        // Ids are appended to the URL as they are, while the search text travels in params.
        if(!languageId.isEmpty()) url+= "&language=" + languageId;

        if(!specialtyId.isEmpty()) url+= "&specialty=" + specialtyId;

        // The emptiness check uses the raw text, but the sent value is trimmed. A search of
        // only spaces therefore sends "search=" with nothing after it. The text goes in params,
        // so the client URL-encodes it.
        if(!TextUtils.isEmpty(edtSearch.getText().toString()))
            params.put("search", edtSearch.getText().toString().trim());

        url += "&searchable=1";

        // The call is asynchronous; the handler runs later on the client's callback thread, not in
        // the order callers expect.
        ARHTTPClient.get(url, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject rsp) {
                // called when response HTTP status is "200 OK"
                Log.w("rsp", rsp.toString());

                // Stays empty if the reply has no "result" key, so such a reply is treated as not
                // successful and changes nothing.
                String result = "";

                try {
                    result = rsp.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                TinyDB db = new TinyDB(parent);

                if (result.equalsIgnoreCase("success")) {

                    try {
                        JSONArray array = rsp.getJSONObject("data").getJSONArray("hcp");

                        // The cache keeps the full server list, including providers already
                        // linked; the filtering below applies only to what is shown.
                        dataSingleton.getInstance().allHcps = array;

                        // Clearing first means that a reply with an empty "hcp" array leaves an
                        // empty list.
                        dataArray.clear();

                        for (int i = 0; i < array.length(); i++) {

                            boolean isAdded = false;
                            String id = array.getJSONObject(i).getString("id");

                            for(HCP hcp : dataSingleton.getInstance().hcpsArray)
                            {
                                if(hcp.id.equalsIgnoreCase(id))
                                    isAdded = true;
                            }

                            // Only providers not yet linked to the patient are offered.
                            if(!isAdded)
                                dataArray.add(array.getJSONObject(i));
                        }

                        setHCPS();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }

            // Network or HTTP errors are ignored here, so the last shown list stays on screen.
            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {

            }
        });
    }

    /**
     * Applies the language filter, then binds dataArray to a new adapter and attaches the tap
     * handler.
     */
    private void setHCPS()
    {
        if(!languageId.isEmpty()) {
            dataArrayCopy = new ArrayList<>();
            for(JSONObject hcp : dataArray)
            {
                try {
                    // A row without a "languages" array throws here, is logged and is left out of
                    // the filtered list.
                    JSONArray langs = hcp.getJSONArray("languages");
                    for(int j = 0; j < langs.length(); j++)
                    {
                        // The row's languages array holds ids, so it is compared with languageId
                        // rather than the language name.
                        if(langs.getString(j).equalsIgnoreCase(languageId)) {
                            dataArrayCopy.add(hcp);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // dataArray now points at the filtered list, so the adapter and the tap handler below
            // use the same indexes.
            dataArray = dataArrayCopy;
        }

        ListView listView = _view.findViewById(R.id.listView);

        // A new adapter each time replaces the old list on screen instead of updating it in place.
        adapter = new Adapter(parent,R.layout.list_doctors_item,dataArray);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                if(isEditingPrimary)
                {
                    // The raw row is passed through the singleton, and EditDoctorFragment reads it
                    // from newPrimaryHCP.
                    dataSingleton.getInstance().newPrimaryHCP = dataArray.get(i);
                    AddDoctorsFragment.this.parent.replaceFragmentAddBackstack(new EditDoctorFragment());
                }
                else {
                    addDoctor(dataArray.get(i));
                }
            }
        });
    }

    /**
     * Asks for confirmation in a full-width dialog; only the yes button goes on to the server
     * call.
     */
    private void addDoctor(final JSONObject obj)
    {
        final Dialog dialog = new Dialog(parent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Kept non-cancelable while the dialog is built, then switched to cancelable after show,
        // so the back key can close it once it is shown.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog2);

        TextView txt_dia = (TextView) dialog.findViewById(R.id.txt_dia);
        txt_dia.setText("ARE YOU SURE YOU WANT TO ADD THIS DOCTOR?");

        ((Button) dialog.findViewById(R.id.btn_no)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ((Button) dialog.findViewById(R.id.btn_yes)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Dismissing first means the confirm dialog is gone before the busy indicator
                // appears.
                addDoctorConfirm(obj);
            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        // Copying the current attributes means only the width and height change below.
        lp.copyFrom( window.getAttributes() );
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        dialog.setCancelable(true);
        // Applied after show so the size takes effect on the window that is already showing.
        window.setAttributes(lp);

    }

    /**
     * Links the chosen provider to the current patient by posting its id, then returns to the
     * previous screen on success.
     */
    private void addDoctorConfirm(JSONObject obj)
    {
        // Stays empty if the row has no id, and the request is still sent with an empty hcp_id.
        String id = "";

        try
        {
            id = obj.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        JSONObject dataObj = new JSONObject();
        try {
            dataObj.put("hcp_id",id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Each outcome below, success or failure, hides the indicator again.
        parent.showIndicator();

        ARHTTPClient.post("patient/" + dataSingleton.getInstance().currentPatient.getId() + "/hcp",
                dataObj,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject rsp) {
                        // called when response HTTP status is "200 OK"
                        TinyDB db = new TinyDB(parent);
                        Log.w("rsp", rsp.toString());

                        String result = "";

                        try {
                            result = rsp.getString("result");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        parent.hideIndicator();

                        if (result.equalsIgnoreCase("success")) {

                            // On success the screen closes; this list is not refreshed because the
                            // fragment is leaving.
                            parent.getSupportFragmentManager().popBackStack();

                        } else {
                            // Any non-"success" result, including a missing key, shows this
                            // generic message.
                            parent.simpleDialog("Please try again later");

                        }
                    }

                    @Override
                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        parent.hideIndicator();
                        // The message is built from the server's error body, which may be null on
                        // a network failure.
                        parent.simpleDialog(Global.getErrorString(errorResponse));

                    }
                });
    }

    /**
     * Renders each provider row as "Dr. name" and a comma-separated list of specialty names.
     */
    public class Adapter extends ArrayAdapter<JSONObject> {
        Context context;
        int LayoutResourceId;
        /**
         * Holds the same list object that was passed in, so the positions match dataArray in
         * setHCPS.
         */
        ArrayList<JSONObject> data = null;

        ImageLoader imageLoader = ImageLoader.getInstance();

        public Adapter(Context context, int layoutResourceId, ArrayList<JSONObject> data) {

            super(context, layoutResourceId, data);

            this.context = context;
            this.LayoutResourceId = layoutResourceId;
            this.data = data;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent2) {
            // Positions index straight into data, so the list must not change while the adapter is
            // attached.
            JSONObject row = data.get(position);
            String rowText = "";
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();

            // A new row is inflated on every call and convertView is never reused, which keeps the
            // background and text from any earlier row from carrying over.
            convertView = inflater.inflate(R.layout.list_doctors_item, parent2, false);

            // Odd positions get a light grey background and even ones white, so rows 0, 2, 4 are
            // white.
            if(position%2 != 0)
                convertView.findViewById(R.id.back).setBackgroundColor(Color.parseColor("#F0F0F0"));
            else
                convertView.findViewById(R.id.back).setBackgroundColor(Color.parseColor("#ffffff"));

            TextView field1 = convertView.findViewById(R.id.field1);
            TextView field2 = convertView.findViewById(R.id.field2);

            try {
                field1.setText("Dr. " + row.getString("name"));

                JSONArray specialties = row.getJSONArray("specialties");

                ArrayList<String> spec = new ArrayList<>();

                for (int i = 0; i < specialties.length(); i++) {
                    String specialityName = specialties.getString(i);
                    // Specialty entries are ids; an id with no known name maps to an empty string
                    // and is left out.
                    specialityName = dataSingleton.getInstance().getSpecialtyName(specialityName);
                    if(!specialityName.isEmpty())
                        spec.add(specialityName);
                }

                // Example: ids that map to "A", "" and "B" produce "A, B".
                rowText = TextUtils.join(", ", spec);
            } catch (JSONException e) {
                // A row without a name or specialties keeps an empty second line, though the first
                // line may already be set.
                e.printStackTrace();
            }

            field2.setText(rowText);

            return convertView;
        }

    }
}
