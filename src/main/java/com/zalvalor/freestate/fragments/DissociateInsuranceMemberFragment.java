/*
 * A form for dissociating a family member from the current patient's insurance. The member comes
 * in through the constructor; the user enters a reason, picks a date that cannot be earlier than
 * today, and in assign mode must also pick a new parent from a list. That list is fetched from the
 * same endpoint with a GET and kept in mList; a bottom dialog shows it, and tapping a row stores
 * that entry's id and name. Submitting posts the reason, the member's patient id, the current
 * patient's id, the displayed date and the chosen parent id, then pops the screen on a success
 * response. mDate and tvDate stay in step through setDateText.
 */
package com.zalvalor.freestate.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.models.FamilyMemberData;
import com.zalvalor.freestate.models.GetInsuranceDissociate;
import com.zalvalor.freestate.models.InsuranceDissociate;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.zalvalor.freestate.utils.GlobalMethods;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tsongkha.spinnerdatepicker.DatePicker;
import com.tsongkha.spinnerdatepicker.DatePickerDialog;
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DissociateInsuranceMemberFragment extends Fragment {

    View _view;
    MainActivity parent;
    /**
     * Member being dissociated; null when built with the no-argument constructor, and onCreateView
     * then closes the screen.
     */
    FamilyMemberData memberData;
    AppCompatTextView tvDate, tvMember;

    /**
     * Starts at the moment of creation, so the form defaults to today until the user picks another
     * date.
     */
    Date mDate = new Date();

    Adapter adapter;

    /**
     * Parent candidates for the picker, replaced as a whole by each successful fetch.
     */
    List<InsuranceDissociate> mList = new ArrayList<>();

    /**
     * "0" means no parent is chosen; it is sent as is when assign mode is off.
     */
    private String dissociatedParentId = "0";
    private String dissociatedParentName = "";

    /**
     * When true, the member-picker row is shown and a parent must be chosen before submitting.
     */
    private boolean isAssign = false;

    public DissociateInsuranceMemberFragment() {
    }

    /**
     * Builds a fragment with assign mode off.
     */
    public DissociateInsuranceMemberFragment(FamilyMemberData token) {
        memberData = token;
    }

    public DissociateInsuranceMemberFragment(FamilyMemberData memberData, boolean isAssign) {
        this.memberData = memberData;
        this.isAssign = isAssign;
    }

    /**
     * Same as the single-argument constructor; assign mode stays off.
     */
    public static DissociateInsuranceMemberFragment newInstance(FamilyMemberData memberData) {
        DissociateInsuranceMemberFragment fragment = new DissociateInsuranceMemberFragment(memberData);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        _view = inflater.inflate(R.layout.fragment_dislocate_insurance_member, container, false);
        parent = (MainActivity) getActivity();
        // The header and listeners are not set up in this case; the view is still returned so the
        // framework has something to attach while the screen is popped.
        if (memberData == null) {
            parent.getSupportFragmentManager().popBackStack();
            return _view;
        }

        _view.findViewById(R.id.head_menu).setVisibility(View.GONE);
        _view.findViewById(R.id.account).setVisibility(View.GONE);
        _view.findViewById(R.id.nav_text).setVisibility(View.GONE);
        _view.findViewById(R.id.head_back).setVisibility(View.VISIBLE);
        _view.findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.getSupportFragmentManager().popBackStack();
            }
        });

        tvDate = _view.findViewById(R.id.tvDate);
        tvMember = _view.findViewById(R.id.tvMember);

        _view.findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String reason = ((TextView) _view.findViewById(R.id.field1)).getText().toString();
                if (!TextUtils.isEmpty(reason)) {
                    // In assign mode, submitting is blocked until a row in the picker has replaced
                    // the "0" id.
                    if (isAssign && dissociatedParentId.equalsIgnoreCase("0")) {
                        parent.simpleDialog("Please select member");
                    } else {
                        dissociate(reason);
                    }
                } else {
                    parent.simpleDialog("Please enter reason");
                }
            }
        });

        _view.findViewById(R.id.imgInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.simpleDialog("Please choose the member that you want to assign.");
            }
        });

        tvDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text read here is not used; the click only opens the date picker.
                String reason = ((TextView) _view.findViewById(R.id.field1)).getText().toString();
                startDatePicker();
            }
        });

        tvMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts a new fetch, then opens the dialog straight away over the list already
                // held, without waiting for the response.
                getFamilyMemberList();
                showFamilyMemberDialog();
            }
        });

        if (isAssign){
            _view.findViewById(R.id.lytAssign).setVisibility(View.VISIBLE);
        }else{
            _view.findViewById(R.id.lytAssign).setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(memberData.getName())) {
            ((TextView) _view.findViewById(R.id.tvName)).setText("Name: " + memberData.getName());
        }

        // setDateText must run after tvDate is bound, because it writes into that view. The list
        // is prefetched here so the picker usually has data on first open.
        setDateText();
        getFamilyMemberList();
        return _view;

    }

    /**
     * Wraps the fields in a JSON body. The date is the displayed text, so the server gets it in
     * the format setDateText uses.
     */
    private void dissociate(String reason) {
        try {
            parent.showIndicator();
            JSONObject params = new JSONObject();
            params.put("reason", reason);
            params.put("patient_id", memberData.getPatientId());
            params.put("parent_patient_id", dataSingleton.getInstance().currentPatient.getId());
            params.put("dissociate_date", tvDate.getText().toString().trim());
            params.put("dissociated_parent_id", dissociatedParentId);

            ARHTTPClient.post("subscription/insudissociate", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.e("separate invite", "======Separate  Invite Response:=======" + response);
                    parent.hideIndicator();
                    parent.getSupportFragmentManager().popBackStack();
                }

                // Runs when the error body parses as JSON.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Log.e("separate invite", "Separate  Invite errorResponse:"
                            + ((errorResponse != null) ? errorResponse.toString() : ""));
                    parent.simpleDialog("Separate invite failed.");
                    parent.hideIndicator();
                }

                // Runs when the error body is plain text, so every failure ends with the same
                // dialog and a hidden indicator.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Log.e("separate invite", "Separate  Invite errorResponse:"
                            + ((responseString != null) ? responseString : ""));
                    parent.simpleDialog("Separate invite failed.");
                    parent.hideIndicator();
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
            parent.hideIndicator();
        }
    }

    private void startDatePicker() {
        // The picker opens on the stored date, so reopening it shows the last choice and not
        // today.
        final Calendar nowCal = Calendar.getInstance();
        nowCal.setTime(mDate);
        int year = nowCal.get(Calendar.YEAR);
        int month = nowCal.get(Calendar.MONTH);
        int day = nowCal.get(Calendar.DAY_OF_MONTH);

        // The current date is the minimum, so the user cannot pick a past date.
        Calendar minCal = Calendar.getInstance();
        new SpinnerDatePickerDialogBuilder()
                .context(parent)
                .callback(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // The new Calendar keeps the current time of day; only the date fields are
                        // replaced.
                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.YEAR, year);
                        cal.set(Calendar.MONTH, monthOfYear);
                        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        mDate = cal.getTime();
                        setDateText();
                    }
                })
                .dialogTheme(R.style.DatePickerSpinner)
                .spinnerTheme(R.style.DatePickerSpinner)
                .minDate(minCal.get(Calendar.YEAR), minCal.get(Calendar.MONTH), minCal.get(Calendar.DATE))
                .defaultDate(year, month, day)
                .build()
                .show();

    }

    private void setDateText() {
        // The pattern comes from GlobalMethods.DATE_FORMAT_MM_DD_YYYY. Locale.US keeps the digits
        // and names the same whatever the device language.
        SimpleDateFormat sdf = new SimpleDateFormat(GlobalMethods.DATE_FORMAT_MM_DD_YYYY, Locale.US);
        String formattedDate = sdf.format(mDate);
        tvDate.setText(formattedDate);
    }

    private void showFamilyMemberDialog() {
        final Dialog dialog = new Dialog(getActivity());
        // A window feature must be requested before setContentView adds content, so this order
        // must stay.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.dialog_family_member_assign);
        dialog.findViewById(R.id.lytTop);

        ListView listView = dialog.findViewById(R.id.listView);
        Window window = dialog.getWindow();
        // Anchors the full-screen, untitled dialog to the bottom of the window.
        window.setGravity(Gravity.BOTTOM);
        // The adapter is created on each open, over the mList reference held at that moment.
        adapter = new Adapter(getActivity(), R.layout.list_item_family_member_assign, mList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                InsuranceDissociate data = adapter.getItem(position);
                try {
                    // The id is what dissociate later sends as dissociated_parent_id; the name is
                    // shown in tvMember.
                    dissociatedParentId = data.getId();
                    dissociatedParentName = data.getName();
                    tvMember.setText(data.getName());
                    dialog.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        dialog.show();
    }

    private void getFamilyMemberList() {

        RequestParams params = new RequestParams();

        // Candidates are looked up by the current patient's id, so currentPatient must be set
        // before this runs.
        params.put("parent_patient_id", dataSingleton.getInstance().currentPatient.getId());

        parent.showIndicator();
        ARHTTPClient.get("subscription/insudissociate", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final JSONObject rsp) {

                Log.e("==rsp==", "========getFamilyMemberList=========" + rsp.toString());
                parent.hideIndicator();

                String result = "";

                try {
                    // A missing "result" leaves the string empty, so the success check fails and
                    // the list is left as it was.
                    result = rsp.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (result.equalsIgnoreCase("success")) {
                    try {
                        Gson gson = new Gson();
                        // Gson parses the response's string form into the wrapper model, and its
                        // inner list becomes the new mList.
                        GetInsuranceDissociate temp = gson.fromJson(rsp + "", GetInsuranceDissociate.class);
                        mList = temp.getInsuranceDissociate();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // The adapter is null until the picker dialog has been opened once.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                }
            }

            // Fetch failures hide the indicator without telling the user; the previous list stays.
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

    /**
     * Shows each candidate as one row with only its name filled in.
     */
    public class Adapter extends ArrayAdapter<InsuranceDissociate> {
        Context context;
        int LayoutResourceId;
        List<InsuranceDissociate> data = null;
        ImageLoader imageLoader = ImageLoader.getInstance();

        public Adapter(Context context, int layoutResourceId, List<InsuranceDissociate> data) {
            super(context, layoutResourceId, data);
            this.context = context;
            this.LayoutResourceId = layoutResourceId;
            this.data = data;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            InsuranceDissociate object = data.get(position);
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            View row = inflater.inflate(R.layout.list_item_family_member_assign, parent, false);

            TextView title = row.findViewById(R.id.title);
            try {
                title.setText(object.getName());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return row;
        }

    }

}
