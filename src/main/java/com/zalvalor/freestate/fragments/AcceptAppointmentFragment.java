/*
 * Shows a pending sub-specialist appointment and collects a card payment for it. onCreateView
 * reads the appointment JSON from GlobalMethods.EDIT_APPOINTMENT_DATA and fills in the date, time,
 * type, doctor, specialties and fee. Next sets didSelectCCPayment, clears the shared CCToken and
 * opens CardActivity. When this fragment starts again, onStart uses that flag and any new token to
 * decide whether to call processPayment. processPayment posts to subscription/sub-specialist, and
 * each of its replies ends with a return to the root screen, after either a success dialog or an
 * error message.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.CardActivity;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.zalvalor.freestate.utils.GlobalMethods;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class AcceptAppointmentFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * The hosting activity, cast when the view is created. The network callbacks and dialogs use
     * it for the busy indicator, message dialogs and navigation.
     */
    MainActivity parent;
    public TextView navTitleName;
    public View view;
    private TextView tvHcpName, tvDate, tvTime, tvAppointmentType, tvSpeciality, tvAmount;
    private CheckBox cbDebitCard, cbPaypal, cbCashApp, cbCheque;
    private String appointmentId, hcpId;

    /**
     * Set when CardActivity is launched, so onStart can tell a return from the card screen apart
     * from any other start.
     */
    private boolean didSelectCCPayment = false;

    public AcceptAppointmentFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        parent = (MainActivity) getActivity();
        // The three setup calls must come after inflation because they look up views in it, and
        // setDataToView writes to the TextViews that setUpUI finds.
        view = inflater.inflate(R.layout.fragment_accept_appointment, container, false);

        setUpHeader();
        setUpUI();
        setDataToView(GlobalMethods.EDIT_APPOINTMENT_DATA);

        return view;
    }

    private void setUpHeader() {
        ((TextView) view.findViewById(R.id.head_text)).setText(getResources().getString(R.string.subspecialist_visit));

        // Back only pops this fragment off the stack; no payment is started.
        view.findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parent.getSupportFragmentManager().popBackStack();
            }
        });
    }

    private void setUpUI() {

        tvHcpName = (TextView) view.findViewById(R.id.tvHcpName);
        tvDate = (TextView) view.findViewById(R.id.tvDate);
        tvTime = (TextView) view.findViewById(R.id.tvTime);
        tvAppointmentType = (TextView) view.findViewById(R.id.tvAppointmentType);
        tvSpeciality = (TextView) view.findViewById(R.id.tvSpeciality);
        tvAmount = (TextView) view.findViewById(R.id.tvAmount);

        cbDebitCard = (CheckBox) view.findViewById(R.id.cbDebitCard);
        cbPaypal = (CheckBox) view.findViewById(R.id.cbPaypal);
        cbCashApp = (CheckBox) view.findViewById(R.id.cbCashApp);
        cbCheque = (CheckBox) view.findViewById(R.id.cbCheque);

        // The fragment listens to all four boxes so that onCheckedChanged can keep at most one of
        // them ticked.
        cbDebitCard.setOnCheckedChangeListener(this);
        cbPaypal.setOnCheckedChangeListener(this);
        cbCashApp.setOnCheckedChangeListener(this);
        cbCheque.setOnCheckedChangeListener(this);


        // The token is cleared before CardActivity opens, so onStart can only charge a token
        // produced during this visit to the card screen.
        view.findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didSelectCCPayment = true;
                dataSingleton.getInstance().CCToken = null;

                Intent intent = new Intent(getActivity(), CardActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Expects id, date_time in epoch seconds, type, and an hcp object holding id, name,
     * specialist_amount and a specialties array of objects with a name. A JSONException stops at
     * the failing field, so the views after it keep their previous text and appointmentId or hcpId
     * may stay unset; processPayment later sends both.
     */
    private void setDataToView(JSONObject obj) {
        try {

            appointmentId = obj.getString("id");
            hcpId = obj.getJSONObject("hcp").getString("id");
            Long dateTime = obj.getLong("date_time");

            // Times are shown in the current patient's timezone, not the device's. date_time is in
            // seconds, so it is multiplied by 1000 to build the Date.
            TimeZone timeZone = TimeZone.getTimeZone(dataSingleton.getInstance().currentPatient.getTimezone());

            Date date = new Date(dateTime * 1000L);
            // With the US locale these patterns produce text such as "Mon,Jan 05" and "3:30PM".
            SimpleDateFormat sdf = new SimpleDateFormat("E,MMM dd", Locale.US);
            sdf.setTimeZone(timeZone);
            String currentDate = sdf.format(date);

            SimpleDateFormat sdfTime = new SimpleDateFormat("h:mma", Locale.US);
            sdfTime.setTimeZone(timeZone);
            String currentTime = sdfTime.format(date);

            String type = obj.getString("type");

            tvDate.setText(currentDate);
            tvTime.setText(currentTime);
            tvAppointmentType.setText(GlobalMethods.capitalizeFirstLetter(type));
            tvHcpName.setText(obj.getJSONObject("hcp").getString("name"));
            // The fee is shown exactly as received, with a dollar sign in front and no number
            // formatting.
            tvAmount.setText("$" + obj.getJSONObject("hcp").getString("specialist_amount"));

            JSONArray array=obj.getJSONObject("hcp").getJSONArray("specialties");

            ArrayList<String> specialtyPharses = new ArrayList<String>();
            String specialityName = "";
            // Only each element's name field is kept, and empty names are dropped. For example,
            // [{"name":"Cardiology"},{"name":""},{"name":"Dermatology"}] shows "Cardiology,
            // Dermatology", and an empty array shows nothing.
            for(int i=0;i<array.length();i++){
                specialityName = array.getString(i);
                specialityName = array.getJSONObject(i).getString("name");
                if (!specialityName.isEmpty())
                {
                    specialtyPharses.add(specialityName);
                }
            }

            String strList = TextUtils.join(", ", specialtyPharses);
            tvSpeciality.setText(strList);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any change to a box, whether checking or unchecking, clears the other three, so the boxes
     * act like a radio group that also allows none to be ticked. Clearing a box that is already
     * clear fires no callback. Clearing a ticked box fires one callback that only clears boxes
     * that are already clear, so the chain stops there.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.cbDebitCard:
                cbPaypal.setChecked(false);
                cbCashApp.setChecked(false);
                cbCheque.setChecked(false);
                break;

            case R.id.cbPaypal:
                cbDebitCard.setChecked(false);
                cbCashApp.setChecked(false);
                cbCheque.setChecked(false);
                break;

            case R.id.cbCashApp:
                cbDebitCard.setChecked(false);
                cbPaypal.setChecked(false);
                cbCheque.setChecked(false);
                break;

            case R.id.cbCheque:
                cbDebitCard.setChecked(false);
                cbPaypal.setChecked(false);
                cbCashApp.setChecked(false);
                break;

            default:
                break;
        }
    }

    /**
     * Needs the CCToken set by the card screen and the appointment and HCP ids saved by
     * setDataToView; onStart calls this only when the token is non-null. The plan sent is always
     * the fixed specialist-fee constant.
     */
    private void processPayment() {
        RequestParams params = new RequestParams();
        try {
            String plan = dataSingleton.getInstance().selectedPlan.getString("identifier");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        params.put("stripeToken", dataSingleton.getInstance().CCToken.getId());
        params.put("patient_id", dataSingleton.getInstance().currentPatient.getId());
        params.put("hcp_id", hcpId);
        params.put("appointment_id", appointmentId);
        params.put("plan", GlobalMethods.APPOINTMENT_SPECIALIST_PLAN_FEES);

        // Each callback below hides the indicator first, so any reply, success or failure, removes
        // it.
        parent.showIndicator();

        ARHTTPClient.post("subscription/sub-specialist", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                TinyDB preference = new TinyDB(parent);
                Log.e("=SPECIALIST_FEES=", "===SPECIALIST_FEES===" + response.toString());
                parent.hideIndicator();
                // Because the default is empty, a reply with no result matches neither branch: the
                // indicator is hidden and the user stays on this screen.
                String result = "";
                try {
                    result = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (result.equalsIgnoreCase("success")) {
                    try {
                        JSONObject object = response.getJSONObject("data");
                        dialogSuccess("Appointment Confirmed.");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else if (result.equalsIgnoreCase("error")) {
                    try {
                        // Error replies carry their text at data.errors.message; it is shown in a
                        // dialog and the stack is popped to the root.
                        JSONObject error = response.getJSONObject("data");
                        JSONObject json = error.getJSONObject("errors");
                        String message = json.getString("message");
                        parent.simpleDialog(message);
                        parent.popToRoot();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The two failure overloads handle JSON and plain-text error bodies; both show the
            // same retry message and return to the root.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                parent.hideIndicator();
                parent.simpleDialog("Unfortunately, we had an issue processing your payment. We could not complete this action.\nPlease wait for 2-3 min & try again.");
                parent.popToRoot();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                parent.hideIndicator();
                parent.simpleDialog("Unfortunately, we had an issue processing your payment. We could not complete this action.\nPlease wait for 2-3 min & try again.");
                parent.popToRoot();
            }
        });
    }

    private void dialogSuccess(String message) {

        final Dialog dialog = new Dialog(parent);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog_success);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);

        tvTitle.setText(message);

        Button btnOk = (Button) dialog.findViewById(R.id.btnOk);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                parent.popToRoot();
            }
        });

        // Layout params are copied from the dialog window so that only the width and height
        // change. They are applied once the dialog is showing, so the full-width size holds on the
        // displayed window.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        // Not cancellable after show, so only OK closes it and returns to the root.
        dialog.setCancelable(false);
        dialog.getWindow().setAttributes(lp);

    }

    @Override
    public void onStart() {
        super.onStart();

        // The flag is cleared before the token check, so at most one charge is attempted per trip
        // to CardActivity. If the user left the card screen without a card, the token stays null
        // and nothing is sent.
        if (didSelectCCPayment)
        {
            didSelectCCPayment = false;

            if (dataSingleton.getInstance().CCToken != null)
            {
                processPayment();
            }
        }
    }
}
