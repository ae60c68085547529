/*
 * Shows the chosen appointment (date, provider name, time and a Virtual or In-Person label) for
 * the patient to confirm, then books it or updates an existing one on the server. All input comes
 * from the shared dataSingleton and the hosting AppointmentsActivity's flags, and the current slot
 * and topic are written back into that singleton. For a new booking the slot is held by POSTing a
 * reservation whenever the view is created, and that reservation is deleted in onStop. On confirm,
 * a new booking first re-reads its reservation and then POSTs the appointment. An edit PUTs the
 * changes to the existing appointment. Success dialogs finish the whole activity.
 */
package com.zalvalor.freestate.fragments;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.AppointmentsActivity;
import com.zalvalor.freestate.application.Global;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmAppointmentFragment extends Fragment {

    /**
     * Root of the inflated layout; every view lookup and the topic field read go through it, so it
     * must be set by onCreateView before any helper runs.
     */
    View _view;
    /**
     * Hosting activity, cast on view creation; it owns the edit flags, the progress indicator,
     * simpleDialog and fragment navigation used throughout.
     */
    AppointmentsActivity parent;
    /**
     * Snapshot of appointmentsIsVirtual taken in onCreateView; saveAppointment sends it as the
     * "type" value.
     */
    boolean isVirtual=false;
    /**
     * Id of the server-side hold returned by createReservation; it stays empty until a reservation
     * succeeds and is used to fetch and delete that hold.
     */
    String reservationId="";

    /**
     * Sets the type label from the singleton flag rather than the field, so it is correct even
     * before isVirtual is copied.
     */
    void setNavText(){
        ((TextView) _view.findViewById(R.id.type)).setText(dataSingleton.getInstance().appointmentsIsVirtual?"Virtual":"In-Person");
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.fragment_confirm_appointment, container, false);
        // getActivity() must be an AppointmentsActivity or this cast throws ClassCastException.
        parent = (AppointmentsActivity) getActivity();
        setNavText();
        // Reuses the shared header layout: the menu and account buttons are hidden and a back
        // arrow is shown instead.
        _view.findViewById(R.id.head_menu).setVisibility(View.GONE);
        _view.findViewById(R.id.account).setVisibility(View.GONE);
        _view.findViewById(R.id.head_back).setVisibility(View.VISIBLE);

        // Back goes to the previous fragment on the activity's stack without touching the server.
        _view.findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.getSupportFragmentManager().popBackStack();
            }
        });

        // The continue button is the only path that books or updates the appointment.
        _view.findViewById(R.id.cont).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAppointment();
            }
        });

        // "Change" in booking mode also pops back, returning to the screen where the slot was
        // picked.
        _view.findViewById(R.id.change).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.getSupportFragmentManager().popBackStack();
            }
        });

        // Formats the selected date as, for example, "Mar 05 2024" style text (month abbreviation,
        // two-digit day, year) with US month names regardless of device language.
        SimpleDateFormat inputFormatter = new SimpleDateFormat("MMM dd yyyy",Locale.US);
        String outputPattern = inputFormatter.format(dataSingleton.getInstance().appointmentsSelectedDate);
        ((TextView) _view.findViewById(R.id.date)).setText(outputPattern);
        ((TextView) _view.findViewById(R.id.drname)).setText(dataSingleton.getInstance().appointmentsSelectedHcp.name);

        // Copied here so a later change to the singleton flag does not alter the type sent on
        // save.
        isVirtual = dataSingleton.getInstance().appointmentsIsVirtual;
        setNavText();

        // Edit mode prefills the topic from the existing slot's "topic" key and swaps navigation:
        // Cancel finishes the activity, and the calendar and slot pickers are offered in place of
        // the plain back arrow.
        if(parent.isEditingAppointment){
            try {
                ((TextView) _view.findViewById(R.id.field1)).setText(dataSingleton.getInstance().appointmentsSelectedSlot.getString("topic"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            _view.findViewById(R.id.nav_text).setVisibility(View.VISIBLE);
            _view.findViewById(R.id.change).setVisibility(View.GONE);
            _view.findViewById(R.id.head_back).setVisibility(View.GONE);
            _view.findViewById(R.id.editcontainer).setVisibility(View.VISIBLE);
            ((TextView) _view.findViewById(R.id.nav_text)).setText("Cancel");
            ((TextView) _view.findViewById(R.id.title)).setText("Editing your\nappointment with");
            // Cancel leaves the whole appointments activity, not just this fragment.
            _view.findViewById(R.id.nav_text).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    parent.finish();
                }
            });
            // Availability is fetched only until one request succeeds; editingLoaded lives on the
            // activity, so it survives this fragment being recreated.
            if(!parent.editingLoaded)
                getAvailability();

            _view.findViewById(R.id.change2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the calendar with the current virtual flag, pushed on the back stack
                    // so this screen can be returned to.
                    parent.replaceFragmentAddBackstack(new AppointmentCalendarFragment(dataSingleton.getInstance().appointmentsIsVirtual));
                }
            });
            _view.findViewById(R.id.change3).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    parent.replaceFragmentAddBackstack(new AppointmentSlotFragment());
                }
            });

            // checkSlot is cleared before reserving, so recreating this view later, for example
            // after popping back, does not place a second reservation unless the flag is set
            // again.
            if(parent.checkSlot){
                parent.checkSlot = false;
                createReservation();
            }
        }else{
            // New bookings reserve the slot each time the view is created, including when the user
            // returns here from the back stack.
            createReservation();
        }
        // Runs last so the time shows the slot selected on entry; createReservation calls it again
        // if an edit swaps in a new slot.
        setTime();
        return _view;
    }

    /**
     * Renders the selected slot's start time, such as "2:05PM" followed by a zone abbreviation, in
     * the patient's timezone rather than the device's; a missing "start" key leaves the label
     * unchanged.
     */
    void setTime(){
        SimpleDateFormat outputFormatter = new SimpleDateFormat("MMM dd yyyy",Locale.US);
        try {
            // "start" is in seconds; multiplying by 1000 converts to the milliseconds Date
            // expects, so 1,800 becomes 1,800,000.
            Long timeStamp = dataSingleton.getInstance().appointmentsSelectedSlot.getLong("start");
            Date netDate = (new Date(timeStamp * 1000));
            SimpleDateFormat s2 = new SimpleDateFormat("h:mma z",Locale.US);

            TimeZone tz = TimeZone.getDefault();
            // Java's TimeZone.getTimeZone falls back to GMT when the patient's timezone ID is not
            // recognized.
            s2.setTimeZone(TimeZone.getTimeZone(dataSingleton.getInstance().currentPatient.getTimezone()));

            String newTime = s2.format(netDate);

            ((TextView) _view.findViewById(R.id.time)).setText(newTime);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the provider's open slots for this patient into the singleton's
     * appointmentsSelectedSlots; the indicator is shown only in edit mode, which is the only mode
     * that calls this.
     */
    private void getAvailability() {
        RequestParams params = new RequestParams();
        if(parent.isEditingAppointment)
            parent.showIndicator();
        ARHTTPClient.get("availability/slots?patient="+ dataSingleton.getInstance().currentPatient.getId()+"&hcp="+dataSingleton.getInstance().appointmentsSelectedHcp.id, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Marked loaded on any HTTP success, even if the body later fails to parse, so no
                // retry happens; only onFailure leaves the flag unset for the next view creation.
                parent.editingLoaded=true;
                Log.w("rsp",response.toString());
                // Defaults to empty so a missing "result" key falls through to the non-success
                // branch instead of throwing.
                String result="";
                try {
                    result = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                new TinyDB(parent);

                if(parent.isEditingAppointment){
                    parent.hideIndicator();
                }

                // Case-insensitive, so "SUCCESS" or "Success" are also accepted.
                if (result.equalsIgnoreCase("success")) {
                    try {
                        JSONObject jsonObject = response.getJSONObject("data");
                        // Replaces the whole slots array; a parse failure here keeps whatever
                        // array was stored before.
                        dataSingleton.getInstance().appointmentsSelectedSlots= jsonObject.getJSONArray("slots");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }

            }

            // On failure only the indicator is hidden; the user gets no message and editingLoaded
            // stays false.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if(parent.isEditingAppointment){
                    parent.hideIndicator();
                }
            }
        });
    }

    /**
     * Releases the slot hold whenever the fragment stops, which covers leaving the screen as well
     * as the app going to the background.
     */
    @Override
    public void onStop() {
        super.onStop();
        removeReservation();
    }

    void removeReservation(){
        // Response is ignored both ways; deletion is best effort and nothing waits on it.
        ARHTTPClient.delete("appointment/reservation/"+reservationId, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final JSONObject response_) {


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, final JSONObject errorResponse) {

                return;
            }
        });
    }

    /**
     * Asks the server to hold a time slot for this patient and provider and stores the returned id
     * in reservationId. In edit mode the newly picked slot (appointmentsSelectedSlotEdited) is
     * reserved, and on success it becomes the selected slot.
     */
    void createReservation(){
        RequestParams params = new RequestParams();

        // Sends whatever topic is typed at the moment; for a new booking the view was just
        // inflated, so this is normally empty.
        String topic = ((EditText) _view.findViewById(R.id.field1)).getText().toString();

        parent.showIndicator();
        params.put("topic",topic);
        try {
            // Edit mode reserves the newly picked slot, while a new booking reserves the slot
            // already selected; both send "start" in seconds.
            if(parent.isEditingAppointment)
                params.put("timestamp", dataSingleton.getInstance().appointmentsSelectedSlotEdited.getLong("start"));
            else {
                int length = dataSingleton.getInstance().appointmentsSelectedSlot.getInt("length");
                params.put("timestamp", dataSingleton.getInstance().appointmentsSelectedSlot.getLong("start"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.put("patient_id",dataSingleton.getInstance().currentPatient.getId());
        params.put("hcp_id",dataSingleton.getInstance().appointmentsSelectedHcp.id);
        ARHTTPClient.post("appointment/reservation", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                new TinyDB(parent);
                Log.w("rsp",response.toString());
                String result="";
                try {
                    result = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                parent.hideIndicator();

                // A response without "success", or without data.reservation.id, leaves
                // reservationId unchanged and shows no message.
                if (result.equalsIgnoreCase("success")) {
                    try {
                        JSONObject jsonObject = response.getJSONObject("data");
                        // Saved for saveAppointment's GET and for the delete done in onStop.
                        reservationId = jsonObject.getJSONObject("reservation").getString("id");
                        if(parent.isEditingAppointment) {
                            // Carries the original topic into the new slot before it replaces the
                            // selected one, so the prefilled topic is not lost; setTime then shows
                            // the new start time.
                            dataSingleton.getInstance().appointmentsSelectedSlotEdited.put("topic",dataSingleton.getInstance().appointmentsSelectedSlot.getString("topic"));
                            dataSingleton.getInstance().appointmentsSelectedSlot=dataSingleton.getInstance().appointmentsSelectedSlotEdited;
                            setTime();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }

            }

            // A failed new booking returns to slot selection, since there is no hold to confirm;
            // in edit mode the user stays here with the old slot.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                parent.hideIndicator();
                if(!parent.isEditingAppointment)
                    parent.getSupportFragmentManager().popBackStack();
                parent.simpleDialog(Global.getErrorString(errorResponse));

            }
        });
    }

    /**
     * Validates the topic, then either updates an existing appointment with a JSON PUT or, for a
     * new one, checks the reservation is still present before POSTing the appointment form.
     */
    private void saveAppointment() {
        RequestParams params = new RequestParams();

        String topic = ((EditText) _view.findViewById(R.id.field1)).getText().toString();
        // An empty topic stops here with a prompt; no request is sent and no indicator is shown.
        if(topic.isEmpty()){
            parent.simpleDialog("Please describe why you are requesting an appointment");
            return;
        }

        // Uses the currently selected slot's start in seconds; after an edit reservation succeeds
        // this is the edited slot.
        try {
            params.put("date_time", dataSingleton.getInstance().appointmentsSelectedSlot.getLong("start"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.put("topic",topic);
        // Timezone is sent only with the new-booking form; the edit JSON below omits it.
        params.put("timezone",dataSingleton.getInstance().currentPatient.getTimezone());
        params.put("type",isVirtual?"Virtual":"In-Person");

        params.put("patient_id", dataSingleton.getInstance().currentPatient.getId());
        params.put("hcp_id", dataSingleton.getInstance().appointmentsSelectedHcp.id);

        parent.showIndicator();
        // Edits send a JSON body to the existing appointment's id from the activity, rather than
        // the form params built above.
        if(parent.isEditingAppointment){
            JSONObject jsonParams = new JSONObject();
            try {
                jsonParams.put("date_time",dataSingleton.getInstance().appointmentsSelectedSlot.getLong("start"));
                jsonParams.put("topic",topic);
                jsonParams.put("type",isVirtual?"Virtual":"In-Person");
                jsonParams.put("patient_id",dataSingleton.getInstance().currentPatient.getId());
                jsonParams.put("hcp_id",dataSingleton.getInstance().appointmentsSelectedHcp.id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The reservation id is not part of the update request.
            ARHTTPClient.put("appointment/"+parent.editingAppointmentId, jsonParams, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    new TinyDB(parent);
                    String result="";
                    try {
                        result = response.getString("result");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    parent.hideIndicator();

                    // A non-success result shows a generic retry message; the server's error text
                    // is shown only on HTTP failure.
                    if (result.equalsIgnoreCase("success")) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(parent);
                        alertDialogBuilder.setMessage("Appointment Updated");

                        alertDialogBuilder.setCancelable(false).setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        parent.finish();

                                    }
                                });

                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                        // The message view exists only after show(); the null check covers a
                        // dialog layout without it.
                        TextView messageText = (TextView) alertDialog.findViewById(android.R.id.message);
                        if (messageText != null) {
                            messageText.setGravity(Gravity.CENTER);
                        }
                        // Buttons are recolored after show(), once the dialog has built its views.
                        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.black));
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.black));
                    }
                    else {
                        parent.simpleDialog("Please try again later");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    parent.hideIndicator();
                    parent.simpleDialog(Global.getErrorString(errorResponse));
                }
            });
        }else{


            // Confirms the hold still exists before booking; the appointment itself is created
            // only in this request's success callback.
            ARHTTPClient.get("appointment/reservation/"+reservationId, null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, final JSONObject response_) {

                    // params is the form built above, captured by the callback, so it contains the
                    // topic and slot as they were when the user tapped continue.
                    ARHTTPClient.post("appointment", params, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                            new TinyDB(parent);
                            Log.w("rsp",response.toString());
                            String result="";
                            try {
                                result = response.getString("result");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            parent.hideIndicator();

                            if (result.equalsIgnoreCase("success")) {
                                try {
                                    // With no google_calendar block, or when google_token is true,
                                    // a plain confirmation appears; only a false token offers the
                                    // Google authorization link.
                                    if (response.getJSONObject("data").has("google_calendar")) {
                                        if (!response.getJSONObject("data").getJSONObject("google_calendar").getBoolean("google_token")) {
                                            // Enable Access of Google Calendar

                                            String gl = response.getJSONObject("data").getJSONObject("google_calendar").getString("google_auth_url");
                                            dialogAccessGoogleCalender(gl);

                                        } else {
                                            // Give Confirmation Dialog
                                            dialogAppointmentSuccess();

                                        }

                                    } else { // Give Confirmation Dialog
                                        dialogAppointmentSuccess();

                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                            else {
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

                // If the hold cannot be read, nothing is booked; the user sees the server error
                // and is sent back via popToRoot or popBackStack depending on the edit flag.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, final JSONObject errorResponse) {
                    parent.hideIndicator();
                    parent.simpleDialog(Global.getErrorString(errorResponse));

                    if(parent.isEditingAppointment)
                        parent.popToRoot();
                    else
                        parent.getSupportFragmentManager().popBackStack();
                    return;
                }
            });
        }
    }

    /**
     * Final confirmation for a new booking; the dialog cannot be dismissed by back or outside
     * taps, so OK, which finishes the activity, is the only exit.
     */
    private void dialogAppointmentSuccess() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(parent);
        alertDialogBuilder.setMessage("Appointment Confirmed");

        alertDialogBuilder.setCancelable(false).setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        parent.finish();

                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        TextView messageText = (TextView) alertDialog.findViewById(android.R.id.message);
        if (messageText != null) {
            messageText.setGravity(Gravity.CENTER);
        }
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.black));
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.black));
    }

    /**
     * Confirms the booking and offers to open the given authorization link; either answer finishes
     * the activity after the choice is handled.
     */
    private void dialogAccessGoogleCalender(final String webLink) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(parent);
        alertDialogBuilder.setMessage("Appointment Confirmed.\n\nDo you want to add this event to Google Calender?");

        alertDialogBuilder.setCancelable(false).setPositiveButton("YES",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webLink));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Prefers Chrome for the link; the package restriction is removed and the
                        // launch retried if Chrome is not installed.
                        intent.setPackage("com.android.chrome");
                        try {
                            // Launched from the hosting activity with request code 2002, so any
                            // result is delivered there, not to this fragment.
                            getActivity().startActivityForResult(intent, 2002);
                        } catch (ActivityNotFoundException ex) {
                            // Without a package set, any installed app that handles the link can
                            // open it.
                            intent.setPackage(null);
                            getActivity().startActivityForResult(intent, 2002);
                        }

                        // The activity finishes right after launching the browser, so the booking
                        // flow does not resume when the user returns.
                        parent.finish();

                    }
                }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining skips calendar access; the appointment is already booked at this
                // point.
                parent.finish();
            }
        });


        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        TextView messageText = (TextView) alertDialog.findViewById(android.R.id.message);
        if (messageText != null) {
            messageText.setGravity(Gravity.CENTER);
        }
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.black));
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.black));
    }


}
