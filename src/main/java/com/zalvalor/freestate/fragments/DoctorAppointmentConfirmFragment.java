/*
 * Runs the last step of booking or editing a doctor appointment. It reads the chosen doctor,
 * patient, time slot and appointment kind from static GlobalMethods fields and the dataSingleton.
 * For a new booking, opening the screen posts a reservation to hold the slot, and onDestroy sends
 * a delete for that reservation. Confirm does one of three things: it sends a PUT for an edit,
 * shows a plan prompt for users without a usable subscription, or checks the reservation with a
 * GET and then posts the appointment. Specialist bookings then open CardActivity, and onStart
 * charges the card token it leaves behind. Attachments go into shared GlobalMethods lists, capped
 * at three, and the count label is rebuilt from those lists.
 */
package com.zalvalor.freestate.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.AudioVideoMessageActivity;
import com.zalvalor.freestate.activities.CardActivity;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.application.Global;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.models.HCP;
import com.zalvalor.freestate.models.VideoSessionData;
import com.zalvalor.freestate.models.documents.FileData;
import com.zalvalor.freestate.models.uploadfile.UploadFileResponse;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.zalvalor.freestate.utils.GlobalMethods;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.dialog.PickImageDialog;
import com.vansuita.pickimage.listeners.IPickCancel;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoctorAppointmentConfirmFragment extends Fragment implements View.OnClickListener {

    /**
     * Host activity, set in onCreateView. Every callback uses it to show or hide the busy
     * indicator, show dialogs and navigate.
     */
    private MainActivity parent;
    private TextView tvAppForName, tvDateTime, tvHcpName, tvSpeciality, lblDateTime, tvFileCount;
    private EditText etReason;
    private Date SelDate = new Date();
    /**
     * Id returned by the reservation POST. It stays empty until that call succeeds. Because the
     * field outlives the view, a rebuilt view does not create a second reservation.
     */
    private String reservationId = "";
    /**
     * Id of the appointment being edited, taken from EDIT_APPOINTMENT_DATA. When it is empty,
     * Confirm books a new appointment instead of sending a PUT.
     */
    private String editAppId = "";
    private JSONObject appointmentObj;
    /**
     * Set from the appointment POST response for specialist bookings. processPayment sends it as
     * appointment_id.
     */
    private String appointmentId;
    /**
     * Set just before CardActivity is launched so that onStart, on return, knows to look for a
     * card token. onStart clears it before anything else, so a payment is tried at most once per
     * launch.
     */
    private boolean didSelectCCPayment = false;
    private View view;


    public DoctorAppointmentConfirmFragment() {
        // Required empty public constructor
    }

    /**
     * Both parameters are ignored. No arguments bundle is attached, and the fragment gets all its
     * data from static and singleton state.
     */
    public static DoctorAppointmentConfirmFragment newInstance(String param1, String param2) {
        DoctorAppointmentConfirmFragment fragment = new DoctorAppointmentConfirmFragment();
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
        view = inflater.inflate(R.layout.fragment_doctor_appointment_confirm, container, false);
        // The cast throws ClassCastException if the fragment is hosted by any activity other than
        // MainActivity.
        parent = (MainActivity) getActivity();
        // Header and views must be bound before createReservation runs, because it reads etReason,
        // which setDataToUi assigns.
        setUpHeader();
        setDataToUi();
        //Create a reservation unless an existing appointment is being edited
        if (!GlobalMethods.IS_APPOINTMENT_EDIT && TextUtils.isEmpty(reservationId)) {
            createReservation();
        }


        return view;
    }

    /**
     * Title is chosen in three ways. Virtual plus specialist gives the subspecialist virtual
     * title, virtual alone gives the virtual title, and anything else gives the in-person title
     * whatever the specialist flag says.
     */
    private void setUpHeader() {
        if (GlobalMethods.SELECTED_APPOINTMENT_TYPE_IS_VIRTUAL) {
            if (GlobalMethods.IS_APPOINTMENT_SPECIALIST) {
                TextView head_text = (TextView) view.findViewById(R.id.head_text);
                head_text.setText(getResources().getString(R.string.subspecialist_virtual_appointment));
            } else {
                TextView head_text = (TextView) view.findViewById(R.id.head_text);
                head_text.setText(getResources().getString(R.string.virtual_appointment));
            }
        } else {
            TextView head_text = (TextView) view.findViewById(R.id.head_text);
            head_text.setText(getResources().getString(R.string.in_person_appointment));
        }

        // Back simply pops this fragment. Once the fragment is destroyed, onDestroy sends the
        // reservation delete.
        view.findViewById(R.id.head_back).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        parent.getSupportFragmentManager().popBackStack();
                    }
                });
    }

    /**
     * Binds the view fields and registers this fragment as the click listener for six views;
     * onClick tells them apart by id.
     */
    private void setDataToUi() {
        tvAppForName = (TextView) view.findViewById(R.id.tvAppForName);
        etReason = (EditText) view.findViewById(R.id.etReason);
        tvDateTime = (TextView) view.findViewById(R.id.tvDateTime);
        tvHcpName = (TextView) view.findViewById(R.id.tvHcpName);
        tvSpeciality = (TextView) view.findViewById(R.id.tvSpeciality);
        lblDateTime = (TextView) view.findViewById(R.id.lblDateTime);
        tvFileCount = (TextView) view.findViewById(R.id.tvFileCount);

        view.findViewById(R.id.tvChangeTime).setOnClickListener(this);
        view.findViewById(R.id.btnConfirm).setOnClickListener(this);
        view.findViewById(R.id.tvVideoMessage).setOnClickListener(this);
        view.findViewById(R.id.tvAudioMessage).setOnClickListener(this);
        view.findViewById(R.id.tvAttachFile).setOnClickListener(this);
        view.findViewById(R.id.tvFileCount).setOnClickListener(this);
        // Date and time label uses the same three-way choice as the header title.
        if (GlobalMethods.SELECTED_APPOINTMENT_TYPE_IS_VIRTUAL) {
            if (GlobalMethods.IS_APPOINTMENT_SPECIALIST) {
                lblDateTime.setText(getResources().getText(R.string.sub_virtual_appointment_date_and_time));
            } else {
                lblDateTime.setText(getResources().getText(R.string.virtual_appointment_date_and_time));
            }
        } else {
            lblDateTime.setText(getResources().getText(R.string.inperson_appointment_date_and_time));
        }


        // Must run after the bindings above, because setDoctorData writes to tvHcpName,
        // tvSpeciality, tvDateTime and tvAppForName.
        setDoctorData();

    }

    /**
     * Fills the screen from the selected HCP, the current patient and the selected slot. In edit
     * mode it also restores the topic and the appointment id.
     */
    private void setDoctorData() {
        //Setting the HCP data
        tvHcpName.setText(dataSingleton.getInstance().selectedAppointmentHCP.name);
        ArrayList<String> strings = new ArrayList<String>();
        // A null specialty list leaves the label empty. Empty names are skipped so the join has no
        // blank entries: ["Cardiology", "", "Neurology"] becomes "Cardiology, Neurology".
        if (dataSingleton.getInstance().selectedAppointmentHCP.getSpecialties() != null) {
            for (int i = 0; i < dataSingleton.getInstance().selectedAppointmentHCP.getSpecialties().size(); i++) {
                String string = dataSingleton.getInstance().selectedAppointmentHCP.getSpecialties().get(i).getName();
                if (!string.isEmpty()) {
                    strings.add(string);
                }
            }
        }
        String str = TextUtils.join(", ", strings);
        tvSpeciality.setText(str);

        // The slot is formatted for display here with getTimeFormatFromSlotTime. createReservation
        // splits the same slot into date and time parts with getTimeFormatFromTime.
        tvDateTime.setText(GlobalMethods.getTimeFormatFromSlotTime(GlobalMethods.SELECTED_APPOINTMENT_SLOT, GlobalMethods.DATE_FORMAT_E_MMMM_DD_YYYY_HH_MM));
        tvAppForName.setText(dataSingleton.getInstance().currentPatient.getName());

        // If "topic" or "id" is missing, the exception is swallowed. editAppId then stays empty,
        // so Confirm books a new appointment instead of sending a PUT.
        if (GlobalMethods.IS_APPOINTMENT_EDIT) {
            try {
                etReason.setText(GlobalMethods.EDIT_APPOINTMENT_DATA.getString("topic"));
                editAppId = GlobalMethods.EDIT_APPOINTMENT_DATA.getString("id");
            } catch (JSONException e) {
            }
            // Attachment lists may already hold items from the appointment being edited, so the
            // count is shown right away.
            setAttachmentCount();

        }
    }

    //create reservation here
    private void createReservation() {
        // Holds the slot on the server. The body carries date_string (yyyy-MM-dd style), start and
        // end (HH:mm style, taken from the slot start and end), the patient timezone, and a
        // members array with the HCP as owner plus the patient.
        JSONObject params = new JSONObject();
        String topic = etReason.getText().toString();
        // The indicator shown here is hidden in both the success and the failure callback.
        parent.showIndicator();
        JSONArray jsonArray = new JSONArray();
        try {
            params.put("date_string", (GlobalMethods.getTimeFormatFromTime(GlobalMethods.SELECTED_APPOINTMENT_SLOT, GlobalMethods.DATE_FORMAT_YYYY_MM_DD)));
            params.put("start", (GlobalMethods.getTimeFormatFromTime(GlobalMethods.SELECTED_APPOINTMENT_SLOT, GlobalMethods.DATE_FORMAT_HH_MM)));
            params.put("end", (GlobalMethods.getTimeFormatFromTime(GlobalMethods.SELECTED_APPOINTMENT_SLOT_END, GlobalMethods.DATE_FORMAT_HH_MM)));

            params.put("timezone", dataSingleton.getInstance().currentPatient.getTimezone());


            JSONObject hcp = new JSONObject();
            hcp.put("type", "hcp");
            hcp.put("is_owner", true);
            hcp.put("id", dataSingleton.getInstance().selectedAppointmentHCP.id);


            JSONObject patient = new JSONObject();
            patient.put("type", "patient");
            patient.put("id", dataSingleton.getInstance().currentPatient.getId());

            // Member order is HCP first, then patient. saveAppointment builds the same array for
            // the appointment POST.
            jsonArray.put(hcp);
            jsonArray.put(patient);

            params.put("members", jsonArray);
        } catch (Exception e) {
        }
        Log.e("==params==", "=========reservation params=========" + params);
        ARHTTPClient.post("appointment/reservation", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("==rsp==", "=========reservation=========" + response.toString());
                String result = "";
                try {
                    result = response.getString("result");
                } catch (JSONException e) {
                }
                parent.hideIndicator();
                // A successful result stores the id both here and in
                // GlobalMethods.APPOINTMENT_RESERVATION_ID. saveAppointment prefers the local copy
                // and removeReservation prefers the global one.
                if (result.equalsIgnoreCase("success")) {
                    try {
                        // If the data.reservation.id path is missing, the exception is swallowed
                        // and reservationId stays empty.
                        reservationId = response.getJSONObject("data").getJSONObject("reservation").getString("id");
                        GlobalMethods.APPOINTMENT_RESERVATION_ID = reservationId;
                        Log.e("==reservationId==", "=========reservation=========" + reservationId);
                    } catch (JSONException e) {
                    }
                } else {
                    // Any result other than "success" leaves this screen straight away, just like
                    // a transport failure below.
                    parent.getSupportFragmentManager().popBackStack();

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                parent.hideIndicator();
                parent.getSupportFragmentManager().popBackStack();
            }
        });

    }

    /**
     * Books a new appointment. It only runs from Confirm when editAppId is empty and the
     * subscription status is not noSubscription, canceled or error.
     */
    private void saveAppointment() {
        JSONObject params = new JSONObject();
        String topic = etReason.getText().toString();
        // An empty topic shows the prompt and sends nothing.
        if (topic.isEmpty()) {
            parent.simpleDialog(getString(R.string.please_describe_appointment_request));
            return;
        }

        JSONArray arrFileIds = new JSONArray();

        JSONArray recordingFileIds = new JSONArray();
        // Ids come from the shared GlobalMethods attachment lists. Each array is added to the body
        // only if it is non-empty, so an appointment with no attachments has no file_id or
        // recording_id keys.
        if (GlobalMethods.APPOINTMENT_FILE_List != null && GlobalMethods.APPOINTMENT_FILE_List.size() > 0) {
            for (FileData fileData : GlobalMethods.APPOINTMENT_FILE_List) {
                arrFileIds.put(fileData.getId());
            }
        }

        if (GlobalMethods.PATIENT_MEDICAL_RECORDING != null && GlobalMethods.PATIENT_MEDICAL_RECORDING.size() > 0) {
            for (VideoSessionData fileData : GlobalMethods.PATIENT_MEDICAL_RECORDING) {
                recordingFileIds.put(fileData.getId());
            }
        }

        try {
            // date_time is the raw slot value, not the formatted parts the reservation used.
            params.put("date_time", GlobalMethods.SELECTED_APPOINTMENT_SLOT);
            params.put("topic", topic);
            params.put("timezone", dataSingleton.getInstance().currentPatient.getTimezone());
            params.put("type", GlobalMethods.SELECTED_APPOINTMENT_TYPE_IS_VIRTUAL ? "Virtual" : "In-Person");
            // The specialist subscription id is always sent as an empty string.
            params.put("specialist_subscription_id", "");
            if (arrFileIds.length() > 0) {
                params.put("file_id", arrFileIds);
            }
            if (recordingFileIds.length() > 0) {
                params.put("recording_id", recordingFileIds);
            }
            //To store Members array
            JSONArray jsonArray = new JSONArray();
            JSONObject hcpJson = new JSONObject();
            JSONObject patientJson = new JSONObject();
            hcpJson.put("type", "hcp");
            hcpJson.put("is_owner", true);
            hcpJson.put("id", dataSingleton.getInstance().selectedAppointmentHCP.id);

            patientJson.put("type", "patient");
            patientJson.put("id", dataSingleton.getInstance().currentPatient.getId());

            jsonArray.put(hcpJson);
            jsonArray.put(patientJson);
            params.put("members", jsonArray);
        } catch (Exception e) {
        }
        Log.e("======params=====", "======saveAppointment params=====" + params);
        parent.showIndicator();
        // Uses this instance's reservation id and falls back to the global one when the local one
        // is empty. For example, with reservationId "" and a global "r42", the URL is
        // appointment/reservation/r42.
        String url = "appointment/reservation/" + ((TextUtils.isEmpty(reservationId)) ? GlobalMethods.APPOINTMENT_RESERVATION_ID : reservationId);
        // The GET is a pre-check. The appointment is only posted when it succeeds; its response
        // body is not read. If it fails, the server error is shown and nothing is booked.
        ARHTTPClient.get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                ARHTTPClient.post("appointment", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        Log.e("==saveAppointment==", "======rsp saveAppointment=====" + response.toString());

                        String result = "";
                        try {
                            result = response.getString("result");
                        } catch (JSONException e) {
                        }

                        // On success, a specialist booking moves on to card payment; any other
                        // booking shows the scheduled dialog, whose OK returns to the root screen.
                        if (result.equalsIgnoreCase("success")) {
                            if (GlobalMethods.IS_APPOINTMENT_SPECIALIST) {
                                try {
                                    appointmentId = response.getJSONObject("data").getJSONObject("appointment").getString("id");
                                    didSelectCCPayment = true;
                                    // The old token is cleared so that onStart only calls
                                    // processPayment if CCToken is non-null again when the user
                                    // comes back from CardActivity.
                                    dataSingleton.getInstance().CCToken = null;
                                    Intent iCC = new Intent(getActivity(), CardActivity.class);
                                    startActivity(iCC);
                                } catch (JSONException e) {
                                }
                            } else {
                                dialogSuccess(parent.getString(R.string.appointment_scheduled));
                            }
                        } else {
                            // A non-success result shows a generic message and returns to the root
                            // screen.
                            parent.simpleDialog("Please try again later");
                            parent.popToRoot();
                        }
                        // Hidden after either branch. When CardActivity opens, the indicator is
                        // already down when the user returns.
                        parent.hideIndicator();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        parent.hideIndicator();
                        parent.simpleDialog(Global.getErrorString(errorResponse));
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                parent.hideIndicator();
                parent.simpleDialog(Global.getErrorString(errorResponse));
            }
        });
    }

    /**
     * Updates an existing appointment with a PUT to appointment/{editAppId}. Unlike the new
     * booking, the body names patient_id and hcp_id directly instead of a members array and has no
     * timezone. No reservation check is made first.
     */
    private void editAppointment() {
        JSONObject params = new JSONObject();
        String topic = etReason.getText().toString();

        if (topic.isEmpty()) {
            parent.simpleDialog(getString(R.string.please_describe_appointment_request));
            return;
        }
        try {
            JSONArray arrFileIds = new JSONArray();
            JSONArray recordingFileIds = new JSONArray();

            if (GlobalMethods.APPOINTMENT_FILE_List != null && GlobalMethods.APPOINTMENT_FILE_List.size() > 0) {
                for (FileData fileData : GlobalMethods.APPOINTMENT_FILE_List) {
                    arrFileIds.put(fileData.getId());
                }
            }

            if (GlobalMethods.PATIENT_MEDICAL_RECORDING != null && GlobalMethods.PATIENT_MEDICAL_RECORDING.size() > 0) {
                for (VideoSessionData fileData : GlobalMethods.PATIENT_MEDICAL_RECORDING) {
                    recordingFileIds.put(fileData.getId());
                }
            }
            // Attachment ids are added under the same rule as saveAppointment: only non-empty
            // arrays are sent.
            params.put("date_time", (GlobalMethods.SELECTED_APPOINTMENT_SLOT));
            params.put("topic", topic);
            params.put("type", (GlobalMethods.SELECTED_APPOINTMENT_TYPE_IS_VIRTUAL ? "Virtual" : "In-Person"));
            params.put("patient_id", (dataSingleton.getInstance().currentPatient.getId()));
            params.put("hcp_id", (dataSingleton.getInstance().selectedAppointmentHCP.id));
            if (arrFileIds.length() > 0) {
                params.put("file_id", arrFileIds);
            }
            if (recordingFileIds.length() > 0) {
                params.put("recording_id", recordingFileIds);
            }
        } catch (JSONException e) {
        }
        parent.showIndicator();
        Log.e("===params====", "========params API_APPOINTMENT EDIT==========" + params.toString());
        ARHTTPClient.put("appointment/" + editAppId, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("==API_APPOINTMENT==", "========API_APPOINTMENT EDIT==========" + response.toString());

                String result = "";
                try {
                    result = response.getString("result");
                } catch (JSONException e) {
                }
                parent.hideIndicator();
                // Success shows the updated dialog, whose OK returns to the root screen. Any other
                // result shows a generic message and leaves the user on this screen to retry.
                if (result.equalsIgnoreCase("success")) {
                    dialogSuccess(parent.getString(R.string.appointment_updated));
                } else {
                    parent.simpleDialog("Please try again later");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                parent.hideIndicator();
                parent.simpleDialog(Global.getErrorString(errorResponse));
            }
        });
    }

    /**
     * Builds a plain non-cancelable alert whose OK returns to the root screen. The message is
     * centred and the buttons are tinted black after show(), because the views only exist once the
     * dialog is shown.
     */
    private void dialogAppointmentSuccess() {
        AlertDialog.Builder builder = new AlertDialog.Builder(parent);
        builder.setMessage("Appointment Confirmed")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        parent.popToRoot();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

        TextView textView = (TextView) alert.findViewById(android.R.id.message);
        if (textView != null)
            textView.setGravity(Gravity.CENTER);

        Button btnOne = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
        btnOne.setTextColor(getResources().getColor(R.color.black));

        Button btnPos = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        btnPos.setTextColor(getResources().getColor(R.color.black));
    }

    /**
     * Success dialog used by all three booking paths. Its OK button dismisses the dialog and
     * returns to the root screen.
     */
    private void dialogSuccess(String strMsg) {
        final Dialog dia = new Dialog(parent);
        dia.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dia.setCancelable(false);
        dia.setContentView(R.layout.custom_dialog_success);
        TextView tvTitle = dia.findViewById(R.id.tvTitle);
        tvTitle.setText(strMsg);

        Button btnOk = (Button) dia.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dia.dismiss();
                parent.popToRoot();
            }
        });

        // Copies the window's current attributes and widens the dialog to the full screen width,
        // with its height following the content.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dia.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dia.show();
        // From here on the dialog can also be cancelled. Cancelling only closes it; only the OK
        // button returns to the root screen.
        dia.setCancelable(true);
        dia.getWindow().setAttributes(lp);
    }

    /**
     * Handles the six views registered in setDataToUi.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvChangeTime:
                // In edit mode the slot picker is opened on top of this screen. For a new booking,
                // this screen is popped and the user returns to the previous one.
                if (GlobalMethods.IS_APPOINTMENT_EDIT) {
                    parent.replaceFragmentAddBackstack(new DoctorAppointmentSlotFragment());
                } else {
                    parent.getSupportFragmentManager().popBackStack();
                }
                break;
            case R.id.tvFileCount:
                parent.replaceFragmentAddBackstack(new AppointmentAttachmentFragment(false));
                break;
            case R.id.btnConfirm:
                // An empty editAppId means a new booking. The topic is stored in
                // GlobalMethods.APPOINTMENT_TOPIC before it is checked, and an empty topic stops
                // here with a prompt.
                if (TextUtils.isEmpty(editAppId)) {
                    GlobalMethods.APPOINTMENT_TOPIC = etReason.getText().toString();
                    if (GlobalMethods.APPOINTMENT_TOPIC.isEmpty()) {
                        parent.simpleDialog("Please describe why you are requesting an appointment.");
                        return;
                    }
                    // These three statuses go to the plan prompt instead of booking. Any other
                    // status books directly through saveAppointment.
                    if (dataSingleton.getInstance().currentStatus == dataSingleton.SubStatus.noSubscription
                            || dataSingleton.getInstance().currentStatus == dataSingleton.SubStatus.canceled
                            || dataSingleton.getInstance().currentStatus == dataSingleton.SubStatus.error) {
                        proceedToPlanPrompt();
                    } else {
                        saveAppointment();
                    }
                } else {
                    editAppointment();
                }
                break;
            case R.id.tvVideoMessage:
                // All three attachment actions share the three-item cap checked by
                // checkAttachmentCount.
                if (!checkAttachmentCount()) {
                    return;
                }
                // The static flag chooses between the audio and video modes of
                // AudioVideoMessageActivity, so it must be set before the activity starts.
                AudioVideoMessageActivity.isScreenForAudio = false;
                startActivity(new Intent(getActivity(), AudioVideoMessageActivity.class));

                break;
            case R.id.tvAudioMessage:
                if (!checkAttachmentCount()) {
                    return;
                }
                AudioVideoMessageActivity.isScreenForAudio = true;
                startActivity(new Intent(getActivity(), AudioVideoMessageActivity.class));
                break;
            case R.id.tvAttachFile:
                if (!checkAttachmentCount()) {
                    return;
                }
                // Picker images are capped at size 500. Only a cancel listener is set here, and it
                // does nothing.
                PickImageDialog.build(new PickSetup().setMaxSize(500)).setOnPickCancel(new IPickCancel() {
                    @Override
                    public void onCancelClick() {
                    }
                }).show(parent);
                break;

            default:
                break;
        }
    }

    /**
     * Runs on first display and again on return from CardActivity, AudioVideoMessageActivity and
     * other screens.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The flag is cleared before the token check, so a missing token just ends the payment
        // step without retrying.
        if (didSelectCCPayment) {
            didSelectCCPayment = false;
            if (dataSingleton.getInstance().CCToken != null) {
                processPayment();
            }
        }
        // Attachment lists may have changed while another screen was in front, so the label is
        // rebuilt on each start.
        setAttachmentCount();


    }

    /**
     * Sums the shared file and recording lists. If either list is null the label is left as it is.
     * For example, 2 files and 1 recording show "3 attachments", and 0 shows empty text.
     */
    private void setAttachmentCount() {
        int count = 0;
        if (GlobalMethods.APPOINTMENT_FILE_List != null && GlobalMethods.PATIENT_MEDICAL_RECORDING != null) {
            count = GlobalMethods.APPOINTMENT_FILE_List.size() + GlobalMethods.PATIENT_MEDICAL_RECORDING.size();
            tvFileCount.setText(count > 0 ? (count + " attachments") : "");
        }


    }


    @Override
    public void onStop() {
        super.onStop();
        Log.e("===onStop==", "=======onStop=========");
    }

    /**
     * The reservation delete is sent on every destroy, whatever happened to the booking. Which id
     * it uses is decided in removeReservation.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("===onDestroyView==", "=======onDestroyView=========");
        removeReservation();
    }

    /**
     * Prefers the global reservation id and falls back to this instance's one. If both are empty,
     * the URL ends in a slash. The response is only logged, and failures are ignored.
     */
    void removeReservation() {
        ARHTTPClient.delete("appointment/reservation/" + (TextUtils.isEmpty(GlobalMethods.APPOINTMENT_RESERVATION_ID) ? reservationId : GlobalMethods.APPOINTMENT_RESERVATION_ID), null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("===removeReservation==", "=======removeReservation=========" + response.toString());

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {


            }
        });

    }

    /**
     * Asks users without a usable subscription whether to choose a plan. Cancel only closes the
     * dialog. Proceed opens PaymentPlanFragment on the back stack and then closes the dialog.
     */
    public void proceedToPlanPrompt() {

        final Dialog dia = new Dialog(parent);
        dia.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dia.setCancelable(false);
        dia.setContentView(R.layout.custom_dialog2);
        TextView txt = (TextView) dia.findViewById(R.id.txt_dia);
        txt.setText(getResources().getString(R.string.proceed_to_plan_info));

        Button btnNo = (Button) dia.findViewById(R.id.btn_no);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dia.dismiss();
            }
        });
        btnNo.setText(getResources().getString(R.string.cancel));


        Button btnYes = (Button) dia.findViewById(R.id.btn_yes);
        btnYes.setText(getResources().getString(R.string.proceed));
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                parent.replaceFragmentAddBackstack(new PaymentPlanFragment(true));
                dia.dismiss();
            }
        });
        // Same sizing as dialogSuccess: full width, content height, and cancelable once shown.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dia.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dia.show();
        dia.setCancelable(true);
        dia.getWindow().setAttributes(lp);



    }

    /**
     * Charges the specialist fee for the appointment created in saveAppointment. Called only from
     * onStart after CCToken has been checked as non-null, so getId() has a token to read.
     */
    private void processPayment() {
        RequestParams params = new RequestParams();
        String planId = "";
        try {

            planId = dataSingleton.getInstance().selectedPlan.getString("identifier");
        } catch (JSONException e) {
        }
        // Sent as form fields, not JSON: the card token, patient and HCP ids, the appointment id,
        // and the fee plan value from GlobalMethods.
        params.put("stripeToken", dataSingleton.getInstance().CCToken.getId());

        params.put("patient_id", dataSingleton.getInstance().currentPatient.getId());
        params.put("hcp_id", dataSingleton.getInstance().selectedAppointmentHCP.id);
        params.put("appointment_id", appointmentId);
        params.put("plan", GlobalMethods.APPOINTMENT_SPECIALIST_PLAN_FEES);

        parent.showIndicator();
        ARHTTPClient.post("subscription/sub-specialist", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                TinyDB tinyDB = new TinyDB(parent);
                Log.e("=SPECIALIST_FEES=", "===SPECIALIST_FEES===" + response.toString());
                parent.hideIndicator();
                String result = "";
                try {
                    result = response.getString("result");

                } catch (JSONException e) {
                }
                // "success" shows the confirmation dialog. "error" shows data.errors.message and
                // returns to the root screen. Any other result only hides the indicator, leaving
                // the user on this screen.
                if (result.equalsIgnoreCase("success")) {
                    try {
                        JSONObject objData = response.getJSONObject("data");
                        dialogSuccess("Appointment Confirmed.");
                    } catch (JSONException e) {
                    }
                } else if (result.equalsIgnoreCase("error")) {
                    try {
                        JSONObject objData = response.getJSONObject("data");
                        JSONObject objErrors = objData.getJSONObject("errors");
                        String msg = objErrors.getString("message");
                        parent.simpleDialog(msg);
                        parent.popToRoot();
                    } catch (JSONException e) {
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                parent.hideIndicator();
                // A transport failure shows a fixed message and returns to the root screen.
                parent.simpleDialog("Unfortunately, we had an issue processing your payment. We could not complete this action.\nPlease wait for 2-3 min & try again.");
                parent.popToRoot();
            }
        });
    }

    /**
     * Starts the system audio picker through the host activity with request code 1211.
     * onActivityResult below handles that same code.
     */
    private void pickAudioFile() {
        Intent i = new Intent();
        i.setType("audio/*");
        i.setAction(Intent.ACTION_GET_CONTENT);
        this.getActivity().startActivityForResult(i, 1211);
    }

    /**
     * Same as pickAudioFile but for video, with request code 1212.
     */
    private void pickVideoFile() {
        Intent i = new Intent();
        i.setType("video/*");
        i.setAction(Intent.ACTION_GET_CONTENT);
        this.getActivity().startActivityForResult(i, 1212);


    }

    /**
     * Opens any openable document type, limited to content stored on the device, with request code
     * 1213.
     */
    private void pickAnyFile() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        this.getActivity().startActivityForResult(intent, 1213);

    }

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the fragment reaches STARTED. The callback only reads the returned intent on RESULT_OK.
     */
    ActivityResultLauncher<Intent> someActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // There are no request codes
                        Intent data = result.getData();
                    }
                }
            });

    /**
     * Without storage read permission, it only requests permission with code 1 and returns; the
     * picker opens only on a later call once permission is granted.
     */
    public void openSomeActivityForResult() {
        if (ContextCompat.checkSelfPermission(this.getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this.getActivity(),
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    1);
        } else {

            // Picks from audio on shared external storage and delivers the result to
            // someActivityResultLauncher.
            Intent intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
            someActivityResultLauncher.launch(intent);
        }
    }

    /**
     * For codes 1211, 1212 and 1213 alike, the returned Uri is turned into a file path with
     * getGalleryNewPath and uploaded. Non-OK results and other codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((resultCode == Activity.RESULT_OK)) {
            if (requestCode == 1211) {

                Uri uri = data.getData();
                String uriPath = GlobalMethods.getGalleryNewPath(getActivity(), uri);
                uploadFile(uriPath);

            } else if (requestCode == 1212) {
                // Get the Uri of the selected file
                Uri uri = data.getData();
                String uriPath = GlobalMethods.getGalleryNewPath(getActivity(), uri);
                uploadFile(uriPath);
            } else if (requestCode == 1213) {

                Uri uri = data.getData();
                String uriPath = GlobalMethods.getGalleryNewPath(getActivity(), uri);
                uploadFile(uriPath);
            }
        }
    }


    /**
     * Reads the first row of the MediaStore DATA column for the Uri. A null Uri returns null, and
     * a null cursor falls back to the Uri's own path.
     */
    public String getRealPathFromURI(Uri contentUri) {
        if (contentUri == null) return null;
        String[] filePathColumn = {MediaStore.Images.Media.DATA};

        Cursor cursor = getActivity().getContentResolver().query(contentUri, filePathColumn, null,
                null, null);
        if (cursor != null) {
            int column_index = cursor.getColumnIndexOrThrow(filePathColumn[0]);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        }

        return contentUri.getPath();


    }

    /**
     * Uploads a file from a path as multipart. Its MIME type comes from GlobalMethods.getType on
     * the file name, and is_temp is false.
     */
    public void uploadFile(final String imageUri) {
        parent.showIndicator();
        RequestParams params = new RequestParams();
        File file = new File(imageUri);
        try {
            params.put("file", new File(imageUri), GlobalMethods.getType(file.getName()));
            params.put("is_temp", false);
        } catch (Exception ex) {

        }
        // Success appends the returned FileData to the shared list, which saveAppointment and
        // editAppointment later send as file_id, and refreshes the count. A non-success result
        // shows the raw result string, parse errors are swallowed, and transport failures are only
        // logged.
        ARHTTPClient.post("file", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                parent.hideIndicator();
                Log.e("=API_FILE=", "======API_FILE Response: ======" + response);
                try {
                    UploadFileResponse uploadFileResponse = new Gson().fromJson(String.valueOf(response), UploadFileResponse.class);

                    if (uploadFileResponse.getResult().equalsIgnoreCase("success")) {
                        FileData fileData = uploadFileResponse.getData().getFile();

                        GlobalMethods.APPOINTMENT_FILE_List.add(fileData);
                        setAttachmentCount();

                    } else {
                        parent.simpleDialog(uploadFileResponse.getResult());
                    }

                } catch (Exception e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                parent.hideIndicator();
                Log.e("=API_FILE=", "======API_FILE error: ======" + errorResponse);
            }
        });
    }


    /**
     * Same DATA-column lookup as getRealPathFromURI, but it closes the cursor and falls back to
     * the Uri path when the value is null or empty.
     */
    public String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) return uri.getPath();
        cursor.moveToFirst();
        String document_id = cursor.getString(cursor.getColumnIndexOrThrow(projection[0]));
        cursor.close();

        if (document_id == null || document_id.isEmpty()) {
            return uri.getPath();
        }
        return document_id;
    }

    /**
     * Resolves two document providers to file paths and returns null for any other Uri.
     */
    private String getPDFPath(Uri uri) {
        if (DocumentsContract.isDocumentUri(getActivity(), uri)) {
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {

                // Document ids look like "primary:Download/a.pdf". split[1] is "Download/a.pdf",
                // which becomes external storage directory + "/Download/a.pdf"; the volume part
                // before the colon is not used.
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String type = split[0];
                String fullPath = Environment.getExternalStorageDirectory().toString() + "/" + split[1];
                return fullPath;
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                String path = Uri.decode(uri.toString());

                // A decoded Uri containing "raw:" already carries the path:
                // ".../raw:/storage/emulated/0/Download/a.pdf" returns
                // "/storage/emulated/0/Download/a.pdf".
                if (path.contains("raw:")) {

                    return path.substring(path.indexOf("raw:") + "raw:".length());
                }
                // Otherwise the id must be numeric. Long.valueOf throws NumberFormatException for
                // anything else. The id is appended to the public downloads Uri and looked up.
                String id3 = DocumentsContract.getDocumentId(Uri.parse(path));
                return getDataColumn(ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id3)), null, null);
            }
        }
        return null;
    }

    /**
     * Returns the DATA column of the first matching row, or null when there is no cursor or no
     * row. The finally block closes the cursor even on the early return.
     */
    public String getDataColumn(Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        final String[] projection = {MediaStore.Downloads.DATA};
        try {
            cursor = getActivity().getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow(MediaStore.Downloads.DATA);
                return cursor.getString(index);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    //===To upload file in the server==
    public void uploadImage(final String imageUri) {
        parent.showIndicator();
        RequestParams params = new RequestParams();
        File file = new File(imageUri);
        try {
            params.put("file", new File(imageUri), "image/jpeg");
            params.put("is_temp", false);
        } catch (FileNotFoundException ex) {
        }
        ARHTTPClient.post("file", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                parent.hideIndicator();
                Log.e("=API_FILE=", "======API_FILE Response: ======" + response);
                try {
                    UploadFileResponse uploadFileResponse = new Gson().fromJson(String.valueOf(response), UploadFileResponse.class);

                    if (uploadFileResponse.getResult().equalsIgnoreCase("success")) {
                        FileData fileData = uploadFileResponse.getData().getFile();

                        GlobalMethods.APPOINTMENT_FILE_List.add(fileData);
                        setAttachmentCount();

                    } else {
                        parent.simpleDialog(uploadFileResponse.getResult());
                    }

                } catch (Exception e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                parent.hideIndicator();
                Log.e("=API_FILE=", "======API_FILE error: ======" + errorResponse);
            }
        });
    }

    /**
     * Saves the bitmap to the app's files directory as JPEG at quality 60 and then uploads it the
     * same way as the path overloads.
     */
    public void uploadImage(Bitmap bmp) {
        parent.showIndicator();
        RequestParams params = new RequestParams();
        File direct = parent.getFilesDir();
        // The name uses only the time of day. Taken at 14:05:09, the file is
        // attachment_140509.jpg, and two bitmaps saved in the same second share that file.
        DateFormat df = new SimpleDateFormat("HHmmss");
        String date = df.format(new Date());
        File file = new File(direct, "attachment_" + date + ".jpg");
        try {
            OutputStream os = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 60, os);
            os.flush();
            os.close();
        } catch (Exception e) {
        }
        try {
            params.put("file", file, "image/jpeg");
            params.put("is_temp", false);
        } catch (FileNotFoundException ex) {
        }
        ARHTTPClient.post("file", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                parent.hideIndicator();
                Log.e("=API_FILE=", "======API_FILE Response: ======" + response);
                try {
                    UploadFileResponse uploadFileResponse = new Gson().fromJson(String.valueOf(response), UploadFileResponse.class);

                    if (uploadFileResponse.getResult().equalsIgnoreCase("success")) {
                        FileData fileData = uploadFileResponse.getData().getFile();

                        GlobalMethods.APPOINTMENT_FILE_List.add(fileData);
                        setAttachmentCount();
                    } else {
                        parent.simpleDialog(uploadFileResponse.getResult());
                    }

                } catch (Exception e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                parent.hideIndicator();
                Log.e("=API_FILE=", "======API_FILE error: ======" + errorResponse);
            }
        });
    }


    /**
     * Fetches the patient's specialist appointments by patient_id in the query string. Only the
     * result and the data object are read, and failures are ignored.
     */
    private void getSpecialistAppointment() {
        RequestParams params = new RequestParams();

        ARHTTPClient.get("patient/specialist-appointment?patient_id=" + dataSingleton.getInstance().currentPatient.getId(), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("==rsp===", "============getSpecialistAppointment=============" + response.toString());

                String result = "";
                try {
                    result = response.getString("result");

                } catch (JSONException e) {

                }
                if (result.equalsIgnoreCase("success")) {
                    try {
                        JSONObject obj = response.getJSONObject("data");

                    } catch (JSONException e) {
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

            }
        });
    }

    /**
     * Same sum as setAttachmentCount. It returns 0 when either shared list is null.
     */
    private int getAttachmentCount() {
        int count = 0;
        if (GlobalMethods.APPOINTMENT_FILE_List != null && GlobalMethods.PATIENT_MEDICAL_RECORDING != null) {
            count = GlobalMethods.APPOINTMENT_FILE_List.size() + GlobalMethods.PATIENT_MEDICAL_RECORDING.size();
        }
        return count;
    }

    /**
     * The limit is three: with 2 files and 1 recording the count is 3, so the action is blocked
     * and the limit message is shown. With 2 items in total, one more is still allowed.
     */
    private boolean checkAttachmentCount() {
        boolean isValid = true;
        if (getAttachmentCount() >= 3) {
            isValid = false;
            parent.simpleDialog(getString(R.string.appointment_attachment_valid_count));
        }
        return isValid;
    }
}
