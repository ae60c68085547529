/*
 * Runs the patient dashboard: it binds the dashboard views, starts several asynchronous loads
 * (patient record, profile details, subscription plans) and lists appointments from the JSONArray
 * kept in dataSingleton. getUserData drives most of the flow. It replaces currentPatient, may send
 * the user into onboarding, and otherwise goes on to fetch the subscription, avatar and HCPs and
 * may offer a timezone update. Appointment row actions either PUT a new status and then refetch
 * through getAppointments, or put the chosen appointment into GlobalMethods statics and open
 * another fragment. State is shared through dataSingleton, GlobalMethods statics and TinyDB, and
 * the plan buttons do nothing until plansList has loaded.
 */
package com.zalvalor.freestate.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.ChatActivity;
import com.zalvalor.freestate.activities.WaitingRoomActivity;
import com.zalvalor.freestate.adapter.AppointmentListAdapter;
import com.zalvalor.freestate.application.Global;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.interfaces.ClickEventValueAppointmentList;
import com.zalvalor.freestate.models.HCP;
import com.zalvalor.freestate.models.Patient;
import com.zalvalor.freestate.models.VideoSessionData;
import com.zalvalor.freestate.models.documents.FileData;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.zalvalor.freestate.utils.GlobalMethods;
import com.zalvalor.freestate.viewmodel.SubscriptionPlanViewModel;
import com.zalvalor.freestate.viewmodel.UserProfileDetailsViewModel;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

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
 * Handles clicks for the dashboard's own views and also serves as the callback target that
 * AppointmentListAdapter rows report to. The fields view, parent and navTitleName and the methods
 * showFragment2 and loadImage are not declared here; they come from MenuFragment.
 */
public class AppFragment extends MenuFragment implements View.OnClickListener, ClickEventValueAppointmentList {


    private TextView tvUpComingAppointmentLbl, tvAppointmentCountLbl;
    /**
     * Only read in getUserData, which re-renders the appointment list only when this field is
     * non-null.
     */
    Adapter adapter;
    /**
     * Reminder banners whose visibility getUserData sets from the is_medical_history, is_proof and
     * is_terms flags; a click opens the matching form through onClick.
     */
    View lytHistoryReminder, lytPersonalReminder, lytTermsReminder;
    private RecyclerView listView;
    private RecyclerView.LayoutManager mLayoutManager;
    SwipeRefreshLayout swipeRefresh;

    /**
     * Backing list passed to every AppointmentListAdapter that is created. setAppointmentsData
     * clears and refills this same instance rather than replacing it.
     */
    ArrayList<JSONObject> dataAppList = new ArrayList<>();
    private AppointmentListAdapter appointmentListAdapter;
    private TextView tvSubscribeEmail, tvSubscribePhone;
    /**
     * One-shot flag read in onStart: when it is true it is reset and, if a card token exists,
     * processPayment runs once.
     */
    private boolean didSelectCCPayment = false;
    /**
     * Stays null until the getSubscriptionPlanDetails observer parses data.plans; while it is
     * null, the btnContinuePlan and tvViewPlanDetails handlers do nothing.
     */
    private JSONArray plansList = null;
    /**
     * Sent by processPayment as hcp_id and appointment_id; the appointmentId locals in the cancel,
     * decline and accept methods shadow this field.
     */
    private String appointmentHcpId, appointmentId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inherited view must be set before anything below calls findViewById on it, and later
        // async callbacks also read it.
        view = inflater.inflate(R.layout.fragment_app, container, false);

        baseInit("", CURRENT_SECTION.APPOINTMENTS);

        listView = (RecyclerView) view.findViewById(R.id.listView);
        listView.setHasFixedSize(true);
        tvUpComingAppointmentLbl = (TextView) view.findViewById(R.id.tvUpComingAppointmentLbl);
        tvAppointmentCountLbl = (TextView) view.findViewById(R.id.tvAppointmentCountLbl);


        // A hospital patient ("1", compared ignoring case) gets HospitalPatientDashboardFragment
        // shown, but the rest of this setup still runs.
        if (dataSingleton.getInstance().currentPatient.getHospital_patient().equalsIgnoreCase("1")) {
            showFragment2(new HospitalPatientDashboardFragment());
        }
        // Renders whatever dataAppList holds now; on a fresh instance it is empty, so the upcoming
        // and count labels start hidden until appointments arrive.
        setDatToRecyclerViewList();

        setHeaderTitle();
        // The next calls each start asynchronous work. Their responses come back in no fixed
        // order, and two of them (getUserData and userProfileDetails) both write the cached
        // "patient" entry, so whichever arrives last wins.
        parent.oneSignalSync();
        userProfileDetails();
        getUserData();
        setSupportContactData();
        getSubscriptionPlanDetails("");

        ArrayList<HCP> hcpsArray = dataSingleton.getInstance().hcpsArray;

