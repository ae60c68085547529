package com.zalvalor.freestate.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.zalvalor.freestate.R;
import com.zalvalor.freestate.fragments.AppointmentsIntroFragment;
import com.zalvalor.freestate.fragments.ConfirmAppointmentFragment;
import com.zalvalor.freestate.models.HCP;
import com.zalvalor.freestate.singleton.dataSingleton;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * Host of the booking flow: the intro, the calendar, the slots and the confirmation, or of the
 * edit of an appointment (extra "appointment_id"). It is
 * registered in the singleton while it lives so the connection banner reaches it.
 */
public class AppointmentsActivity extends BaseActivity {

    public boolean isEditingAppointment = false;
    public boolean checkSlot = false;
    public boolean editingLoaded = false;
    public String editingAppointmentId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        // Cleared in onDestroy only while it still points here, so a newer instance keeps its
        // place.
        dataSingleton.getInstance().appointmentsActivity = this;
        // Started with an appointment's id, it edits that appointment: the confirmation, with the
        // selection in the singleton, is its root, which the slot screen pops back to.
        isEditingAppointment = getIntent().hasExtra("appointment_id");
        if (isEditingAppointment) {
            editingAppointmentId = getIntent().getStringExtra("appointment_id");
            // Must run before the confirmation fragment is created, since that fragment reads the
            // selection from the singleton.
            selectEditedAppointment();
        }
        // After recreation the fragment manager restores the fragments itself; replacing again
        // would rebuild the flow over them.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, isEditingAppointment ? new ConfirmAppointmentFragment() : new AppointmentsIntroFragment()).commit();
        }
    }

    /**
     * The edited appointment, as the home list loaded it, becomes the selection that the
     * confirmation reads: its doctor, type, day, time and topic.
     */
    private void selectEditedAppointment() {
        dataSingleton data = dataSingleton.getInstance();
        try {
            // No early exit: if ids repeat, the last match wins. With no match the previous
            // selection stays in the singleton. A JSON error stops the search at that entry.
            for (int i = 0; i < data.appointments.length(); i++) {
                JSONObject appointment = data.appointments.getJSONObject(i);
                if (appointment.getString("id").equals(editingAppointmentId)) {
                    data.appointmentsSelectedHcp = new Gson().fromJson(appointment.getJSONObject("hcp").toString(), HCP.class);
                    data.appointmentsIsVirtual = appointment.getString("type").equalsIgnoreCase("Virtual");
                    // date_time is in seconds and Date takes milliseconds: 90 becomes 90000.
                    data.appointmentsSelectedDate = new Date(appointment.getLong("date_time") * 1000L);
                    // The slot keeps the time in seconds, not milliseconds.
                    data.appointmentsSelectedSlot = new JSONObject().put("start", appointment.getLong("date_time")).put("topic", appointment.getString("topic"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void replaceFragmentAddBackstack(Fragment nextFragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, nextFragment).addToBackStack(null).commit();
    }

    public void popToRoot() {
        // Pops every back stack entry, leaving the root fragment, which was added without one.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    protected void onDestroy() {
        if (dataSingleton.getInstance().appointmentsActivity == this) {
            dataSingleton.getInstance().appointmentsActivity = null;
        }
        super.onDestroy();
    }
}
