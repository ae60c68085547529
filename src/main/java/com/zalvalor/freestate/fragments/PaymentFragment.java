/*
 * Shows the price of the plan held in dataSingleton, with call charges and any coupon discount,
 * and takes payment for it by card, by bank account or by the parent's card. The card choice opens
 * CardActivity, which leaves a token in the singleton; onStart then posts it, so the flags set on
 * click carry the choice across that round trip. The coupon and call-charge replies can re-run
 * setPlanDataToUi, which sums the userAmount, calAmount and codeDiscount fields into the subtotal
 * and total. After a plan is paid, either the dashboard opens or, when
 * GlobalMethods.APPOINTMENT_AFTER_PLAN is set, saveAppointment books from GlobalMethods statics.
 * onCreateView must run before any request, since it sets parent and _view, which the callbacks
 * use.
 */
package com.zalvalor.freestate.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.CardActivity;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.models.VideoSessionData;
import com.zalvalor.freestate.models.documents.FileData;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.zalvalor.freestate.utils.GlobalMethods;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentFragment extends Fragment {

    /**
     * Set from getActivity() in onCreateView; the payment and booking callbacks show their
     * indicator and dialogs and navigate through it.
     */
    MainActivity parent;
    private EditText code;

    /**
     * Set by the card button and kept across the trip to CardActivity; onStart clears it only once
     * a token has arrived, so returning without one leaves it set and a later onStart checks
     * again.
     */
    boolean didSelectCCPayment = false;
    /**
     * Cleared by the card button and read by onStart, which clears it before checking the bank
     * account id, so an empty id drops the choice rather than waiting.
     */
    boolean didSelectACHPayment = false;

    /**
     * Root view inflated in onCreateView; setPlanDataToUi and the call-charge reply look up their
     * text views in it.
     */
    View _view;
    boolean fromHomeScreen = false;
    /**
     * Multiplier for plan prices in setPlanDataToUi; stays 1 unless the two-argument constructor
     * sets it.
     */
    int userCount = 1;

    public PaymentFragment() {
    }

    public PaymentFragment(boolean fromHomeScreen) {
        this.fromHomeScreen = fromHomeScreen;
    }

    public PaymentFragment(boolean fromHomeScreen, int userCount) {
        this.fromHomeScreen = fromHomeScreen;
        // Stores one more than the count passed in, so passing 2 makes setPlanDataToUi multiply
        // prices by 3.
        this.userCount = userCount + 1;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Continue the selected payment once the card screen has returned
        if (didSelectCCPayment) {
            // A null token means CardActivity returned without one; the flag stays set and no
            // payment is attempted now.
            if (dataSingleton.getInstance().CCToken != null) {
                processCCPayment();
                didSelectCCPayment = false;
            }
        } else if (didSelectACHPayment) {
            // Cleared first, so the bank payment is tried at most once per selection even when the
            // account id is empty.
            didSelectACHPayment = false;
            if (!dataSingleton.getInstance().plaidId.isEmpty()) {
                processAchPayment();
            }
        }
    }

    /**
     * Posts the card token to "subscription" with use_plaid false, the selected plan's identifier
     * and the coupon stored by getPaymentPlans. On success it books the appointment or returns to
     * root or the dashboard; a server error shows its message and returns to root, and a transport
     * failure also returns to root.
     */
    private void processCCPayment() {

        RequestParams params = new RequestParams();
        String planId = "";
        try {
            // A plan without "identifier" is sent with an empty plan string rather than stopping
            // the request.
            planId = dataSingleton.getInstance().selectedPlan.getString("identifier");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // onStart calls this only once CCToken is non-null, so getId() has a token to read.
        params.put("stripeToken", dataSingleton.getInstance().CCToken.getId());
        params.put("use_plaid", false);
        params.put("plan", planId);
        params.put("patient", dataSingleton.getInstance().currentPatient.getId());
        params.put("coupon", dataSingleton.getInstance().couponapplied);

        // Every handler of this request hides the indicator first.
        parent.showIndicator();

        ARHTTPClient.post("subscription", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
                parent.hideIndicator();

                String result = "";
                try {
                    result = rsp.getString("result");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                // A result other than "success" or "error", or a reply with no "result", only
                // hides the indicator and leaves the user here.
                if (result.equalsIgnoreCase("success")) {
                    try {
                        // Reading "data" makes a success reply without it throw and skip all
                        // navigation, with the retry dialog shown instead.
                        rsp.getJSONObject("data");
                        // When an appointment follows the plan, saveAppointment shows its own
                        // outcome dialog, so the payment dialog below appears only on the other
                        // two paths.
                        if (GlobalMethods.APPOINTMENT_AFTER_PLAN) {
                            saveAppointment();
                        } else {
                            // From the account screen the user only returns to root; otherwise
                            // navigateToDashboard also opens the app screen.
                            if (dataSingleton.getInstance().subscribingFromMyAccount) {
                                parent.popToRoot();
                            } else {
                                navigateToDashboard();
                            }
                            parent.dialogAlertSuccess(parent.getString(R.string.payment_successful_alert));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        parent.simpleDialog("Please try again later");
                    }
                } else if (result.equalsIgnoreCase("error")) {
                    // The message sits at data.errors.message; if any level is missing nothing is
                    // shown and the stack is left as it is.
                    try {
                        JSONObject data2 = rsp.getJSONObject("data");
                        data2 = data2.getJSONObject("errors");
                        String message = data2.getString("message");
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
                // Both failure overloads act alike, so a JSON or non-JSON error body gives the
                // same message and return to root.
                parent.simpleDialog("Unfortunately, we had an issue processing your payment. We could not complete this action.\nPlease wait for 2-3 min & try again.");
                parent.popToRoot();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                parent.hideIndicator();
                parent.simpleDialog("Unfortunately, we had an issue processing your payment. We could not complete this action.\nPlease wait for 2-3 min & try again.");
                parent.popToRoot();
            }
        });
    }

    /**
     * Bank-account counterpart of processCCPayment: sends the stored account id and token with
     * use_plaid true. Unlike the card path it never books an appointment, and the transport
     * failures below also keep the user on this screen.
     */
    private void processAchPayment() {

        RequestParams params = new RequestParams();
        String planId = "";
        try {
            // Any exception, not only JSONException, leaves planId empty here.
            planId = dataSingleton.getInstance().selectedPlan.getString("identifier");
        } catch (Exception e) {

        }

        params.put("plaidAccountId", dataSingleton.getInstance().plaidId);
        params.put("plaidToken", dataSingleton.getInstance().plaidToken);
        params.put("use_plaid", true);
        params.put("plan", planId);
        params.put("patient", dataSingleton.getInstance().currentPatient.getId());
        params.put("coupon", dataSingleton.getInstance().couponapplied);

        parent.showIndicator();

        ARHTTPClient.post("subscription", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
                new TinyDB(parent);

                Log.w("rsp", rsp.toString());

                parent.hideIndicator();

                String result = "";
                try {
                    result = rsp.getString("result");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                if (result.equalsIgnoreCase("success")) {
                    try {
                        // Only a success reply that has "data" reaches the dashboard; any other
                        // result leaves the user on this screen with the retry dialog.
                        rsp.getJSONObject("data");
                        navigateToDashboard();
                    } catch (Exception e) {
                        parent.simpleDialog("Please try again later");
                    }
                } else {
                    parent.simpleDialog("Please try again later");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                parent.hideIndicator();
                parent.simpleDialog("Please try again later");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                parent.hideIndicator();
                parent.simpleDialog("Please try again later");

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager adds the returned view to the
        // container.
        _view = inflater.inflate(R.layout.fragment_payment, container, false);

        // The cast needs MainActivity as the host; any other host throws ClassCastException here.
        parent = (MainActivity) getActivity();
        ((TextView) _view.findViewById(R.id.head_text)).setText(getString(R.string.plan_details));

        code = (EditText) _view.findViewById(R.id.code);

        _view.findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back pops this fragment from the activity's back stack rather than going to
                // root.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        _view.findViewById(R.id.card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didSelectCCPayment = true;
                didSelectACHPayment = false;

                // The token is cleared before opening CardActivity so onStart only proceeds on a
                // token this trip produced.
                dataSingleton.getInstance().CCToken = null;
                Intent in = new Intent(getActivity(), CardActivity.class);
                startActivity(in);
            }
        });

        JSONObject plan = dataSingleton.getInstance().selectedPlan;

        // Renders with the current calAmount; the call-charge reply re-renders once it knows the
        // amount.
        setPlanDataToUi();

        try {
            plan.getString("amount_formatted");
            plan.getString("previous_amount_formatted");
        } catch (Exception e) {
        }

        // Call charges load once per view creation; each reply sets calAmount afresh.
        getCallCharges();

        // The parent-card button shows only when the singleton grants parent-card access.
        if (dataSingleton.getInstance().isParentCardAccess) {
            _view.findViewById(R.id.parentCard).setVisibility(View.VISIBLE);
        } else {
            _view.findViewById(R.id.parentCard).setVisibility(View.GONE);
        }

        _view.findViewById(R.id.parentCard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payByParentCard();
            }
        });

        _view.findViewById(R.id.applycoupon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-empty field refetches plans with the trimmed code and labels the coupon
                // line with the code as typed; an empty field refetches with no coupon, which also
                // clears the stored coupon. The field is emptied either way.
                if (!TextUtils.isEmpty(code.getText().toString())) {
                    getPaymentPlans(code.getText().toString().trim());
                    ((TextView) _view.findViewById(R.id.tvCouponCodeLbl)).setText(getString(R.string.coupon_code)+" ("+code.getText().toString()+")");
                } else {
                    getPaymentPlans("");
                }
                code.setText("");
            }
        });

        _view.findViewById(R.id.btnLearnMore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the coupon learn-more screen on the back stack so back returns here.
                parent.replaceFragmentAddBackstack(new LearnMoreFragment("coupon"));
            }
        });
        return _view;
    }

    /**
     * Whole-dollar plan price after userCount is applied and before any coupon; written by
     * setPlanDataToUi.
     */
    int userAmount = 0;
    /**
     * Whole-dollar call charges set by getCallCharges; unchanged until that reply succeeds for a
     * family plan.
     */
    int calAmount = 0;
    /**
     * Coupon discount in dollars, reset to 0 on each render; the total line is userAmount +
     * calAmount - codeDiscount.
     */
    int codeDiscount = 0;

    /**
     * Rewrites the plan name, charges, coupon, subtotal and total lines from selectedPlan and the
     * three amount fields. Any missing key or parse error ends the method silently, leaving the
     * lines after the failing step as they were; a plan without "coupon_applied", for example,
     * keeps its old subtotal and total.
     */
    private void setPlanDataToUi() {
        try {
            JSONObject selectedPlan = dataSingleton.getInstance().selectedPlan;
            ((TextView) _view.findViewById(R.id.tvPlan)).setText(selectedPlan.getString("name"));
            // Only the "family" and "sub-specialist-plan" identifiers multiply the price by
            // userCount; other plans show the server's formatted amount.
            if(selectedPlan.getString("identifier").equalsIgnoreCase("family")||selectedPlan.getString("identifier").equalsIgnoreCase("sub-specialist-plan")) {
                // The division is on ints, so cents go before the multiply: amount 5099 with
                // userCount 3 gives 50 * 3 = 150 and the line reads "$150".
                float totalAmount = (selectedPlan.getInt("amount")/100)*userCount;
                userAmount = Math.round(totalAmount);
                ((TextView) _view.findViewById(R.id.tvPlanCharges)).setText("$" + Math.round(totalAmount));
            }else{
                ((TextView) _view.findViewById(R.id.tvPlanCharges)).setText(selectedPlan.getString("amount_formatted"));
                // Same truncation without the multiplier: 2599 gives userAmount 25 while the line
                // shows the formatted amount.
                userAmount = selectedPlan.getInt("amount")/100;
            }

            // When a coupon applies, the charges line shows the amount before the discount and the
            // discount is listed on its own line; an answer without one clears both.
            codeDiscount = 0;
            ((TextView) _view.findViewById(R.id.tvCouponCode)).setText("");
            boolean hasDiscount = selectedPlan.getBoolean("coupon_applied");
            if (hasDiscount) {
                // In the coupon branch the userCount multiplier applies to every plan. Example:
                // previous_amount 6000, amount 4500 and userCount 2 give userAmount 120,
                // afterDiscount 90 and codeDiscount 30, so with calAmount 0 the subtotal reads
                // "$120" and the total "$90".
                float totalAmount = (selectedPlan.getInt("previous_amount")/100)*userCount;
                userAmount = Math.round(totalAmount);
                ((TextView) _view.findViewById(R.id.tvPlanCharges)).setText("$" + Math.round(totalAmount));
                int afterDiscount = Math.round((selectedPlan.getInt("amount")/100) * userCount);
                codeDiscount = userAmount - afterDiscount;
                ((TextView) _view.findViewById(R.id.tvCouponCode)).setText("- $" + codeDiscount);
            }
            ((TextView) _view.findViewById(R.id.tvSubTotal)).setText("$" + (userAmount+calAmount));
            ((TextView) _view.findViewById(R.id.tvTotal)).setText("$" + ((userAmount+calAmount)-codeDiscount));
        }catch (Exception e){

        }
    }

    /**
     * Passes onboarding step 7 to ARHTTPClient, clears the fragment stack, calls getConstants,
     * shows AppFragment with no back-stack entry so back cannot return to payment, then calls
     * oneSignalSync.
     */
    private void navigateToDashboard() {
        ARHTTPClient.updateCurrentOnboardingStep(7);
        parent.popToRoot();
        parent.getConstants();
        parent.replaceFragmentNoBackstack(new AppFragment());
        parent.oneSignalSync();
    }

    /**
     * Fetches the patient's call charges and, for the "family" identifier only, stores them in
     * calAmount and re-renders the totals. Amounts arrive as strings: empty or "0" totals are
     * skipped, and a non-numeric one throws and is dropped silently. Failures are ignored, leaving
     * calAmount as it was.
     */
    private void getCallCharges() {

        RequestParams params = new RequestParams();

        params.put("patient", dataSingleton.getInstance().currentPatient.getId());

        ARHTTPClient.get("subscription/paymentdetails?", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {

               String result = "";
                try {
                    result = rsp.getString("result");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                if (result.equalsIgnoreCase("success")) {
                    try {
                        JSONObject callChargesObject = rsp.getJSONObject("data");
                        if (!TextUtils.isEmpty(callChargesObject.getString("total_call_amount")) && !callChargesObject.getString("total_call_amount").equalsIgnoreCase("0")) {
                            JSONObject selectedPlan = dataSingleton.getInstance().selectedPlan;
                            // Only the "family" identifier passes this test, so every other plan,
                            // sub-specialist included, keeps calAmount unchanged.
                            if(selectedPlan.getString("identifier").equalsIgnoreCase("family")&&!selectedPlan.getString("identifier").equalsIgnoreCase("sub-specialist-plan")) {
                                calAmount = Integer.parseInt(callChargesObject.getString("total_call_amount"));
                                ((TextView) _view.findViewById(R.id.tvVideoCallCharges)).setText("$"+calAmount);
                                // An adjustment is added on top: total_call_amount "40" and
                                // adjusted_amount "10" give calAmount 50 and "$50"; a negative
                                // adjustment string lowers it.
                                if (!TextUtils.isEmpty(callChargesObject.getString("adjusted_amount")) && !callChargesObject.getString("adjusted_amount").equalsIgnoreCase("0")) {
                                    calAmount = calAmount + Integer.parseInt(callChargesObject.getString("adjusted_amount"));
                                    ((TextView) _view.findViewById(R.id.tvVideoCallCharges)).setText("$"+calAmount);
                                }
                                setPlanDataToUi();
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

            }
        });
    }

    /**
     * Charges the parent's card for the selected plan and stored coupon, with the patient id in
     * the path. On success with APPOINTMENT_AFTER_PLAN it shows the payment dialog and books the
     * appointment; otherwise it returns to root with no dialog. Any other result or failure shows
     * the retry dialog and stays here.
     */
    private void payByParentCard() {

        RequestParams params = new RequestParams();
        String planId = "";
        try {
            planId = dataSingleton.getInstance().selectedPlan.getString("identifier");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.put("plan", planId);
        params.put("coupon", dataSingleton.getInstance().couponapplied);

        parent.showIndicator();
        ARHTTPClient.post("subscription/" + dataSingleton.getInstance().currentPatient.getId() + "/pay-by-parent-cc", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
                parent.hideIndicator();

                String result = "";
                try {
                    result = rsp.getString("result");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                if (result.equalsIgnoreCase("success")) {
                    if(GlobalMethods.APPOINTMENT_AFTER_PLAN) {
                        parent.dialogAlertSuccess(parent.getString(R.string.payment_successful_alert));
                        saveAppointment();
                    }else {
                        parent.popToRoot();
                    }
                } else {
                    parent.simpleDialog("Please try again later");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                parent.hideIndicator();

                parent.simpleDialog("Please try again later");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                parent.hideIndicator();
                parent.simpleDialog("Please try again later");
            }
        });
    }

    /**
     * Stores the code as the coupon for later payment requests before the reply arrives, so it is
     * kept whatever the reply says. Then fetches the plan list, with the code only when non-empty,
     * swaps in the entry whose identifier matches selectedPlan case-insensitively and re-renders;
     * no match leaves the plan as it was.
     */
    private void getPaymentPlans(final String code) {

        dataSingleton.getInstance().couponapplied = code;
        RequestParams params = new RequestParams();
        if (!code.isEmpty()) {
            params.put("coupon", code);
        }
        ARHTTPClient.get("subscription/plans", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
                parent.hideIndicator();

                try {
                    JSONObject data = rsp.getJSONObject("data");
                    JSONArray plans = data.getJSONArray("plans");
                    if (plans != null && plans.length() > 0) {
                        for (int i = 0; i < plans.length(); i++) {
                            JSONObject obj = plans.getJSONObject(i);
                            if (obj.getString("identifier").equalsIgnoreCase(dataSingleton.getInstance().selectedPlan.getString("identifier"))) {
                                dataSingleton.getInstance().selectedPlan = obj;
                                setPlanDataToUi();
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                parent.hideIndicator();
            }
        });
    }
    /**
     * Builds the appointment body from GlobalMethods statics: slot, topic, virtual or in-person
     * type, the patient's timezone, optional file and recording id arrays, and two members, the
     * selected HCP as owner and the patient. It then reads the reservation by
     * APPOINTMENT_RESERVATION_ID and posts "appointment" only if that read succeeds; every outcome
     * hides the indicator and returns to root.
     */
    private void saveAppointment() {

        JSONObject params = new JSONObject();

        JSONArray uuidsMedicalDoc = new JSONArray();
        JSONArray uuidsMedicalRecording = new JSONArray();
        // Each array goes into the body only when it has ids, so no "file_id" or "recording_id"
        // key appears for a null or empty list.
        if (GlobalMethods.APPOINTMENT_FILE_List != null && GlobalMethods.APPOINTMENT_FILE_List.size() > 0) {
            for (FileData file : GlobalMethods.APPOINTMENT_FILE_List) {
                uuidsMedicalDoc.put(file.getId());
            }
        }

        if (GlobalMethods.PATIENT_MEDICAL_RECORDING != null && GlobalMethods.PATIENT_MEDICAL_RECORDING.size() > 0) {
            for (VideoSessionData video : GlobalMethods.PATIENT_MEDICAL_RECORDING) {
                uuidsMedicalRecording.put(video.getId());
            }
        }

        // An exception here stops the body at the last key put, and the request below is still
        // sent with it.
        try {
            params.put("date_time", GlobalMethods.SELECTED_APPOINTMENT_SLOT);
            params.put("topic", GlobalMethods.APPOINTMENT_TOPIC);
            params.put("timezone", dataSingleton.getInstance().currentPatient.getTimezone());
            params.put("type", (GlobalMethods.SELECTED_APPOINTMENT_TYPE_IS_VIRTUAL ? "Virtual" : "In-Person"));
            // Sent as an empty string on every booking from this screen.
            params.put("specialist_subscription_id", "");
            if (uuidsMedicalDoc.length() > 0) {
                params.put("file_id", uuidsMedicalDoc);
            }
            if (uuidsMedicalRecording.length() > 0) {
                params.put("recording_id", uuidsMedicalRecording);
            }
            JSONArray activeMembers = new JSONArray();
            JSONObject member1 = new JSONObject();
            JSONObject member2 = new JSONObject();
            member1.put("type", "hcp");
            member1.put("is_owner", true);
            member1.put("id", dataSingleton.getInstance().selectedAppointmentHCP.id);

            member2.put("type", "patient");
            member2.put("id", dataSingleton.getInstance().currentPatient.getId());

            activeMembers.put(member1);
            activeMembers.put(member2);

            params.put("members", activeMembers);
        } catch (Exception e) {

        }

        Log.e("===RESERVATION_ID===", "======APPOINTMENT_RESERVATION_ID=====" + GlobalMethods.APPOINTMENT_RESERVATION_ID);
        Log.e("======params=====", "======saveAppointment params=====" + params);

        parent.showIndicator();
        // The reservation reply body is not read; only its success decides whether the appointment
        // is posted.
        ARHTTPClient.get("appointment/reservation/"+GlobalMethods.APPOINTMENT_RESERVATION_ID, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
                ARHTTPClient.post("appointment", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
                        Log.e("======rsp=====", "======rsp=====" + rsp.toString());
                        String result = "";
                        try {
                            result = rsp.getString("result");
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        // Both branches return to root; only the dialog differs.
                        if (result.equalsIgnoreCase("success")) {
                            parent.dialogAlertSuccess(parent.getString(R.string.appointment_scheduled));
                            parent.popToRoot();
                        } else {
                            parent.simpleDialog("Please try again later");
                            parent.popToRoot();
                        }
                        parent.hideIndicator();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        Log.e("======error=====", "======error=====" + rsp.toString());
                        parent.hideIndicator();
                        parent.simpleDialog("Please try again later");
                        parent.popToRoot();
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // If the reservation read fails, the indicator is hidden, a dialog is shown and the
                // stack returns to root.
                parent.hideIndicator();
                Log.e("======error=====", "======error=====" + errorResponse);
                parent.simpleDialog("Please try again later");
                parent.popToRoot();
            }
        });
    }
}
