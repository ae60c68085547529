/*
 * Shows the specialist fee for an appointment being edited and charges that fee by card.
 * onCreateView reads the appointment JSON held in GlobalMethods.EDIT_APPOINTMENT_DATA into the
 * views and keeps its appointment and HCP ids. The Next button clears the shared card token and
 * opens CardActivity. When the fragment starts again, onStart checks that a new token was stored
 * in dataSingleton, and processPayment then posts it with the appointment details. The server's
 * answer leads either to a success dialog or to an error message, and both end by popping to the
 * root screen.
 */
package com.zalvalor.freestate.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.CardActivity;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.models.HCP;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.zalvalor.freestate.utils.GlobalMethods;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentPaymentFragment extends Fragment {
    public View view;
    MainActivity parent;
    private String hcpId;
    private String appointmentId;
    private TextView tvHcpName, tvSpeciality, tvFees, tvPaidAmount;
    private TextView tvDoctorFees, tvDifferenceAmt, tvTotal;
    /**
     * Set only when the card screen is launched, so the payment check in onStart runs once per
     * return from CardActivity and not on every start of the fragment.
     */
    private boolean didSelectCCPayment = false;
    public TextView navTitleName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the host to be MainActivity; parent is later used for the back stack,
        // the progress indicator and dialogs.
        parent = (MainActivity) getActivity();
        view = inflater.inflate(R.layout.fragment_appointment_payment, container, false);
        // setUpUI must run before setDataToView, because setDataToView writes into the TextViews
        // that setUpUI looks up, and they are null until then.
        setUpHeader();
        setUpUI();
        setDataToView(GlobalMethods.EDIT_APPOINTMENT_DATA);
        return view;
    }

    private void setUpHeader() {
        ((TextView) view.findViewById(R.id.head_text)).setText(getResources().getString(R.string.payment));
        view.findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back here leaves the fragment without any request being made.
                parent.getSupportFragmentManager().popBackStack();
            }
        });
    }

    private void setUpUI() {
        tvHcpName = view.findViewById(R.id.tvHcpName);
        tvSpeciality = view.findViewById(R.id.tvSpeciality);
        tvFees = view.findViewById(R.id.tvFees);
        tvPaidAmount = view.findViewById(R.id.tvPaidAmount);
        tvDoctorFees = view.findViewById(R.id.tvDoctorFees);
        tvDifferenceAmt = view.findViewById(R.id.tvDifferenceAmt);
        tvTotal = view.findViewById(R.id.tvTotal);
        view.findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didSelectCCPayment = true;
                // Clearing the token before the card screen opens means onStart pays only if
                // CardActivity stores a new token, so a token from an earlier payment is never
                // reused.
                dataSingleton.getInstance().CCToken = null;
                Intent intent = new Intent(getActivity(), CardActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Builds the speciality line from the shared selectedAppointmentHCP object and skips empty
     * names, so "Cardiology", "", "Neurology" becomes "Cardiology, Neurology"; a null specialties
     * list gives empty text.
     */
    private void setDoctorData() {
        tvHcpName.setText(dataSingleton.getInstance().selectedAppointmentHCP.name);
        ArrayList<String> specList = new ArrayList<>();
        if (dataSingleton.getInstance().selectedAppointmentHCP.getSpecialties() != null) {
            for (int i = 0; i < dataSingleton.getInstance().selectedAppointmentHCP.getSpecialties().size(); i++) {
                String currentSpec = dataSingleton.getInstance().selectedAppointmentHCP.getSpecialties().get(i).getName();
                if (!currentSpec.isEmpty()) specList.add(currentSpec);
            }
        }
        String joinedSpecialities = TextUtils.join(", ", specList);
        tvSpeciality.setText(joinedSpecialities);
    }

    /**
     * Expects an "id" and an "hcp" object holding id, name, specialist_amount and a specialties
     * array of objects with a name. The first missing key throws, so views filled before that
     * point keep their new text and later ones stay unchanged. The fee is shown twice with a "$"
     * prefix, e.g. "150" becomes "$150".
     */
    private void setDataToView(JSONObject dict) {
        try {
            appointmentId = dict.getString("id");
            hcpId = dict.getJSONObject("hcp").getString("id");
            tvHcpName.setText(dict.getJSONObject("hcp").getString("name"));
            tvFees.setText("$" + dict.getJSONObject("hcp").getString("specialist_amount"));
            tvDoctorFees.setText("$" + dict.getJSONObject("hcp").getString("specialist_amount"));
            JSONArray specialties = dict.getJSONObject("hcp").getJSONArray("specialties");
            ArrayList<String> specList = new ArrayList<>();
            for (int i = 0; i < specialties.length(); i++) {
                String currentSpec = specialties.getString(i);
                // Each array element is read as an object and only its "name" is used.
                currentSpec = specialties.getJSONObject(i).getString("name");
                if (!currentSpec.isEmpty()) specList.add(currentSpec);
            }
            String joinedSpecialities = TextUtils.join(", ", specList);
            tvSpeciality.setText(joinedSpecialities);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (didSelectCCPayment) {
            didSelectCCPayment = false;
            // If the user left the card screen without producing a token, nothing is sent and the
            // summary stays on screen.
            if (dataSingleton.getInstance().CCToken != null) processPayment();
        }
    }

    private void processPayment() {
        RequestParams params = new RequestParams();
        String planIdentifier = "";
        try {
            planIdentifier = dataSingleton.getInstance().selectedPlan.getString("identifier");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // CCToken is non-null here because onStart guards the call, so getId() can be called
        // directly.
        params.put("stripeToken", dataSingleton.getInstance().CCToken.getId());
        params.put("patient_id", dataSingleton.getInstance().currentPatient.getId());
        params.put("hcp_id", dataSingleton.getInstance().selectedAppointmentHCP.id);
        params.put("appointment_id", appointmentId);
        // The plan sent is the fixed specialist-fee constant.
        params.put("plan", GlobalMethods.APPOINTMENT_SPECIALIST_PLAN_FEES);

        // Every response path below calls hideIndicator, so the indicator never stays up after the
        // request ends.
        parent.showIndicator();
        ARHTTPClient.post("subscription/sub-specialist", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject data) {
                TinyDB tinyDB = new TinyDB(parent);
                Log.e("=SPECIALIST_FEES=", "===SPECIALIST_FEES===" + data.toString());
                parent.hideIndicator();
                // result defaults to "", so a response without a "result" key matches neither
                // branch: the indicator is hidden but no dialog is shown and the fragment stays.
                String result = "";
                try {
                    result = data.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (result.equalsIgnoreCase("success")) {
                    JSONObject userData = null;
                    try {
                        userData = data.getJSONObject("data");
                        // The success dialog is shown only if the response also carries a "data"
                        // object; otherwise the exception is logged and nothing is shown.
                        dialogSuccess("Appointment Confirmed.");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (result.equalsIgnoreCase("error")) {
                    JSONObject userData = null;
                    String message = "";
                    try {
                        userData = data.getJSONObject("data");
                        // The error text is read from data.errors.message, and the screen only
                        // returns to the root once that text has been read.
                        message = userData.getJSONObject("errors").getString("message");
                        parent.simpleDialog(message);
                        parent.popToRoot();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                parent.hideIndicator();
                parent.simpleDialog("Unfortunately, we had an issue processing your payment. We could not complete this action.\nPlease wait for 2-3 min & try again.");
                parent.popToRoot();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A plain-text error body is routed to the JSON overload with a null body, so both
                // failure kinds show the same message and return to the root.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    private void dialogSuccess(String message) {
        final Dialog dialog = new Dialog(parent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog stays non-cancelable, so OK is the only way to close it and the popToRoot()
        // in the OK handler always runs.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog_success);

        TextView text = dialog.findViewById(R.id.tvTitle);
        text.setText(message);

        Button dialogButton = dialog.findViewById(R.id.btnOk);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                parent.popToRoot();
            }
        });

        // Copies the window's current attributes so that only the width and height change, and the
        // dialog spans the screen width.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        dialog.setCancelable(false);
        // The size is applied after show(), once the dialog's window is on screen.
        dialog.getWindow().setAttributes(layoutParams);
    }
}
