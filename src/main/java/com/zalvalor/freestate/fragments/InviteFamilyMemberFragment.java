/*
 * Shows a form that either invites a new family member or, when built with an existing member's
 * data, edits that member, and sends the result to the server. onCreateView inflates the layout,
 * and setUpUi then wires the header, binds the views and listeners, starts downloading the
 * relationship list, and finally fills the fields from the existing member if there is one. The
 * relationship list in mList and the chosen relationshipID are shared by the download callback,
 * the relationship picker and the submit button. The date picker writes back into the dob field
 * through onDateSet. On submit, the checked fields go to inviteFamilyMember (POST) or
 * editFamilyMember (PUT), and a successful reply pops this fragment off the back stack.
 */
package com.zalvalor.freestate.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.models.FamilyMemberData;
import com.zalvalor.freestate.models.RelationshipDTO;
import com.zalvalor.freestate.models.RelationshipData;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.zalvalor.freestate.utils.GlobalMethods;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tsongkha.spinnerdatepicker.DatePicker;
import com.tsongkha.spinnerdatepicker.DatePickerDialog;
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own date-set listener, so every spinner date picker opened from the dob field
 * reports the chosen date to onDateSet.
 */
public class InviteFamilyMemberFragment extends Fragment implements DatePickerDialog.OnDateSetListener {

    public View view;
    MainActivity parent;
    EditText etName, etEmail, dob, etRelation;
    CheckBox cbIsChild, cbIsEmail, cbIsPolicy, cbIsBilling;
    private TextView tvInviteFamilyMemberLabel;
    private Button btnInvite;
    /**
     * Set by the constructor, or by setUpUiViews when the current subscription's plan is
     * insurance. It decides whether the policy and billing checkboxes show, and it forces
     * is_insurance to "1" on submit.
     */
    private boolean isInsurance = false;
    /**
     * False until the date picker has been opened once. The first opening defaults 18 years back
     * and later openings default to the last chosen date.
     */
    boolean initialDOBLoaded = false;
    /**
     * Relationship options from the server. The list is empty until getRelationship succeeds, and
     * the picker maps a clicked position back into it.
     */
    List<RelationshipData> mList;
    /**
     * Server id of the chosen relationship, taken from the picker or from the existing member.
     * Submission is refused while it is empty.
     */
    String relationshipID;

    /**
     * Holds the date last chosen in the picker and starts at the current moment. The picker's
     * default date is built from it.
     */
    Calendar myCalendar = Calendar.getInstance();
    /**
     * Non-null only in edit mode. When it is set, submit calls editFamilyMember instead of
     * inviteFamilyMember, and the title and button read as an update.
     */
    private FamilyMemberData mData;

    public InviteFamilyMemberFragment() {
    }

