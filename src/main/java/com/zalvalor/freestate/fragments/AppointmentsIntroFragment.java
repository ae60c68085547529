/*
 * Starting screen of the appointments flow. Back closes the whole activity. The in-person and
 * virtual buttons both reset the booking selections held in dataSingleton and push a calendar
 * screen, passing true only for virtual.
 */
package com.zalvalor.freestate.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.AppointmentsActivity;
import com.zalvalor.freestate.singleton.dataSingleton;

public class AppointmentsIntroFragment extends Fragment {

    View _view;
    /**
     * Hosting activity; the cast fails unless this fragment sits in AppointmentsActivity.
     */
    AppointmentsActivity parent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.fragment_appointments_intro, container, false);
        parent = (AppointmentsActivity) getActivity();

        // Back ends the activity itself rather than popping a fragment.
        _view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.finish();
            }
        });

        _view.findViewById(R.id.inperson).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Date, provider and slots are nulled and appointmentDates is emptied before each
                // calendar is opened. This means the new calendar starts with no earlier
                // selection. appointmentDates must already be non-null for clear to work.
                dataSingleton.getInstance().appointmentsSelectedDate = null;
                dataSingleton.getInstance().appointmentsSelectedHcp = null;
                dataSingleton.getInstance().appointmentsSelectedSlots = null;
                dataSingleton.getInstance().appointmentDates.clear();
                // The constructor flag is false here for in-person and true in the virtual handler
                // below.
                AppointmentCalendarFragment calendarFragment = new AppointmentCalendarFragment(false);
                parent.replaceFragmentAddBackstack(calendarFragment);
            }
        });

        _view.findViewById(R.id.virtual).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dataSingleton.getInstance().appointmentsSelectedDate = null;
                dataSingleton.getInstance().appointmentsSelectedHcp = null;
                dataSingleton.getInstance().appointmentsSelectedSlots = null;
                dataSingleton.getInstance().appointmentDates.clear();
                AppointmentCalendarFragment calendarFragment = new AppointmentCalendarFragment(true);
                parent.replaceFragmentAddBackstack(calendarFragment);
            }
        });

        return _view;
    }
}
