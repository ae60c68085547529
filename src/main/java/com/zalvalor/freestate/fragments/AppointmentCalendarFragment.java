/*
 * Lists the days on which the patient's primary HCP has free appointment slots. onCreateView
 * records the appointment type and the primary HCP in dataSingleton, then fetches every slot for
 * that patient and HCP. Each slot's start, in epoch seconds, becomes a yyyy-MM-dd day in the
 * patient's time zone, and the distinct days are listed in the order they first appear. Tapping a
 * day stores it as the selected date and pushes AppointmentSlotFragment onto the back stack of the
 * host, which must be an AppointmentsActivity.
 */
package com.zalvalor.freestate.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.AppointmentsActivity;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import cz.msebera.android.httpclient.Header;

/**
 * The days on which the patient's primary HCP has free slots of any type; choosing one opens its
 * slots.
 */
public class AppointmentCalendarFragment extends Fragment {

    View _view;
    /**
     * Host screen, cast in onCreateView and used for the indicator, dialogs and fragment changes.
     */
    AppointmentsActivity parent;
    /**
     * Whether the appointment is virtual; here it is only stored in the singleton and is not sent
     * with the request.
     */
    final boolean isVirtual;

    // Used when the system re-creates this screen: it keeps the type that onCreateView stored.
    public AppointmentCalendarFragment() {
        // A null stored value counts as not virtual.
        this(Boolean.TRUE.equals(dataSingleton.getInstance().appointmentsIsVirtual));
    }

    public AppointmentCalendarFragment(boolean isVirtual) {
        this.isVirtual = isVirtual;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.fragment_appointment_calendar, container, false);
        parent = (AppointmentsActivity) getActivity();
        // Written on every view creation, so a re-created fragment and the later screens see the
        // same type.
        dataSingleton.getInstance().appointmentsIsVirtual = isVirtual;
        // The selected HCP is reset to the primary one each time, so the request below always uses
        // primaryHCP.id.
        dataSingleton.getInstance().appointmentsSelectedHcp = dataSingleton.getInstance().primaryHCP;
        ((TextView) _view.findViewById(R.id.drname)).setText(dataSingleton.getInstance().primaryHCP.name);
        _view.findViewById(R.id.head_back).setOnClickListener(v -> parent.getSupportFragmentManager().popBackStack());
        getAvailability();
        return _view;
    }

    /**
     * Builds a fresh formatter on each call with the patient's zone as it stands then; a single
     * SimpleDateFormat is not safe to share across threads.
     */
    private SimpleDateFormat dayFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Days follow the patient's zone, not the device's: 02:00 UTC falls on the previous day
        // for a zone five hours behind UTC. An unknown zone id falls back to GMT.
        format.setTimeZone(TimeZone.getTimeZone(dataSingleton.getInstance().currentPatient.getTimezone()));
        return format;
    }

    private void getAvailability() {
        parent.showIndicator();
        // Patient and HCP ids go in the query string, so the params object is empty.
        ARHTTPClient.get("availability/slots?patient=" + dataSingleton.getInstance().currentPatient.getId() + "&hcp=" + dataSingleton.getInstance().appointmentsSelectedHcp.id, new RequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                parent.hideIndicator();
                try {
                    // Any result other than "success" leaves the earlier days on screen and shows
                    // no message.
                    if (response.getString("result").equalsIgnoreCase("success")) {
                        JSONArray slots = response.getJSONObject("data").getJSONArray("slots");
                        // Every slot is kept in the singleton for the slot screen; this screen
                        // lists only their days.
                        dataSingleton.getInstance().appointmentsSelectedSlots = slots;
                        dataSingleton.getInstance().appointmentDates.clear();
                        for (int i = 0; i < slots.length(); i++) {
                            // start is in seconds and Date takes milliseconds, so start 86400
                            // becomes 1970-01-02 in a UTC zone.
                            String day = dayFormat().format(new Date(slots.getJSONObject(i).getLong("start") * 1000L));
                            // contains keeps the days distinct and in slot order, so three slots
                            // on one day give a single row.
                            if (!dataSingleton.getInstance().appointmentDates.contains(day)) {
                                dataSingleton.getInstance().appointmentDates.add(day);
                            }
                        }
                        showDays();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                parent.hideIndicator();
                parent.simpleDialog(getString(R.string.plz_try_again));
            }
        });
    }

    private void showDays() {
        LinearLayout days = _view.findViewById(R.id.days);
        // Cleared so that a repeat load does not append duplicate rows.
        days.removeAllViews();
        for (String day : dataSingleton.getInstance().appointmentDates) {
            TextView item = (TextView) getLayoutInflater().inflate(android.R.layout.simple_list_item_1, days, false);
            item.setText(day);
            item.setOnClickListener(v -> {
                try {
                    // Parsing the day back with the same zone gives midnight of that day in the
                    // patient's zone, which is stored as the selected date before the slot screen
                    // is pushed.
                    dataSingleton.getInstance().appointmentsSelectedDate = dayFormat().parse(day);
                    parent.replaceFragmentAddBackstack(new AppointmentSlotFragment());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            });
            days.addView(item);
        }
    }
}