    public InviteFamilyMemberFragment(boolean isInsurance) {
        this.isInsurance = isInsurance;
    }
    public InviteFamilyMemberFragment(FamilyMemberData mData) {
        this.mData = mData;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_invite_family_member, container, false);
        setUpUi();
        return view;
    }

    private void setUpUi() {
        setHeader();
        setUpUiViews();
        getRelationship();
        // Runs after setUpUiViews so the views are already bound. In edit mode it overrides the
        // defaults set there; for example, the policy box is left unticked there so that this step
        // decides it.
        if (mData !=null){
            setDataToUI();
        }
    }

    private void setDataToUI() {
        etName.setText(mData.getName());
        etEmail.setText(mData.getEmail());
        if (mData.getRelationshipName() != null){
            etRelation.setText(mData.getRelationshipName());
            // The id is copied only when a relationship name exists, so a member without one must
            // pick a relationship before the form can be saved.
            relationshipID = mData.getRelationship();
        }
        if (mData.getDob()!=null && !TextUtils.isEmpty(mData.getDob())){
            // Converts the stored year-month-day date into the month-day-year form that onDateSet
            // also writes, so edited and freshly picked dates look the same.
            dob.setText(GlobalMethods.getTimeFormatFromDateFormat(mData.getDob(), GlobalMethods.DATE_FORMAT_YYYY_MM_DD,GlobalMethods.DATE_FORMAT_MM_DD_YYYY));
        }
        // Flags arrive as strings, and only "1" (in any case) ticks the box; null or any other
        // value leaves it unticked.
        if (mData.getIsParentPolicy()!=null && mData.getIsParentPolicy().equalsIgnoreCase("1")){
            cbIsPolicy.setChecked(true);
        }
        if (mData.getIsParentCC()!=null && mData.getIsParentCC().equalsIgnoreCase("1")){
            cbIsBilling.setChecked(true);
        }
        tvInviteFamilyMemberLabel.setText(getString(R.string.update_family_friends));
        btnInvite.setText(getString(R.string.update_family_friends));
    }

    private void setHeader() {
        // Casts the host to MainActivity. parent is then used for every dialog, navigation step
        // and progress indicator in this fragment.
        parent = (MainActivity) getActivity();
        view.findViewById(R.id.btnBack).setOnClickListener(view -> parent.getSupportFragmentManager().popBackStack());
    }

    private void setUpUiViews() {
        try {
            // An insurance plan on the current subscription turns insurance mode on even when the
            // constructor did not. A missing stripe_plan key throws JSONException, which is logged
            // and leaves the flag unchanged.
            if (dataSingleton.getInstance().currentSubcription!=null && dataSingleton.getInstance().currentSubcription.getString("stripe_plan").equalsIgnoreCase("insurance")) {
                isInsurance = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mList = new ArrayList<>();
        // The fields are read only when the button is clicked, so binding them below this listener
        // is fine. Checks run in the order email, name, date of birth, relationship, and only the
        // first empty one is reported.
        view.findViewById(R.id.btnInvite).setOnClickListener(view -> {
            if (TextUtils.isEmpty(etEmail.getText().toString())) {
                parent.simpleDialog(getString(R.string.please_enter_email));
            }else if (TextUtils.isEmpty(etName.getText().toString())) {
                parent.simpleDialog(getString(R.string.please_enter_name));
            }else if (TextUtils.isEmpty(dob.getText().toString())) {
                parent.simpleDialog(getString(R.string.please_select_dob));
            }else if (TextUtils.isEmpty(relationshipID)) {
                parent.simpleDialog(getString(R.string.please_select_relationship));
            }else {
                if (mData!=null){
                    editFamilyMember(etName.getText().toString().trim(), etEmail.getText().toString().trim(), dob.getText().toString().trim(), relationshipID, cbIsPolicy.isChecked() ? "1" : "0");
                }else {
                    inviteFamilyMember(etName.getText().toString().trim(), etEmail.getText().toString().trim(), dob.getText().toString().trim(), relationshipID, cbIsPolicy.isChecked() ? "1" : "0");
                    // Clears the form as soon as the request is queued, without waiting for the
                    // reply. The reply's own success path then closes the screen.
                    resetView();
                }
            }
        });
        etName = view.findViewById(R.id.etName);
        etEmail = view.findViewById(R.id.etEmail);
        dob = view.findViewById(R.id.dob);
        etRelation = view.findViewById(R.id.etRelation);
        cbIsChild = view.findViewById(R.id.cbIsChild);
        cbIsEmail = view.findViewById(R.id.cbIsEmail);
        cbIsPolicy = view.findViewById(R.id.cbIsPolicy);
        cbIsBilling = view.findViewById(R.id.cbIsBilling);
        tvInviteFamilyMemberLabel = view.findViewById(R.id.tvInviteFamilyMemberLabel);
        btnInvite = view.findViewById(R.id.btnInvite);

        // For a new invite in insurance mode, the policy box starts ticked. In edit mode it is
        // left for setDataToUI.
        if (isInsurance) {
            cbIsPolicy.setVisibility(View.VISIBLE);
            if (mData == null){
                cbIsPolicy.setChecked(true);
            }
            cbIsBilling.setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvIsPolicyInfo).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvIsBillingInfo).setVisibility(View.VISIBLE);
        } else {
            cbIsPolicy.setVisibility(View.GONE);
            cbIsBilling.setVisibility(View.GONE);
        }
        // The "use my email" box is offered only for children. Unticking child also unticks it,
        // and if it was ticked, its listener re-enables the email field.
        cbIsChild.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                cbIsEmail.setVisibility(View.VISIBLE);
            } else {
                cbIsEmail.setVisibility(View.GONE);
                cbIsEmail.setChecked(false);
            }
        });
        // Ticking copies the current patient's email into the email field and locks it. Unticking
        // clears both name and email and unlocks them.
        cbIsEmail.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                disableEmailView();
            } else {
                enableEmailView();
            }
        });
        // Each change from ticked to unticked shows the invited-member information message,
        // including changes made in code.
        cbIsPolicy.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!isChecked) {
                parent.simpleDialog(getString(R.string.invited_member_info));
            }
        });
        dob.setOnClickListener(view -> {
            Calendar c = Calendar.getInstance();
            int mYear;

            // For example, if myCalendar is in year Y, the first dialog opens at the same month
            // and day in year Y-18. This first dialog sets no maximum date, while later ones are
            // capped at today.
            if (!initialDOBLoaded) {
                // First opening starts the picker 18 years back
                mYear = (myCalendar.get(Calendar.YEAR)) - 18;
                new SpinnerDatePickerDialogBuilder()
                    .context(parent)
                    .callback(InviteFamilyMemberFragment.this)
                    .dialogTheme(R.style.DatePickerSpinner)
                    .spinnerTheme(R.style.DatePickerSpinner)
                    .defaultDate(mYear, myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DATE))
                    .build()
                    .show();
                // From here on, openings default to myCalendar, which onDateSet has updated to the
                // last picked date.
                initialDOBLoaded = true;
            } else {
                new SpinnerDatePickerDialogBuilder()
                    .context(parent)
                    .callback(InviteFamilyMemberFragment.this)
                    .dialogTheme(R.style.DatePickerSpinner)
                    .spinnerTheme(R.style.DatePickerSpinner)
                    .maxDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE))
                    .defaultDate(myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DATE))
                    .build()
                    .show();
            }
        });
        // The choice list is built from mList's names at click time, so the dialog has no items
        // until the download has filled mList. The clicked index is used to take both the id and
        // the shown name from mList.
        etRelation.setOnClickListener(view -> {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
            builder.setTitle("Choose a Relationship");
            List<String> list = new ArrayList<>();
            for (int i = 0; i < this.mList.size(); i++) {
                try {
                    list.add(mList.get(i).getName());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            builder.setItems(list.toArray(new String[list.size()]), (dialogInterface, i) -> {
                relationshipID = mList.get(i).getId();
                etRelation.setText(mList.get(i).getName());
            });
            builder.setNegativeButton("Cancel", null);
            AlertDialog dialog = builder.create();
            dialog.show();
            // Button colours can only be set after show() has created the dialog's buttons.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.black));
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.black));
        });

        view.findViewById(R.id.tvIsPolicyInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the explanation screen for this identifier, which LearnMoreFragment sends
                // to the server.
                parent.replaceFragmentAddBackstack(new LearnMoreFragment("access_insurance"));
            }
        });

        view.findViewById(R.id.tvIsBillingInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parent.replaceFragmentAddBackstack(new LearnMoreFragment("cc_access"));
            }
        });
    }

    /**
     * Leaves the date, relationship and policy/billing boxes as they are. enableEmailView clears
     * both name and email and unlocks them.
     */
    private void resetView() {
        etName.setText("");
        cbIsChild.setChecked(false);
        cbIsEmail.setChecked(false);
        enableEmailView();
    }

    private void enableEmailView() {
        etName.setText("");
        etEmail.setText("");
        etName.setEnabled(true);
        etEmail.setEnabled(true);
    }

    private void disableEmailView() {
        // Needs a current patient to be loaded in the singleton.
        etEmail.setText(dataSingleton.getInstance().currentPatient.getEmail());
        etEmail.setEnabled(false);
    }

    /**
     * Sends the invite as form parameters by POST, with the inviting patient's id from the
     * singleton. The progress indicator stays up until one of the callbacks hides it.
     */
    private void inviteFamilyMember(String name, String emailID, String dob, String relationship, String isPolicy) {
        try {
            parent.showIndicator();
            RequestParams params = new RequestParams();
            params.put("parent_patient_id", dataSingleton.getInstance().currentPatient.getId());
            params.put("email", emailID);
            params.put("name", name);
            params.put("dob", dob);
            params.put("relationship", relationship);
            params.put("is_parent_policy", isPolicy);
            // is_insurance is "1" when either the singleton's policy flag or insurance mode is on;
            // for example, a non-insurance plan with isPolicy true still sends "1".
            if (dataSingleton.getInstance().isPolicy || isInsurance) {
                params.put("is_insurance", "1");
            } else {
                params.put("is_insurance", "0");
            }
            // Read straight from the checkbox even when it is hidden, so it is "0" unless the box
            // was ticked.
            params.put("is_parent_cc", cbIsBilling.isChecked() ? "1" : "0");
            Log.e("params", "=========inviteFamilyMember params:===========" + params);
            ARHTTPClient.post("subscription/add-invitees", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        Log.e("inviteFamilyMember", "=========inviteFamilyMember Response:===========" + response);
                        parent.hideIndicator();
                        String result = response.getString("result");
                        // Any other result keeps the form open with a retry message. A reply
                        // without a result key throws, and that is only logged.
                        if (result.equalsIgnoreCase("success")) {
                            parent.getSupportFragmentManager().popBackStack();
                        } else {
                            parent.simpleDialog("Please try again later");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    parent.hideIndicator();
                    Log.e("inviteFamilyMember", "==========inviteFamilyMember errorResponse error:===============" + errorResponse);
                    try {
                        // An error body with data.errors shows its email message. A body with
                        // data.invite is treated as done and closes the screen. Any other failure
                        // only hides the indicator.
                        if (errorResponse != null && errorResponse.has("data")) {
                            if (errorResponse.getJSONObject("data").has("errors")) {
                                String errorMsg = errorResponse.getJSONObject("data").getJSONObject("errors").getString("email");
                                parent.simpleDialog(errorMsg);
                            } else if (errorResponse.getJSONObject("data").has("invite")){
                                parent.getSupportFragmentManager().popBackStack();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            // Any exception while building or sending the request hides the indicator, so the
            // screen is not left blocked.
            e.printStackTrace();
            parent.hideIndicator();
        }
    }

    /**
     * The picker's month is zero-based, which matches Calendar.MONTH. The US locale keeps the
     * digits the same on every device locale.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        myCalendar.set(Calendar.YEAR, year);
        myCalendar.set(Calendar.MONTH, monthOfYear);
        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        String myFormat = GlobalMethods.DATE_FORMAT_MM_DD_YYYY;
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        dob.setText(sdf.format(myCalendar.getTime()));
    }

    /**
     * Fetches the relationship options each time the view is created. On success mList is replaced
     * with the parsed list; otherwise it keeps its previous contents, which are empty on first
     * load. Failures are ignored.
     */
    public void getRelationship() {
        ARHTTPClient.get("subscription/relationship", new RequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                {
                    Log.e("==rsp===", "========getRelationship========" + response.toString());
                    // The empty default makes a missing result key count as not successful.
                    String result = "";
                    try {
                        result = response.getString("result");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (result.equalsIgnoreCase("success")) {
                        try {
                            RelationshipDTO relationshipDTO = new Gson().fromJson(String.valueOf(response), RelationshipDTO.class);
                            mList = relationshipDTO.getData().getRelationship();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

            }
        });
    }
    /**
     * Sends the same fields as inviteFamilyMember, but as a JSON body by PUT to the invitee's id
     * path. The reply is handled the same way.
     */
    private void editFamilyMember(String name, String emailID, String dob, String relationship, String isPolicy) {
        try {
            parent.showIndicator();
            JSONObject params = new JSONObject();
            params.put("parent_patient_id", dataSingleton.getInstance().currentPatient.getId());
            params.put("email", emailID);
            params.put("name", name);
            params.put("dob", dob);
            params.put("relationship", relationship);
            params.put("is_parent_policy", isPolicy);
            if (dataSingleton.getInstance().isPolicy || isInsurance) {
                params.put("is_insurance", "1");
            } else {
                params.put("is_insurance", "0");
            }
            params.put("is_parent_cc", cbIsBilling.isChecked() ? "1" : "0");
            Log.e("params", "=========inviteFamilyMember params:===========" + params);
            // mData is non-null here because the submit button calls this method only in edit
            // mode.
            ARHTTPClient.put("subscription/add-invitees/"+mData.getId(), params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        Log.e("inviteFamilyMember", "=========inviteFamilyMember Response:===========" + response);
                        parent.hideIndicator();
                        String result = response.getString("result");
                        if (result.equalsIgnoreCase("success")) {
                            parent.getSupportFragmentManager().popBackStack();
                        } else {
                            parent.simpleDialog("Please try again later");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    parent.hideIndicator();
                    Log.e("inviteFamilyMember", "==========inviteFamilyMember errorResponse error:===============" + errorResponse);
                    try {
                        if (errorResponse != null && errorResponse.has("data")) {
                            if (errorResponse.getJSONObject("data").has("errors")) {
                                String errorMsg = errorResponse.getJSONObject("data").getJSONObject("errors").getString("email");
                                parent.simpleDialog(errorMsg);
                            } else if (errorResponse.getJSONObject("data").has("invite")){
                                parent.getSupportFragmentManager().popBackStack();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            parent.hideIndicator();
        }
    }
}