        swipeRefresh = view.findViewById(R.id.swiperefresh);
        swipeRefresh.setColorSchemeResources(R.color.refresh_progress_1,
                R.color.refresh_progress_2,
                R.color.refresh_progress_3);
        // Pull-to-refresh only refetches appointments; both the success and failure handlers of
        // getAppointments stop the spinner.
        swipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        getAppointments();

                    }
                }
        );


        // getUserData was started above, but its response handler runs later and sets these
        // layouts' visibility, so they must be bound before this method returns.
        lytHistoryReminder = view.findViewById(R.id.lytTop);
        lytPersonalReminder = view.findViewById(R.id.lytTop2);
        lytTermsReminder = view.findViewById(R.id.lytTop3);
        lytHistoryReminder.setOnClickListener(this);
        lytPersonalReminder.setOnClickListener(this);
        lytTermsReminder.setOnClickListener(this);
        view.findViewById(R.id.btnSubscribePlan).setOnClickListener(this);
        view.findViewById(R.id.lytEmergencyView).setOnClickListener(this);
        view.findViewById(R.id.lytInPersonView).setOnClickListener(this);
        view.findViewById(R.id.lytVirtualView).setOnClickListener(this);
        view.findViewById(R.id.tvChat).setOnClickListener(this);
        setUrgentVisitInfoText();

        // dialogRegisterSuccess clears isRegisterNow itself, so the success dialog shows once per
        // registration.
        if (dataSingleton.getInstance().isRegisterNow) {
            dialogRegisterSuccess();
        }
        return view;
    }

    /**
     * The close button on the info box stores IS_URGENT_VISIT_INFO_CLOSE in TinyDB, so once it is
     * dismissed the box stays hidden on every later view creation.
     */
    private void setUrgentVisitInfoText() {
        view.findViewById(R.id.imgUrgentVisitInfoClose).setOnClickListener(this);
        TextView tvUrgentVisitInfo2 = view.findViewById(R.id.tvUrgentVisitInfo2);
        GlobalMethods.setHTMLText(tvUrgentVisitInfo2, getString(R.string.urgent_visit_usage_info));
        if (new TinyDB(parent).getBoolean("IS_URGENT_VISIT_INFO_CLOSE")) {
            view.findViewById(R.id.lytUrgentVisitInfo).setVisibility(View.GONE);
        }
    }

    /**
     * Shows support contact values read from TinyDB through the application context; whatever was
     * stored under these keys is displayed as is.
     */
    private void setSupportContactData() {
        tvSubscribeEmail = view.findViewById(R.id.tvSubscribeEmail);
        tvSubscribePhone = view.findViewById(R.id.tvSubscribePhone);

        TinyDB db = new TinyDB(Global.getInstance());
        tvSubscribeEmail.setText(db.getString("FS_SUPPORT_EMAIL"));
        tvSubscribePhone.setText(db.getString("FS_SUPPORT_PHONE"));
    }

    /**
     * Builds the "welcome + name" header from the current patient and makes the account image open
     * MyAccountFragment.
     */
    private void setHeaderTitle() {
        dataSingleton data = dataSingleton.getInstance();

        navTitleName.setText(getResources().getString(R.string.dashboard_welcome) + " " + data.currentPatient.getName());

        ImageView acc = (ImageView) view.findViewById(R.id.account);
        acc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showFragment2(new MyAccountFragment());
            }
        });

        loadImage(acc);
    }

    /**
     * Puts the downloaded avatar URL into the shared profileImage before calling loadImage again
     * on the account image view.
     */
    void downloadImage(String iu) {
        dataSingleton.getInstance().profileImage = iu;

        ImageView acc = (ImageView) view.findViewById(R.id.account);
        loadImage(acc);
    }

    private void setupViews() {

        LayoutInflater inflater = parent.getLayoutInflater();

    }

    /**
     * Fetches the patient's subscription with customer data. Only a response whose result is
     * "success" updates state and calls handleCurrentSubscription; any other result leaves
     * everything as it was. Both failure overloads null currentSubcription, which
     * handleCurrentSubscription then treats as noSubscription.
     */
    private void getSubscription() {
        RequestParams get = new RequestParams();
        ARHTTPClient.get("subscription?patient=" + dataSingleton.getInstance().currentPatient.getId() + "&with_customer=true", get, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.w("rsp", response.toString());

                String result = "";
                JSONObject data = null;
                try {
                    result = response.getString("result");
                } catch (JSONException e) {
                }

                if (result.equalsIgnoreCase("success")) {

                    // The source is reset before parsing so that a response without
                    // customer.default_source leaves it null instead of keeping an earlier value.
                    dataSingleton.getInstance().currentSubscriptionSource = null;
                    try {
                        data = response.getJSONObject("data");
                        JSONArray subData = data.getJSONArray("subscription");
                        // Only the first subscription entry is used. An empty array makes
                        // getJSONObject(0) throw, and the catch leaves currentSubcription
                        // unchanged.
                        dataSingleton.getInstance().currentSubcription = subData.getJSONObject(0);

                        dataSingleton.getInstance().currentSubscriptionSource = dataSingleton.getInstance().currentSubcription.getJSONObject("customer").getJSONObject("default_source");

                        Log.e("datasss", data.getJSONArray("subscription").toString());
                    } catch (JSONException e) {
                    }

                    handleCurrentSubscription();
                }
            }

            // This overload handles a non-JSON error body, and the next one handles a JSON body;
            // both reduce to the same no-subscription handling.
            @Override
            public void onFailure(int arg0, Header[] arg1, String arg2, Throwable arg3) {
                super.onFailure(arg0, arg1, arg2, arg3);
                Log.w("err", "");
                dataSingleton.getInstance().currentSubcription = null;

                handleCurrentSubscription();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                Log.w("err", "");
                dataSingleton.getInstance().currentSubcription = null;

                handleCurrentSubscription();
            }
        });
    }

    /**
     * Derives currentStatus (null subscription means noSubscription, otherwise setSubStatus
     * decides) and then shows or hides the subscribe banner. For example, with status canceled,
     * stripe_plan "basic" and a non-empty restored_at, the banner shows its restore variant with
     * "BASIC" as the old plan. With an active status, the realtime connection is started if needed
     * and the banner is hidden.
     */
    private void handleCurrentSubscription() {
        if (dataSingleton.getInstance().currentSubcription == null) {
            dataSingleton.getInstance().currentStatus = dataSingleton.SubStatus.noSubscription;
        } else {
            dataSingleton.getInstance().setSubStatus();
        }

        if (dataSingleton.getInstance().currentStatus == dataSingleton.SubStatus.noSubscription ||
                dataSingleton.getInstance().currentStatus == dataSingleton.SubStatus.canceled ||
                dataSingleton.getInstance().currentStatus == dataSingleton.SubStatus.error) {
            try {
                // A family-member plan only logs and the banner stays as it was. If stripe_plan is
                // missing, getString throws and the outer catch skips showing the banner at all.
                if (dataSingleton.getInstance().currentSubcription != null
                        && dataSingleton.getInstance().currentSubcription
                        .getString("stripe_plan").equalsIgnoreCase("family-member")) {
                    Log.e("==Family-Member==", "=================Family-Member===============" + dataSingleton.getInstance().currentSubcription);
                } else {
                    view
                            .findViewById(R.id.lytSubscribePlan)
                            .setVisibility(View.VISIBLE);
                    // The restore variant needs both an existing subscription and a non-empty
                    // restored_at. Only here are the continue and plan-details listeners attached,
                    // so those buttons respond only in this state.
                    if (dataSingleton.getInstance().currentSubcription != null && !TextUtils.isEmpty(dataSingleton.getInstance().currentPatient.getRestored_at())) {
                        try {
                            view.findViewById(R.id.tvSubscribePlanDec).setVisibility(View.GONE);
                            view.findViewById(R.id.lytSubscribePlanRestore).setVisibility(View.VISIBLE);
                            view.findViewById(R.id.btnContinuePlan).setOnClickListener(this);
                            view.findViewById(R.id.tvViewPlanDetails).setOnClickListener(this);
                            TextView tvOldPlan = view.findViewById(R.id.tvOldPlan);
                            GlobalMethods.setHTMLText(tvOldPlan, getString(R.string.subscribe_old_plan,
                                    dataSingleton.getInstance().currentSubcription
                                            .getString("stripe_plan").toUpperCase()));
                            TextView tvSubscribePlan = view.findViewById(R.id.tvSubscribePlan);
                            tvSubscribePlan.setText(getString(R.string.subscribe_your_plan));
                        } catch (Exception ex) {

                        }
                    }
                }
            } catch (JSONException e) {
            }
        } else {
            // connectAbly is called only when isAblyConnected is false, so it is not called again
            // while already connected.
            if (!dataSingleton.getInstance().isAblyConnected) {
                dataSingleton.getInstance().connectAbly();
            }
            view
                    .findViewById(R.id.lytSubscribePlan)
                    .setVisibility(View.GONE);
        }
    }

    /**
     * Resolves the avatar file id to a download URL (data.url) and passes it to downloadImage;
     * non-success results and failures change nothing apart from the indicator.
     */
    private void getAvatar(String fileId) {

        RequestParams get = new RequestParams();
        ARHTTPClient.get("file/" + fileId + "/download", get, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.w("rsp", response.toString());

                String result = "";
                JSONObject data = null;
                try {
                    result = response.getString("result");
                } catch (JSONException e) {
                }

                TinyDB tinyDB = new TinyDB(parent);
                // getUserData shows the indicator only while hcpsArray is null, so it is hidden
                // under that same condition here and in the failure handler.
                if (dataSingleton.getInstance().hcpsArray == null) {
                    parent.hideIndicator();
                }
                if (result.equalsIgnoreCase("success")) {
                    try {
                        data = response.getJSONObject("data");
                        String urlString = data.getString("url");

                        downloadImage(urlString);
                    } catch (JSONException e) {
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {

                if (dataSingleton.getInstance().hcpsArray == null) {
                    parent.hideIndicator();
                }
            }
        });


    }

    /**
     * Asks for confirmation before cancelling. The dialog starts non-cancelable and becomes
     * cancelable after show(); only the yes button sends the cancel request, after dismissing the
     * dialog.
     */
    private void cancelAppointment(final JSONObject obj) {


        final Dialog dialog = new Dialog(parent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog2);

        TextView txt_dia = dialog.findViewById(R.id.txt_dia);
        txt_dia.setText("ARE YOU SURE YOU WANT TO CANCEL THIS APPOINTMENT?");

        Button btn_no = dialog.findViewById(R.id.btn_no);

        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button btn_yes = dialog.findViewById(R.id.btn_yes);

        btn_yes.setOnClickListener(v -> {
            dialog.dismiss();
            cancelAppointmentConfirm(obj);
        });


        // The window attributes are copied, widened to MATCH_PARENT and applied after show(), so
        // the dialog spans the screen width.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.show();
        dialog.setCancelable(true);
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Sends PUT appointment/{id} with status "cancelled". Only a "success" result triggers a
     * refetch of the list; any other result just hides the indicator, and a failure shows the
     * server's error text.
     */
    private void cancelAppointmentConfirm(JSONObject appointmentObj) {


        JSONObject put = new JSONObject();
        String appointmentId = "";
        try {
            put.put("status", "cancelled");
            appointmentId = appointmentObj.getString("id");
        } catch (JSONException e) {
        }

        parent.showIndicator();

        Log.e("===params===", "===cancelAppointment===" + put);
        ARHTTPClient.put("appointment/" + appointmentId, put, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("===rsp===", "===cancelAppointment===" + response.toString());


                String result = "";
                try {
                    result = response.getString("result");
                } catch (JSONException e) {
                }

                parent.hideIndicator();

                if (result.equalsIgnoreCase("success")) {
                    getAppointments();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                parent.hideIndicator();
                parent.simpleDialog(Global.getErrorString(errorResponse));
            }
        });


    }

    /**
     * The posted runnable runs after onStart returns. It starts a network refresh, and meanwhile
     * it renders the cached appointments right away when the stored array is non-empty, so the
     * list does not sit empty while the request is in flight.
     */
    @Override
    public void onStart() {
        super.onStart();

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                getAppointments();
                if (dataSingleton.getInstance().appointments != null
                        && dataSingleton.getInstance().appointments.length() > 0) {
                    setAppointmentsData();
                }
                parent.updateBanner();
            }

        });

        // The flag is cleared before processPayment, so a later onStart does not post the same
        // payment again.
        if (didSelectCCPayment) {
            didSelectCCPayment = false;
            if (dataSingleton.getInstance().CCToken != null) {
                processPayment();
            }
        }
    }

    /**
     * Loads the patient's appointments with HCP data. On success it stores data.appointment in
     * dataSingleton, persists it with saveAppointments and rebuilds the list; on failure the
     * current list is kept and only the refresh spinner is stopped.
     */
    private void getAppointments() {
        RequestParams get = new RequestParams();
        ARHTTPClient.get("appointment?patient=" + dataSingleton.getInstance().currentPatient.getId() + "&with_hcp=true", get, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("==rsp==", "===========getAppointments==========" + response.toString());


                String result = "";
                JSONArray datas = null;
                try {
                    result = response.getString("result");
                } catch (JSONException e) {
                }

                if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }

                TinyDB tinyDB = new TinyDB(parent);
                if (result.equalsIgnoreCase("success")) {
                    try {
                        datas = response.getJSONObject("data").getJSONArray("appointment");
                        dataSingleton.getInstance().appointments = datas;
                        dataSingleton.getInstance().saveAppointments();
                        setAppointmentsData();

                    } catch (JSONException e) {
                    }

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }

            }
        });
    }

    /**
     * Copies each object of the shared appointments array into dataAppList in order, skipping
     * entries that are not objects. For example, three entries where one is a plain string give a
     * list of two and a count label of "2". Callers must ensure that appointments is non-null.
     */
    private void setAppointmentsData() {
        dataAppList.clear();
        for (int i = 0; i < dataSingleton.getInstance().appointments.length(); i++) {
            JSONObject d;
            try {
                d = dataSingleton.getInstance().appointments.getJSONObject(i);
                dataAppList.add(d);
            } catch (JSONException e) {
            }
        }
        setDatToRecyclerViewList();
    }

    /**
     * PUTs the new timezone to the patient record and then reloads the patient through
     * getUserData; the success handler does not check the result field before doing so.
     */
    private void saveAccountTimezone(String timezone) {
        parent.showIndicator();

        JSONObject put = new JSONObject();
        try {
            put.put("timezone", timezone);
        } catch (JSONException e) {
        }

        ARHTTPClient.put("patient/" + dataSingleton.getInstance().currentPatient.getId(), put, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                TinyDB tinyDB = new TinyDB(parent);

                Log.w("rsp", response.toString());

                parent.hideIndicator();
                getUserData();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                parent.hideIndicator();
            }
        });

    }

    /**
     * Offers to align the account timezone with the device; only the yes button calls
     * saveAccountTimezone, with the device zone ID passed in.
     */
    private void timeZoneAlert(final String timezoneName) {


        final Dialog dialog = new Dialog(parent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog4);

        TextView txt_dia = dialog.findViewById(R.id.txt_dia);
        txt_dia.setText(("Would you like to update your\nFreeState account timezone to\nmatch your device?").toUpperCase());

        Button btn_no = dialog.findViewById(R.id.btn_no);

        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button btn_yes = dialog.findViewById(R.id.btn_yes);

        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                saveAccountTimezone(timezoneName);
            }
        });


        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.show();
        dialog.setCancelable(true);
        dialog.getWindow().setAttributes(lp);

    }


    /**
     * Reloads the patient with their HCPs and applies everything that depends on it. The blocking
     * indicator is shown only on first load, while hcpsArray is null. Any JSONException inside the
     * success block stops the remaining steps; for example, a patient without "hcps" throws at
     * getJSONArray, which skips the avatar, setupHCPs, the timezone prompt and all reminder and
     * card flags that follow.
     */
    private void getUserData() {
        RequestParams get = new RequestParams();

        if (dataSingleton.getInstance().hcpsArray == null) {
            parent.showIndicator();
        }
        ARHTTPClient.get("patient/" + dataSingleton.getInstance().currentPatient.getId() + "?with_hcps=true", get, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("==getUserData==", "=======App getUserData======" + response.toString());
                Log.w("rsp", response.toString());

                String result = "";
                JSONArray datas = null;
                JSONObject data = null;
                try {
                    result = response.getString("result");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                TinyDB tinyDB = new TinyDB(parent);
                if (dataSingleton.getInstance().hcpsArray == null) {
                    parent.hideIndicator();
                }
                if (result.equalsIgnoreCase("success")) {
                    try {
                        data = response.getJSONObject("data");
                        // The parsed Patient replaces currentPatient, and the raw JSON is cached
                        // under "patient", so later reads of the singleton see this version.
                        Patient patient = new Gson().fromJson
                                (data.getJSONObject("patient").toString(), Patient.class);
                        dataSingleton.getInstance().currentPatient = patient;
                        tinyDB.putString("patient", data.getJSONObject("patient").toString());

                        parent.checkIsDeletedAccount();

                        // When the patient is still onboarding, handleOnboardingStep has already
                        // navigated away, so the subscription, avatar and HCP steps are skipped;
                        // the policy flags above and the reminder and card flags below are still
                        // applied.
                        boolean onBoarding = handleOnboardingStep(patient.getOnboarding_step());


                        if (data.has("is_policy")) {
                            dataSingleton.getInstance().isPolicy = data.getBoolean("is_policy");
                        }
                        if (data.has("is_other_policy_approved")) {
                            dataSingleton.getInstance().isOtherPolicyApproved = data.getBoolean("is_other_policy_approved");
                        }
                        if (!onBoarding) {
                            getSubscription();
                            datas = data.getJSONObject("patient").getJSONArray("hcps");
                            if (datas == null) {
                                datas = new JSONArray();
                            }
                            String avatar = dataSingleton.getInstance().currentPatient.getAvatar();
                            if (avatar != null && !avatar.isEmpty()) {
                                getAvatar(avatar);
                            }
                            dataSingleton.getInstance().hcps = datas;
                            dataSingleton.getInstance().setupHCPs();
                            String timezoneName = TimeZone.getDefault().getID();

                            // The prompt appears when the account timezone does not contain the
                            // device zone ID, ignoring case. An account of "America/New_York" on a
                            // device in "America/New_York" gives no prompt; the same account on a
                            // device in "Europe/London" does. showTimeZoneAlert is cleared first,
                            // so the prompt appears at most once until something sets it true
                            // again.
                            if (dataSingleton.getInstance().showTimeZoneAlert && !patient.getTimezone().toLowerCase().contains(timezoneName.toLowerCase())) {
                                dataSingleton.getInstance().showTimeZoneAlert = false;
                                timeZoneAlert(timezoneName);
                            }

                            if (adapter != null) {
                                setDatToRecyclerViewList();
                            }
                        }
                        // Each reminder banner is touched only when its flag is present: true
                        // hides it, false shows it, and an absent flag leaves the current
                        // visibility.
                        if (data.has("is_medical_history")) {
                            if (data.getBoolean("is_medical_history")) {
                                lytHistoryReminder.setVisibility(View.GONE);
                            } else {
                                lytHistoryReminder.setVisibility(View.VISIBLE);
                            }
                        }
                        if (data.has("is_proof")) {
                            if (data.getBoolean("is_proof")) {
                                lytPersonalReminder.setVisibility(View.GONE);
                            } else {
                                lytPersonalReminder.setVisibility(View.VISIBLE);
                            }
                        }
                        if (data.has("is_terms")) {
                            if (data.getBoolean("is_terms")) {
                                lytTermsReminder.setVisibility(View.GONE);
                            } else {
                                lytTermsReminder.setVisibility(View.VISIBLE);
                            }
                        }
                        if (data.has("is_parent_cc")) {
                            dataSingleton.getInstance().isParentCardAccess = data.getBoolean("is_parent_cc");
                        }
                        if (data.has("is_dispute_charges")) {
                            dataSingleton.getInstance().isDisputeOpen = data.getBoolean("is_dispute_charges");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (dataSingleton.getInstance().hcpsArray == null) {
                    parent.hideIndicator();
                }
                if (errorResponse != null) {
                    Log.w("err", errorResponse.toString());
                }
            }
        });


    }

    /**
     * Upper-cases only the first character and leaves the rest as is: "virtual" becomes "Virtual"
     * and "IN-PERSON" stays unchanged. Null or empty input is returned unchanged.
     */
    public String capitalizeFirstLetter(String s) {
        if (s == null || s.length() == 0) {
            return s;
        }

        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    /**
     * Returns true when onboarding must take over. Step "1" is treated as step 2, so both "1" and
     * "2" replace the screen with DocusignIntroFragment(1) without a back stack entry and hide the
     * banner. Any other number, for example "3", clears hideBanner and returns false. The value
     * must parse as an integer.
     */
    private boolean handleOnboardingStep(String value) {
        Log.w("step is:", value);
        int step = Integer.parseInt(value);
        if (step == 1) {
            step = 2;
        }
        dataSingleton.getInstance().hideBanner = false;
        if (step == 2) {
            parent.replaceFragmentNoBackstack(new DocusignIntroFragment(1));
            dataSingleton.getInstance().hideBanner = true;
            return true;
        }

        dataSingleton.getInstance().hideBanner = false;
        return false;
    }

    @Override
    public void onClickPosValue(int pos, Object obj) {
    }

    /**
     * The adapter callbacks below cast the row object to JSONObject and forward it to the matching
     * private handler.
     */
    @Override
    public void onCancelAppointment(Object obj) {
        cancelAppointment((JSONObject) obj);
    }

    @Override
    public void onEditAppointment(Object obj) {
        editAppointment((JSONObject) obj);
    }

    @Override
    public void onAcceptAppointment(Object obj) {
        acceptAppointment((JSONObject) obj);
    }

    @Override
    public void onDeclineAppointment(Object obj) {
        declineAppointment((JSONObject) obj);
    }


    /**
     * Uses the same hand-off as acceptAppointment's specialist branch: the appointment goes into
     * the static EDIT_APPOINTMENT_DATA, and then AcceptAppointmentFragment is opened.
     */
    @Override
    public void onPaymentAppointment(Object obj) {
        try {
            GlobalMethods.EDIT_APPOINTMENT_DATA = ((JSONObject) obj);
            parent.replaceFragmentAddBackstack(new AcceptAppointmentFragment());
        } catch (Exception e) {

        }
    }

    /**
     * Collects a decline reason before sending. An empty field shows a prompt and keeps the dialog
     * open, while whitespace-only text passes TextUtils.isEmpty and is sent.
     */
    private void declineAppointment(final JSONObject obj) {

        final Dialog dialog = new Dialog(parent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_decline_appointment);
        EditText tvMessage = dialog.findViewById(R.id.tvMessage);


        Button btn_no = dialog.findViewById(R.id.btn_no);

        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button btn_yes = dialog.findViewById(R.id.btn_yes);

        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (TextUtils.isEmpty(tvMessage.getText().toString())) {
                    parent.simpleDialog("Please enter reason.");
                    return;
                }
                dialog.dismiss();
                declineAppointmentConfirm(tvMessage.getText().toString(), obj);
            }
        });


        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.show();
        dialog.setCancelable(true);
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Opens the attachment screen for the tapped appointment, passing the appointment JSON
     * straight to the fragment's constructor.
     */
    @Override
    public void onAttachmentAppointment(Object obj) {
        AppointmentAttachmentFragment attachmentFragment = new AppointmentAttachmentFragment(((JSONObject) obj));
        parent.replaceFragmentAddBackstack(attachmentFragment);
    }

    /**
     * Same flow as cancelAppointmentConfirm, but with status "declined" and the entered reason in
     * declined_message.
     */
    private void declineAppointmentConfirm(String decineMessage, final JSONObject appointmentObj) {


        JSONObject put = new JSONObject();
        String appointmentId = "";
        try {
            put.put("status", "declined");
            put.put("declined_message", decineMessage);
            appointmentId = appointmentObj.getString("id");
        } catch (JSONException e) {
        }

        parent.showIndicator();

        Log.e("===params===", "===cancelAppointment===" + put);
        ARHTTPClient.put("appointment/" + appointmentId, put, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("===rsp===", "===cancelAppointment===" + response.toString());


                String result = "";
                try {
                    result = response.getString("result");
                } catch (JSONException e) {
                }

                parent.hideIndicator();

                if (result.equalsIgnoreCase("success")) {
                    getAppointments();


                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                parent.hideIndicator();
                parent.simpleDialog(Global.getErrorString(errorResponse));
            }
        });
    }

    /**
     * Loads the chosen appointment into shared statics for DoctorAppointmentConfirmFragment: the
     * HCP parsed into an HCP object, the virtual flag (type "Virtual" in any case counts as
     * virtual), the date_time slot and the raw JSON. If parsing fails partway, the statics set so
     * far keep their new values and navigation still happens.
     */
    private void editAppointment(JSONObject selectedAppointment) {
        try {
            Gson gson = new Gson();
            dataSingleton.getInstance().selectedAppointmentHCP = gson.fromJson(String.valueOf(selectedAppointment.getJSONObject("hcp")), HCP.class);
            GlobalMethods.setEditAppointmentTypeIsVirtual(false);
            if (selectedAppointment.getString("type").equalsIgnoreCase("virtual")) {
                GlobalMethods.setEditAppointmentTypeIsVirtual(true);
            }
            GlobalMethods.SELECTED_APPOINTMENT_SLOT = selectedAppointment.getString("date_time");
            GlobalMethods.EDIT_APPOINTMENT_DATA = selectedAppointment;
        } catch (JSONException e) {
        }
        // setEditAttachmentData only appends to the shared attachment lists, so any clearing has
        // to happen before it is called.
        GlobalMethods.clearAudioVideoList();
        setEditAttachmentData(selectedAppointment);
        DoctorAppointmentConfirmFragment appointmentConfirmFragment = new DoctorAppointmentConfirmFragment();
        parent.replaceFragmentAddBackstack(appointmentConfirmFragment);
    }

    /**
     * file_id and recording_id hold comma-separated ids, where an empty string or the literal
     * "null" means none. For example, "12,,15" splits into "12", "" and "15" and adds two FileData
     * entries, with ids 12 and 15. A missing file_id throws before either loop runs, so neither
     * list gets entries.
     */
    private void setEditAttachmentData(JSONObject editJsonData) {
        try {
            String[] listFiles = new String[]{};
            String[] listRecording = new String[]{};
            if (!TextUtils.isEmpty(editJsonData.getString("file_id")) && !editJsonData.getString("file_id").equalsIgnoreCase("null")) {
                listFiles = editJsonData.getString("file_id").split(",");
            }
            if (!TextUtils.isEmpty(editJsonData.getString("recording_id")) && !editJsonData.getString("recording_id").equalsIgnoreCase("null")) {
                listRecording = editJsonData.getString("recording_id").split(",");
            }

            if (listFiles != null && listFiles.length > 0) {
                if (listFiles != null && listFiles.length > 0) {
                    for (int i = 0; i < listFiles.length; i++) {
                        if (!TextUtils.isEmpty(listFiles[i])) {
                            FileData fileData = new FileData();
                            fileData.setId(listFiles[i]);
                            GlobalMethods.APPOINTMENT_FILE_List.add(fileData);
                        }
                    }
                }
            }
            if (listRecording != null && listRecording.length > 0) {
                if (listRecording != null && listRecording.length > 0) {
                    for (int i = 0; i < listRecording.length; i++) {
                        if (!TextUtils.isEmpty(listRecording[i])) {
                            VideoSessionData videoSessionData = new VideoSessionData();
                            videoSessionData.setId(listRecording[i]);
                            GlobalMethods.PATIENT_MEDICAL_RECORDING.add(videoSessionData);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    /**
     * A non-specialist HCP (specialist "0") is accepted directly with a PUT. A specialist
     * appointment is loaded into the same statics as editAppointment and routed to
     * AcceptAppointmentFragment, without touching the attachment lists.
     */
    private void acceptAppointment(JSONObject selectedAppointment) {
        try {
            if (selectedAppointment.getJSONObject("hcp").getString("specialist").equalsIgnoreCase("0")) {
                acceptAppointmentConfirm(selectedAppointment);
            } else {
                Gson gson = new Gson();
                dataSingleton.getInstance().selectedAppointmentHCP = gson.fromJson(String.valueOf(selectedAppointment.getJSONObject("hcp")), HCP.class);
                GlobalMethods.setEditAppointmentTypeIsVirtual(false);
                if (selectedAppointment.getString("type").equalsIgnoreCase("virtual")) {
                    GlobalMethods.setEditAppointmentTypeIsVirtual(true);
                }
                GlobalMethods.SELECTED_APPOINTMENT_SLOT = selectedAppointment.getString("date_time");
                GlobalMethods.EDIT_APPOINTMENT_DATA = selectedAppointment;
                parent.replaceFragmentAddBackstack(new AcceptAppointmentFragment());
            }

        } catch (JSONException e) {
        }
    }

    /**
     * Dispatches all dashboard clicks by view id. An id that matches no case does nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lytTop:
                parent.replaceFragmentAddBackstack(new EditMedicalHistoryFragment(null));
                break;
            case R.id.lytTop2:
                parent.replaceFragmentAddBackstack(new IdentificationFragment());
                break;
            case R.id.lytTop3:
                parent.replaceFragmentAddBackstack(new MedicalTermsConditionFragment());
                break;
            case R.id.btnSubscribePlan:
                dataSingleton.getInstance().subscribingFromMyAccount = true;
                parent.replaceFragmentAddBackstack(new PaymentPlanFragment());
                break;
            case R.id.tvChat:
                showFragment2(new MyChatsFragment());
                break;
            case R.id.lytEmergencyView:
                // Users without a usable subscription (none, canceled or error) are sent to plan
                // selection instead of the waiting room.
                if (dataSingleton.getInstance().currentStatus == dataSingleton.SubStatus.noSubscription ||
                        dataSingleton.getInstance().currentStatus == dataSingleton.SubStatus.canceled ||
                        dataSingleton.getInstance().currentStatus == dataSingleton.SubStatus.error) {
                    parent.replaceFragmentAddBackstack(new PaymentPlanFragment());
                } else {
                    Intent intent = new Intent(parent, WaitingRoomActivity.class);
                    startActivity(intent);

                }
                break;
            case R.id.lytVirtualView:
                GlobalMethods.setAppointmentTypeIsVirtual(true);
                try {
                    // On a sub-specialist plan, IS_APPOINTMENT_SPECIALIST is set and the
                    // specialist list opens. Otherwise the type picker opens. A missing
                    // stripe_plan throws, and the catch then skips navigation.
                    if (dataSingleton.getInstance().currentSubcription != null && dataSingleton.getInstance().currentSubcription
                            .getString("stripe_plan").equalsIgnoreCase("sub-specialist-plan")) {
                        GlobalMethods.IS_APPOINTMENT_SPECIALIST = true;
                        parent.replaceFragmentAddBackstack(new SpecialistDoctorListFragment());
                    } else {
                        parent.replaceFragmentAddBackstack(new AppointmentWithTypeFragment());
                    }
                } catch (JSONException e) {
                }

                break;
            case R.id.lytInPersonView:
                GlobalMethods.setAppointmentTypeIsVirtual(false);
                try {
                    if (dataSingleton.getInstance().currentSubcription != null && dataSingleton.getInstance().currentSubcription
                            .getString("stripe_plan").equalsIgnoreCase("sub-specialist-plan")) {
                        GlobalMethods.IS_APPOINTMENT_SPECIALIST = true;
                        parent.replaceFragmentAddBackstack(new SpecialistDoctorListFragment());
                    } else {
                        parent.replaceFragmentAddBackstack(new AppointmentWithTypeFragment());
                    }
                } catch (JSONException e) {
                }


                break;
            // Finds the plans entry whose identifier matches the current stripe_plan, ignoring
            // case, stores it as selectedPlan and routes by identifier: family or
            // sub-specialist-plan go to FamilyMemberFragment, insurance clears the insurance cards
            // and opens the insurance variant, and anything else opens PaymentFragment(false). The
            // loop has no break, so duplicate identifiers each trigger navigation and the last
            // match stays selected.
            case R.id.btnContinuePlan:
                try {
                    if (dataSingleton.getInstance().currentSubcription != null) {
                        if (plansList != null) {
                            for (int i = 0; i < plansList.length(); i++) {
                                if (plansList.getJSONObject(i).getString("identifier").equalsIgnoreCase(dataSingleton.getInstance().currentSubcription.getString("stripe_plan"))) {
                                    dataSingleton.getInstance().selectedPlan = plansList.getJSONObject(i);
                                    if (dataSingleton.getInstance().selectedPlan.getString("identifier").equalsIgnoreCase("family") ||
                                            dataSingleton.getInstance().selectedPlan.getString("identifier").equalsIgnoreCase("sub-specialist-plan")) {
                                        parent.replaceFragmentAddBackstack(new FamilyMemberFragment());
                                    } else if (dataSingleton.getInstance().selectedPlan.getString("identifier").equalsIgnoreCase("insurance")) {
                                        dataSingleton.getInstance().insuranceCards.clear();
                                        parent.replaceFragmentAddBackstack(new FamilyMemberFragment(true));
                                    } else {
                                        parent.replaceFragmentAddBackstack(new PaymentFragment(false));
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {

                }
                break;
            // Uses the same plan lookup as btnContinuePlan, but shows the plan details dialog
            // under the tag "planDetailsDialogFragment" instead of navigating.
            case R.id.tvViewPlanDetails:
                try {
                    if (dataSingleton.getInstance().currentSubcription != null) {
                        if (plansList != null) {
                            for (int i = 0; i < plansList.length(); i++) {
                                if (plansList.getJSONObject(i).getString("identifier").equalsIgnoreCase(dataSingleton.getInstance().currentSubcription.getString("stripe_plan"))) {
                                    dataSingleton.getInstance().selectedPlan = plansList.getJSONObject(i);
                                    SubscriptionPlanDetailsDialogFragment confirmDialogFragment =
                                            new SubscriptionPlanDetailsDialogFragment();
                                    confirmDialogFragment.show(parent.getSupportFragmentManager(),
                                            "planDetailsDialogFragment");
                                }
                            }
                        }
                    }
                } catch (Exception e) {

                }
                break;
            // Hides the info box and persists that choice, which setUrgentVisitInfoText reads on
            // later view creations.
            case R.id.imgUrgentVisitInfoClose:
                view.findViewById(R.id.lytUrgentVisitInfo).setVisibility(View.GONE);
                new TinyDB(parent).putBoolean("IS_URGENT_VISIT_INFO_CLOSE", true);
                break;
        }
    }

    /**
     * Rebuilds the appointment list from scratch. The header labels show only when dataAppList is
     * non-empty, with the count as text; four appointments give "4", and an empty list hides both
     * labels.
     */
    private void setDatToRecyclerViewList() {
        if (listView != null) {
            listView.removeAllViews();
        }
        if (dataAppList != null && dataAppList.size() > 0) {
            tvUpComingAppointmentLbl.setVisibility(View.VISIBLE);
            tvAppointmentCountLbl.setVisibility(View.VISIBLE);

            if (tvAppointmentCountLbl != null) {
                tvAppointmentCountLbl.setText("" + dataAppList.size());
            }
        } else {
            tvUpComingAppointmentLbl.setVisibility(View.GONE);
            tvAppointmentCountLbl.setVisibility(View.GONE);
        }

        mLayoutManager = new LinearLayoutManager(parent, LinearLayoutManager.HORIZONTAL, false);


        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // A fresh adapter is created on each call, with this fragment as the row callback, so row
        // taps come back to onCancelAppointment, onEditAppointment and the other callbacks.
        appointmentListAdapter = new AppointmentListAdapter(parent, dataAppList, AppFragment.this);
        listView.setAdapter(appointmentListAdapter);
    }

    /**
     * isRegisterNow is cleared before the dialog is built, so the dialog does not show again even
     * if the view is recreated before it is dismissed.
     */
    private void dialogRegisterSuccess() {
        dataSingleton.getInstance().isRegisterNow = false;

        final Dialog dialog = new Dialog(parent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_register_success);
        TextView tvTitle, tvSubTitle;
        tvTitle = dialog.findViewById(R.id.tvTitle);
        tvSubTitle = dialog.findViewById(R.id.tvSubTitle);


        TextView btnSkip = dialog.findViewById(R.id.btnSkip);
        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.show();
        dialog.setCancelable(true);
        dialog.getWindow().setAttributes(lp);
        // The transparent window background is applied after show(), so only the layout's own
        // background is visible.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * Same flow as cancelAppointmentConfirm, but with status "accepted"; acceptAppointment reaches
     * it only for non-specialist HCPs.
     */
    private void acceptAppointmentConfirm(JSONObject appointmentObj) {

        JSONObject put = new JSONObject();
        String appointmentId = "";
        try {
            put.put("status", "accepted");
            appointmentId = appointmentObj.getString("id");
        } catch (JSONException e) {
        }

        parent.showIndicator();

        Log.e("===params===", "===acceptAppointment===" + put);
        ARHTTPClient.put("appointment/" + appointmentId, put, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("===rsp===", "===acceptAppointment===" + response.toString());


                String result = "";
                try {
                    result = response.getString("result");
                } catch (JSONException e) {
                }

                parent.hideIndicator();

                if (result.equalsIgnoreCase("success")) {
                    getAppointments();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                parent.hideIndicator();
                parent.simpleDialog(Global.getErrorString(errorResponse));
            }
        });
    }

    /**
     * Posts the card token id, patient, stored HCP and appointment ids and the plan fee constant
     * to subscription/sub-specialist. Requires CCToken to be non-null, which onStart checks. A
     * "success" result confirms and refreshes the list; an "error" result shows
     * data.errors.message; any other result only hides the indicator.
     */
    private void processPayment() {
        RequestParams params = new RequestParams();
        try {
            dataSingleton.getInstance().selectedPlan.getString("identifier");
        } catch (JSONException e) {
        }
        params.put("stripeToken", dataSingleton.getInstance().CCToken.getId());
        params.put("patient_id", dataSingleton.getInstance().currentPatient.getId());
        params.put("hcp_id", appointmentHcpId);
        params.put("appointment_id", appointmentId);
        params.put("plan", GlobalMethods.APPOINTMENT_SPECIALIST_PLAN_FEES);

        parent.showIndicator();

        ARHTTPClient.post("subscription/sub-specialist", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("=SPECIALIST_FEES=", "===SPECIALIST_FEES===" + response.toString());
                parent.hideIndicator();

                String result = "";
                try {
                    result = response.getString("result");
                } catch (JSONException e) {
                }

                if (result.equalsIgnoreCase("success")) {
                    try {
                        parent.dialogAlertSuccess("Appointment Confirmed.");
                        getAppointments();
                    } catch (Exception e) {
                    }
                } else if (result.equalsIgnoreCase("error")) {
                    try {
                        String message = response.getJSONObject("data").getJSONObject("errors").getString("message");
                        parent.simpleDialog(message);
                    } catch (JSONException e) {
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                parent.hideIndicator();
                parent.simpleDialog("Unfortunately, we had an issue processing your payment. We could not complete this action.\nPlease wait for 2-3 min & try again.");
            }
        });
    }

    /**
     * An ArrayAdapter that inflates a fresh list_appointments_item row on every getView call,
     * ignoring convertView, and binds the date, time, type, HCP name and the row actions.
     */
    public class Adapter extends ArrayAdapter<JSONObject> {
        Context context;
        int LayoutResourceId;
        ArrayList<JSONObject> data = null;
        ImageLoader imageLoader = ImageLoader.getInstance();


        public Adapter(Context context, int resource, ArrayList<JSONObject> dataArray) {
            super(context, resource, dataArray);

            this.context = context;
            this.LayoutResourceId = resource;
            this.data = dataArray;
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {

            final JSONObject obj = data.get(position);
            Log.e("===data===", "==========list_appointments_item=========" + obj);
            LayoutInflater mInflater = ((Activity) context).getLayoutInflater();
            convertView = mInflater.inflate(R.layout.list_appointments_item, parent, false);

            TextView tvDate = (TextView) convertView.findViewById(R.id.tvDate);
            TextView tvTime = (TextView) convertView.findViewById(R.id.tvTime);
            TextView tvHcpName = (TextView) convertView.findViewById(R.id.tvHcpName);
            TextView tvAppointmentType = (TextView) convertView.findViewById(R.id.tvAppointmentType);

            String date = "";
            String time = "";

            boolean showAction = false;

            try {
                Long timestamp = obj.getLong("date_time");

                double now = System.currentTimeMillis() / 1000;
                Double timestampD = timestamp.doubleValue();
                // date_time is in Unix seconds, and now is truncated to whole seconds before
                // conversion. For example, a start of 1000 with now at 700 gives a delay of -300
                // and shows the action, while now at 1400 gives 400 and hides it.
                double delay = (now - timestampD);

                // The join action is shown from 10 minutes before until 5 minutes after the start time
                if (delay >= -60 * 10 && delay <= 60 * 5) {
                    showAction = true;
                }

                TimeZone tz = TimeZone.getDefault();
                String timezoneName = tz.getID();

                // Dates are formatted in the patient's account timezone, not the device's. Java's
                // TimeZone.getTimeZone falls back to GMT for an unknown ID. The formats yield text
                // such as "Mon,Jan 05" and "3:30PM".
                TimeZone toTz = TimeZone.getTimeZone(dataSingleton.getInstance().currentPatient.getTimezone());

                Date netDate = (new Date(timestamp * 1000));

                SimpleDateFormat sdf = new SimpleDateFormat("E,MMM dd", Locale.US);
                sdf.setTimeZone(toTz);
                date = sdf.format(netDate);

                SimpleDateFormat stf = new SimpleDateFormat("h:mma", Locale.US);
                stf.setTimeZone(toTz);
                time = stf.format(netDate);

                String type = obj.getString("type");

                tvDate.setText(date);
                tvTime.setText(time);
                tvAppointmentType.setText(capitalizeFirstLetter(type));
                tvHcpName.setText(obj.getJSONObject("hcp").getString("name"));
            } catch (JSONException e) {
            }


            // Inside the join window the row is highlighted, cancel and edit are hidden, and the
            // action opens ChatActivity on room "room:h" + HCP id + "p" + patient id; HCP 7 and
            // patient 42 give "room:h7p42".
            if (showAction) {
                convertView.findViewById(R.id.back).setBackgroundResource(R.drawable.blueborderunderline);
                convertView.findViewById(R.id.cancel).setVisibility(View.GONE);
                convertView.findViewById(R.id.edit).setVisibility(View.GONE);
                convertView.findViewById(R.id.action).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.action).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), ChatActivity.class);
                        try {
                            intent.putExtra("room", "room:h" + obj.getJSONObject("hcp").getString("id") + "p" + dataSingleton.getInstance().currentPatient.getId());
                            startActivity(intent);
                        } catch (JSONException e) {
                        }

                    }
                });
            } else {
                // Outside the window, cancel and edit are shown instead, and they call the same
                // confirmation and edit flows used by the RecyclerView callbacks.
                convertView.findViewById(R.id.back).setBackgroundColor(Color.parseColor("#00ffffff"));
                convertView.findViewById(R.id.cancel).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.edit).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.action).setVisibility(View.GONE);
                convertView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelAppointment(obj);
                    }
                });
                convertView.findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editAppointment(obj);
                    }
                });
            }
            return convertView;
        }

    }

    /**
     * Observes plan data through a fragment-scoped ViewModel tied to the view lifecycle. Each
     * non-null emission replaces plansList with data.plans, and a parse failure leaves the
     * previous value in place.
     */
    private void getSubscriptionPlanDetails(String showType) {
        SubscriptionPlanViewModel loginViewModel = new ViewModelProvider(this).get(SubscriptionPlanViewModel.class);
        loginViewModel.getSubscriptionPlan(showType).observe(getViewLifecycleOwner(), s -> {
            if (s != null) {
                GlobalMethods.GlobalLogs("========getResponse==========", "=========getResponse=======" + s);
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(s);
                    JSONObject datObject = jsonObject.getJSONObject("data");
                    plansList = datObject.getJSONArray("plans");

                } catch (JSONException e) {
                }
            }
        });
    }

    /**
     * For any non-null response, this either caches the patient (serialized back to JSON) together
     * with logged_in=true, or toasts the error message. In both cases it then calls
     * getInfoFromCache and checkIsDeletedAccount. Any exception stops the remaining steps without
     * notice.
     */
    private void userProfileDetails() {
        UserProfileDetailsViewModel profileDetailsViewModel = new ViewModelProvider(this).get(UserProfileDetailsViewModel.class);
        profileDetailsViewModel.userProfileDetails(dataSingleton.getInstance().currentPatient.getId()).observe(getViewLifecycleOwner(), s -> {
            if (s != null) {
                try {
                    Gson gson = new Gson();
                    if (s.getResult().equalsIgnoreCase("success")) {
                        String patientData = gson.toJson(s.getData().getPatient());
                        TinyDB tinyDB = new TinyDB(parent);
                        tinyDB.putBoolean("logged_in", true);
                        tinyDB.putString("patient", patientData);
                    } else if (s.getResult().equalsIgnoreCase("error")) {
                        Toast.makeText(getActivity(), s.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    dataSingleton.getInstance().getInfoFromCache();
                    parent.checkIsDeletedAccount();

                    GlobalMethods.GlobalLogs("========getResponse==========", "=========getResponse=======" + s);
                } catch (Exception ignored) {
                }
            }
        });
    }

    private void handleHCPData() {
    }
}
