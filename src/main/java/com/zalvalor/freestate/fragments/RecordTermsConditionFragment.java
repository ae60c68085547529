/*
 * Shows a form for a patient's details and a variable list of facility rows, then either starts a
 * new medical authorization or updates an existing one. The screen is in edit mode only when
 * authList holds an entry. In that case setViewData fills the form from the first entry and from
 * facList. Otherwise the form starts blank with one empty facility row. Pressing Next runs
 * isValidFacilityData, which gathers every facility row into paramsArray. The create path then
 * hands the form to MedicalTermsSignatureFragment, while the edit path sends it in a PUT request.
 * The state pickers show a state's name as text, keep its code as the view tag, and send the code.
 */
package com.zalvalor.freestate.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.zalvalor.freestate.utils.GlobalMethods;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.tsongkha.spinnerdatepicker.DatePicker;
import com.tsongkha.spinnerdatepicker.DatePickerDialog;
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordTermsConditionFragment extends Fragment implements DatePickerDialog.OnDateSetListener
{

    private EditText tvPatientName, tvBirthDate, tvPhoneHome, tvPhoneWork, tvAddress, tvCity, tvState, tvZip;
    /**
     * Holds one inflated facility row per facility; the rows are read back in child order when
     * Next is pressed.
     */
    private LinearLayoutCompat lytFacility;
    /**
     * Cast from the hosting activity in onCreateView, so this fragment can only be shown inside
     * MainActivity; dialogs, the date picker and navigation all use it.
     */
    MainActivity parent;
    View _view;
    /**
     * Holds the last picked birth date; before any pick it holds the time the fragment was
     * created, which the first picker opening uses as its base.
     */
    Calendar myCalendar = Calendar.getInstance();
    /**
     * Becomes true on the first tap on the birth date field, whether or not a date is then chosen,
     * and from then on taps open the picker that is capped at today.
     */
    boolean initialDOBLoaded = false;
    /**
     * Rebuilt by isValidFacilityData on every Next press and read by both submit methods, so it
     * must be filled before either of them runs.
     */
    private JSONArray paramsArray;

    /**
     * State codes in the same order as R.array.state_names, so a code's position gives its display
     * name.
     */
    String[] stateArray;
    /**
     * selPatState is the code picked in the patient state dialog; only the create path sends it,
     * while the update path reads the state from tvState's tag.
     */
    String selPatState = "", selFacilityState = "";


    /**
     * A non-empty authList puts the screen in edit mode; only its first entry is ever read.
     */
    List<JSONObject> authList = new ArrayList<>();
    /**
     * Saved facility entries; in edit mode each one becomes a filled row.
     */
    List<JSONObject> facList = new ArrayList<>();


    /**
     * Sets no arguments and leaves both lists empty, so the screen opens in create mode.
     */
    public RecordTermsConditionFragment()
    {
        // Required empty public constructor
    }

    /**
     * Keeps the lists in the fields and also stores them as JSON array strings in the arguments,
     * so that onCreate can rebuild them.
     */
    public RecordTermsConditionFragment(List<JSONObject> authList, List<JSONObject> facList)
    {
        this.authList = authList;
        this.facList = facList;
        Bundle args = new Bundle();
        args.putString("authList", new JSONArray(authList).toString());
        args.putString("facList", new JSONArray(facList).toString());
        setArguments(args);
    }

    /**
     * Returns a fragment without arguments, which therefore starts in create mode with one blank
     * facility row.
     */
    public static RecordTermsConditionFragment newInstance()
    {
        RecordTermsConditionFragment fragment = new RecordTermsConditionFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The lists are read back from the arguments, so a screen that the system re-created
        // still edits the same authorization.
        if (getArguments() != null) {
            // Fresh lists replace the ones the constructor set; a JSONException partway through
            // leaves them holding only the entries parsed before it.
            authList = new ArrayList<>();
            facList = new ArrayList<>();
            try {
                JSONArray auth = new JSONArray(getArguments().getString("authList"));
                for (int i = 0; i < auth.length(); i++) authList.add(auth.getJSONObject(i));
                JSONArray fac = new JSONArray(getArguments().getString("facList"));
                for (int i = 0; i < fac.length(); i++) facList.add(fac.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        _view = inflater.inflate(R.layout.fragment_record_terms_condition, container, false);
        parent = (MainActivity) getActivity();
        setViews();
        return _view;
    }

    private void setViews()
    {
        setUpHeaders();
        setUpUi();
    }

    /**
     * Hides the menu, account and title items of the shared header and shows only the back button,
     * which pops this screen off the back stack.
     */
    private void setUpHeaders()
    {
        _view.findViewById(R.id.head_menu).setVisibility(View.GONE);
        _view.findViewById(R.id.account).setVisibility(View.GONE);
        _view.findViewById(R.id.nav_text).setVisibility(View.GONE);

        _view.findViewById(R.id.head_back).setVisibility(View.VISIBLE);
        _view.findViewById(R.id.head_back).setOnClickListener((View view) ->
        {
            parent.getSupportFragmentManager().popBackStack();
        });
    }

    private void setUpUi()
    {
        initialiseView();
        _view.findViewById(R.id.tvBirthDate).setOnClickListener(view ->
        {
            Calendar today = Calendar.getInstance();

            // The first tap opens the picker 18 years before myCalendar's date; that opening sets
            // no latest date.
            if (!initialDOBLoaded)
            {
                // Example: in year Y, before any pick, the picker opens at Y minus 18 with the
                // current month and day.
                int minYear = myCalendar.get(Calendar.YEAR) - 18;
                new SpinnerDatePickerDialogBuilder()
                        .context(parent)
                        .callback(this)
                        .dialogTheme(R.style.DatePickerSpinner)
                        .spinnerTheme(R.style.DatePickerSpinner)
                        .defaultDate(minYear, myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DATE))
                        .build()
                        .show();
                initialDOBLoaded = true;
            }
            else
            {
                // Later taps start from the last picked date, or from myCalendar's initial value
                // if the first picker was closed without a choice, and cap the choice at today.
                new SpinnerDatePickerDialogBuilder()
                        .context(parent)
                        .callback(this)
                        .dialogTheme(R.style.DatePickerSpinner)
                        .spinnerTheme(R.style.DatePickerSpinner)
                        .maxDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE))
                        .defaultDate(myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DATE))
                        .build()
                        .show();
            }
        });
        // The chosen index is looked up in state_names for the text and in state_codes for the tag
        // and selPatState, so both arrays must list the states in the same order.
        _view.findViewById(R.id.tvState).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Choose a State");
                builder.setItems(getResources().getStringArray(R.array.state_names), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1)
                    {
                        tvState.setText(getResources().getStringArray(R.array.state_names)[arg1]);
                        selPatState = getResources().getStringArray(R.array.state_codes)[arg1];
                        tvState.setTag(selPatState);
                    }
                });
                builder.setNegativeButton("Cancel", null);
                final AlertDialog dialog = builder.create();
                dialog.show();
                Button nbutton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                nbutton.setTextColor(getResources().getColor(R.color.black));

                Button nbutton1 = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                nbutton1.setTextColor(getResources().getColor(R.color.black));

            }
        });

        _view.findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Edit mode updates the stored authorization, and create mode moves on to the
                // signature screen. In both, isValidFacilityData runs first because it fills
                // paramsArray, which the next step reads.
                if ((authList != null) && (authList.size() > 0)) {

                    if (isValidFacilityData())
                        updateMedicalAuthorizationData();

                } else {
                    if (isValidFacilityData()) {
                        sendMedicalAuthorizationData();
                    }

                }

            }
        });
    }

    private void initialiseView()
    {
        // Loaded before the form is filled, because setViewData and addFacilityViewData look up
        // state names by their code's position in this array.
        stateArray = getResources().getStringArray(R.array.state_codes);

        tvPatientName  = _view.findViewById(R.id.tvPatientName);
        tvPatientName  = _view.findViewById(R.id.tvPatientName);
        tvBirthDate = _view.findViewById(R.id.tvBirthDate);
        tvPhoneHome = _view.findViewById(R.id.tvPhoneHome);
        tvPhoneWork = _view.findViewById(R.id.tvPhoneWork);
        tvAddress = _view.findViewById(R.id.tvAddress);
        tvCity = _view.findViewById(R.id.tvCity);
        tvState = _view.findViewById(R.id.tvState);
        tvZip = _view.findViewById(R.id.tvZip);
        lytFacility = _view.findViewById(R.id.lytFacility);

        // Edit mode fills every field from the saved data; create mode starts with one empty
        // facility row.
        if ((authList != null) && (authList.size() > 0)){
            setViewData();
        } else {
            addFacilityView();
        }

    }

    /**
     * Appends one blank facility row to lytFacility and wires its add/remove icon and its state
     * picker; each row's listeners hold that row's own views, so every row handles its taps by
     * itself.
     */
    private void addFacilityView()
    {
        // Any exception while building the row is logged and the row is not added.
        try
        {
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            View childView = layoutInflater.inflate(R.layout.layout_terms_facility_row, null, false);
            EditText tvFacilityName = (EditText) childView.findViewById(R.id.tvFacilityName);
            EditText tvFacilityState = childView.findViewById(R.id.tvFacilityState);
            ImageView imgAddRemove = childView.findViewById(R.id.imgAddRemove);
            // Tags the row with its 1-based position at the time it is added; later removals do
            // not renumber the tags of the rows that remain.
            childView.setTag(lytFacility.getChildCount() + 1);
            // An empty name tag marks a row without a saved id, so isValidFacilityData sends no
            // "id" for it.
            tvFacilityName.setTag("");
            // The icon's tag, not its image, decides what a tap does: "add" appends a row and
            // "remove" deletes this one.
            imgAddRemove.setTag("add");
            imgAddRemove.setVisibility(View.VISIBLE);
            imgAddRemove.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (imgAddRemove.getTag().equals("remove")){
                        lytFacility.removeView(childView);
                    } else {
                        // Marks the current last row, normally this one, as removable and switches
                        // this icon to the remove image before appending the next blank row, so
                        // the newest row is the one still tagged "add".
                        if (lytFacility.getChildCount() > 0)
                            lytFacility.getChildAt(lytFacility.getChildCount() - 1).findViewById(R.id.imgAddRemove).setTag("remove");
                        imgAddRemove.setImageResource(R.drawable.ic_remove_circle);
                        addFacilityView();
                    }
                }
            });

            // Uses the same index rule as the patient picker: the code goes to the tag, which
            // isValidFacilityData sends, and the name goes to the text.
            tvFacilityState.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(parent);
                    builder.setTitle("Choose a State");
                    builder.setItems(getResources().getStringArray(R.array.state_names), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1)
                        {
                            tvFacilityState.setTag(getResources().getStringArray(R.array.state_codes)[arg1]);
                            tvFacilityState.setText(getResources().getStringArray(R.array.state_names)[arg1]);
                        }
                    });
                    builder.setNegativeButton("Cancel", null);
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                    Button nbutton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    nbutton.setTextColor(getResources().getColor(R.color.black));

                    Button nbutton1 = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    nbutton1.setTextColor(getResources().getColor(R.color.black));

                }
            });
            lytFacility.addView(childView);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private boolean isValidMedicalData()
    {
        if (!TextUtils.isEmpty(tvPatientName.getText().toString().trim()) &&
                !TextUtils.isEmpty(tvBirthDate.getText().toString().trim()) &&
                !TextUtils.isEmpty(tvPhoneHome.getText().toString().trim()) &&
                !TextUtils.isEmpty(tvPhoneWork.getText().toString().trim()) &&
                !TextUtils.isEmpty(tvAddress.getText().toString().trim()) &&
                !TextUtils.isEmpty(tvCity.getText().toString().trim())&&
                !TextUtils.isEmpty(tvState.getText().toString().trim()) &&
                !TextUtils.isEmpty(tvZip.getText().toString().trim()))
            return true;
        else
        {
            parent.simpleDialog(getString(R.string.enter_all_details));
            return false;
        }
    }

    /**
     * Turns every row of lytFacility, in display order, into one JSON object of trimmed field
     * values in a new paramsArray. It rejects nothing and returns true for any input, including
     * empty fields.
     */
    private boolean isValidFacilityData()
    {
        // A fresh array on each call, so a row removed since the last Next press is not sent.
        paramsArray = new JSONArray();
        for(int i=0; i<lytFacility.getChildCount(); i++) {
            try {
                JSONObject params1 = new JSONObject();
                params1.put("facility_name", ((EditText) lytFacility.getChildAt(i).findViewById(R.id.tvFacilityName)).getText().toString().trim());
                params1.put("facility_phone", ((EditText) lytFacility.getChildAt(i).findViewById(R.id.tvFacilityPhone)).getText().toString().trim());
                params1.put("facility_address", ((EditText) lytFacility.getChildAt(i).findViewById(R.id.tvFacilityAddress)).getText().toString().trim());
                params1.put("facility_fax", ((EditText) lytFacility.getChildAt(i).findViewById(R.id.tvFacilityFax)).getText().toString().trim());
                params1.put("facility_city", ((EditText) lytFacility.getChildAt(i).findViewById(R.id.tvFacilityCity)).getText().toString().trim());
                // The state is read from the tag, which holds the state code, not from the
                // displayed name. A new row whose state was never picked has no tag, and its
                // state is sent empty like the other fields.
                params1.put("facility_state", Objects.toString(((EditText) lytFacility.getChildAt(i).findViewById(R.id.tvFacilityState)).getTag(), ""));
                params1.put("facility_zip", ((EditText) lytFacility.getChildAt(i).findViewById(R.id.tvFacilityZip)).getText().toString().trim());
                params1.put("info_type_disclosure", ((EditText) lytFacility.getChildAt(i).findViewById(R.id.tvPrintNameAuthorize)).getText().toString().trim());
                params1.put("purpose_of_disclosure", ((EditText) lytFacility.getChildAt(i).findViewById(R.id.tvRelationship)).getText().toString().trim());

                // Only rows loaded from saved data carry a non-empty name tag holding the saved
                // id, so only those rows send "id".
                if((lytFacility.getChildAt(i).findViewById(R.id.tvFacilityName).getTag() != null) && !TextUtils.isEmpty(lytFacility.getChildAt(i).findViewById(R.id.tvFacilityName).getTag().toString()))
                    params1.put("id", lytFacility.getChildAt(i).findViewById(R.id.tvFacilityName).getTag().toString());
                paramsArray.put(params1);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    /**
     * Builds the create request from the form and paramsArray and passes it to
     * MedicalTermsSignatureFragment, which is pushed onto the back stack; this method sends
     * nothing itself.
     */
    private void sendMedicalAuthorizationData()
    {
        try
        {
            JSONObject params = new JSONObject();
            // The user id comes from the patient currently held in dataSingleton.
            params.put("user_id", dataSingleton.getInstance().currentPatient.getId());
            params.put("patient_name", tvPatientName.getText().toString().trim());
            params.put("dob", tvBirthDate.getText().toString().trim());
            params.put("pat_phone_home", tvPhoneHome.getText().toString().trim());
            params.put("pat_phone_office", tvPhoneWork.getText().toString().trim());
            params.put("address", tvAddress.getText().toString().trim());
            params.put("city", tvCity.getText().toString().trim());
            // Sends selPatState, which only the state picker sets, so it is empty if no state was
            // picked.
            params.put("state", selPatState);
            params.put("zip", tvZip.getText().toString().trim());
            params.put("facility_data", paramsArray);

            parent.replaceFragmentAddBackstack(new MedicalTermsSignatureFragment(params));
        }
        catch (JSONException e2)
        {
            e2.printStackTrace();
        }
    }

    /**
     * Stores the picked date in myCalendar, so the next picker opening starts from it, and shows
     * it as MM/dd/yyyy. monthOfYear counts from 0 like Calendar.MONTH, so a picked March arrives
     * as 2 and is shown as 03.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
    {
        myCalendar.set(Calendar.YEAR, year);
        myCalendar.set(Calendar.MONTH, monthOfYear);
        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        String myFormat = "MM/dd/yyyy";
        // A fixed locale keeps the shown digits and format independent of the device language.
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        ((EditText) _view.findViewById(R.id.tvBirthDate)).setText(sdf.format(myCalendar.getTime()));
    }

    /**
     * Fills the patient fields from the first saved authorization; optString returns an empty
     * string for a missing key, so a missing value just leaves its field blank.
     */
    private void setViewData()
    {
        tvPatientName.setText(authList.get(0).optString("patient_name"));
        // The saved date is converted by GlobalMethods from the first named format to the second
        // before it is shown.
        tvBirthDate.setText(GlobalMethods.getTimeFormatFromDateFormat(authList.get(0).optString("dob"), GlobalMethods.DATE_FORMAT_YYYY_MM_DD, GlobalMethods.DATE_FORMAT_MM_DD_YYYY));
        tvPhoneHome.setText(authList.get(0).optString("pat_phone_home"));
        tvPhoneWork.setText(authList.get(0).optString("pat_phone_office"));
        tvAddress.setText(authList.get(0).optString("address"));
        tvCity.setText(authList.get(0).optString("city"));
        // The tag keeps the saved code, which updateMedicalAuthorizationData sends; selPatState
        // stays empty in this path.
        tvState.setTag(authList.get(0).optString("state"));
        try
        {
            // The name is found by the code's position in stateArray. An unknown code gives index
            // -1, the array access throws, and the text stays blank while the tag still holds the
            // code.
            tvState.setText(getResources().getStringArray(R.array.state_names)[Arrays.asList(stateArray).indexOf(authList.get(0).optString("state"))]);
        }
        catch (Exception e2)
        {
            e2.printStackTrace();
        }
        tvZip.setText(authList.get(0).optString("zip"));
        // Edit mode with no saved facilities still gets one blank row to fill in.
        if ((facList != null) && (facList.size() > 0))
            addFacilityViewData();
        else
            addFacilityView();

    }

    /**
     * Adds one filled row per saved facility, in facList order, with the same icon and
     * state-picker behaviour as a blank row.
     */
    private void addFacilityViewData()
    {
        for (int j=0; j < facList.size(); j++)
        {
            try
            {
                LayoutInflater layoutInflater = LayoutInflater.from(getContext());
                View childView = layoutInflater.inflate(R.layout.layout_terms_facility_row, null, false);
                EditText tvFacilityName = (EditText) childView.findViewById(R.id.tvFacilityName);
                EditText tvFacilityPhone = (EditText) childView.findViewById(R.id.tvFacilityPhone);
                EditText tvFacilityAddress = (EditText) childView.findViewById(R.id.tvFacilityAddress);
                EditText tvFacilityFax = (EditText) childView.findViewById(R.id.tvFacilityFax);
                EditText tvFacilityCity = (EditText) childView.findViewById(R.id.tvFacilityCity);
                EditText tvFacilityState = childView.findViewById(R.id.tvFacilityState);
                EditText tvFacilityZip = (EditText) childView.findViewById(R.id.tvFacilityZip);
                EditText tvPrintNameAuthorize = (EditText) childView.findViewById(R.id.tvPrintNameAuthorize);
                EditText tvRelationship = (EditText) childView.findViewById(R.id.tvRelationship);

                ImageView imgAddRemove = childView.findViewById(R.id.imgAddRemove);

                childView.setTag(lytFacility.getChildCount() + 1);

                imgAddRemove.setTag("add");

                // Every row but the last is tagged "remove" and shows the remove image, while the
                // last keeps "add". With three facilities, for example, rows one and two can be
                // removed and row three appends a blank row.
                if (j == (facList.size() - 1)) {
                    imgAddRemove.setTag("add");
                }
                else
                {
                    if (lytFacility.getChildCount() > 0)
                        lytFacility.getChildAt(lytFacility.getChildCount() - 1).findViewById(R.id.imgAddRemove).setTag("remove");

                    imgAddRemove.setTag("remove");
                    imgAddRemove.setImageResource(R.drawable.ic_remove_circle);
                }

                // The saved id goes into the name field's tag, and isValidFacilityData sends it
                // back from there as "id". getString throws when a key is missing, and the outer
                // catch then drops this whole row.
                tvFacilityName.setTag(facList.get(j).getString("id"));

                // The tag holds the saved state code, so the row sends it again unchanged unless a
                // new state is picked.
                tvFacilityState.setTag(facList.get(j).getString("facility_state"));
                imgAddRemove.setVisibility(View.VISIBLE);

                imgAddRemove.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Tapping "add" on a filled row appends a blank row through
                        // addFacilityView.
                        if (imgAddRemove.getTag().equals("remove")){
                            lytFacility.removeView(childView);

                        } else {
                            if (lytFacility.getChildCount() > 0)
                                lytFacility.getChildAt(lytFacility.getChildCount() - 1).findViewById(R.id.imgAddRemove).setTag("remove");
                            imgAddRemove.setImageResource(R.drawable.ic_remove_circle);
                            addFacilityView();
                        }
                    }
                });

                tvFacilityState.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(parent);
                        builder.setTitle("Choose a State");
                        builder.setItems(getResources().getStringArray(R.array.state_names), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1)
                            {
                                tvFacilityState.setTag(getResources().getStringArray(R.array.state_codes)[arg1]);
                                tvFacilityState.setText(getResources().getStringArray(R.array.state_names)[arg1]);
                            }
                        });
                        builder.setNegativeButton("Cancel", null);
                        final AlertDialog dialog = builder.create();
                        dialog.show();
                        Button nbutton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                        nbutton.setTextColor(getResources().getColor(R.color.black));

                        Button nbutton1 = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        nbutton1.setTextColor(getResources().getColor(R.color.black));

                    }
                });
                tvFacilityName.setText(facList.get(j).getString("facility_name"));
                tvFacilityPhone.setText(facList.get(j).getString("facility_phone"));
                tvFacilityAddress.setText(facList.get(j).getString("facility_address"));
                tvFacilityFax.setText(facList.get(j).getString("facility_fax"));
                tvFacilityCity.setText(facList.get(j).getString("facility_city"));
                try
                {
                    // An unknown state code gives index -1 and throws here; the catch keeps the
                    // row, with its state text blank and its tag still holding the code.
                    tvFacilityState.setText(getResources().getStringArray(R.array.state_names)[Arrays.asList(stateArray).indexOf(facList.get(j).getString("facility_state"))]);
                }
                catch (Exception e2)
                {
                    e2.printStackTrace();
                }
                tvFacilityZip.setText(facList.get(j).getString("facility_zip"));
                tvPrintNameAuthorize.setText(facList.get(j).getString("info_type_disclosure"));
                tvRelationship.setText(facList.get(j).getString("purpose_of_disclosure"));
                lytFacility.addView(childView);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the update request from the form, paramsArray and the first saved entry's
     * term_signature and id, and sends it with ARHTTPClient.put to patient/medicalauthorization.
     */
    private void updateMedicalAuthorizationData()
    {
        try
        {
            JSONObject params = new JSONObject();
            // A JSONException here is only logged, and the request is still sent with the keys
            // added so far.
            try
            {
                params.put("user_id", dataSingleton.getInstance().currentPatient.getId());
                params.put("patient_name", tvPatientName.getText().toString().trim());
                params.put("dob", tvBirthDate.getText().toString().trim());
                params.put("pat_phone_home", tvPhoneHome.getText().toString().trim());
                params.put("pat_phone_office", tvPhoneWork.getText().toString().trim());
                params.put("address", !TextUtils.isEmpty(tvAddress.getText().toString()) ? tvAddress.getText().toString().trim() : "");
                params.put("city", !TextUtils.isEmpty(tvCity.getText().toString()) ? tvCity.getText().toString().trim() : "");
                // Reads the state from tvState's tag, which setViewData always sets in edit mode,
                // so a code is sent even if the picker was never opened.
                params.put("state", !TextUtils.isEmpty(tvState.getTag().toString()) ? tvState.getTag().toString() : "");
                params.put("zip", tvZip.getText().toString().trim());
                params.put("facility_data", paramsArray);
                // The signature and record id are copied unchanged from the first saved entry.
                params.put("term_signature", authList.get(0).optString("term_signature"));
                params.put("id", authList.get(0).optString("id"));
            } catch (JSONException e2) {
                e2.printStackTrace();
            }

            ARHTTPClient.put("patient/medicalauthorization", params, new JsonHttpResponseHandler()
            {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response)
                {
                    try
                    {
                        // Only a result of "success", in any letter case, is shown in a dialog and
                        // followed by a return to the root screen. Any other result leaves this
                        // screen open, and a response without "result" is only logged.
                        String result = response.getString("result");
                        if (result.equalsIgnoreCase("success")) {
                            parent.simpleDialog(result);
                            parent.popToRoot();
                        }
                    }
                    catch (JSONException e2)
                    {
                        e2.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
                {

                }
            });

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
