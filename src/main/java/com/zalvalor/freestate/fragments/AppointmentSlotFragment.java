/*
 * Lists the bookable time slots for the chosen HCP and date, filtered to virtual or in-person.
 * onCreateView reads the date, the HCP and the type from dataSingleton. setupSlots then filters
 * appointmentsSelectedSlots on a background thread, keeping slots on the same calendar day in the
 * patient's time zone and of the matching type, and builds the list on the UI thread. Tapping a
 * row selects it and shows its action button. Tapping that button stores the slot in
 * appointmentsSelectedSlotEdited, and gotoConfirm either returns to the root with checkSlot set,
 * when editing, or copies the slot to appointmentsSelectedSlot and opens
 * ConfirmAppointmentFragment. When nothing matches, a dialog offers to switch type or go back and
 * pick another date.
 */
package com.zalvalor.freestate.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.AppointmentsActivity;
import com.zalvalor.freestate.singleton.dataSingleton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentSlotFragment extends Fragment {
    View _view;
    AppointmentsActivity parent;
    /**
     * Holds the slots currently listed; each load replaces the whole list rather than changing it
     * in place.
     */
    ArrayList<JSONObject> slots = new ArrayList<>();
    boolean isVirtual = false;
    /**
     * Index into slots of the highlighted row; -1 means no row is selected.
     */
    int selectedIndex = -1;
    /**
     * nav_text and type both show the current filter, and nav_text is also the tap target that
     * opens the type picker.
     */
    void setNavText() {
        ((TextView) _view.findViewById(R.id.nav_text)).setText(isVirtual ? "Virtual" : "In-Person");
        ((TextView) _view.findViewById(R.id.type)).setText(!isVirtual ? "In-Person" : "Virtual");
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.fragment_appointment_slot, container, false);
        parent = (AppointmentsActivity)getActivity();

        // isVirtual still holds its default here, so the labels first read "In-Person" and are
        // corrected by the second setNavText call once the shared value is loaded.
        setNavText();

        _view.findViewById(R.id.head_menu).setVisibility(View.GONE);
        _view.findViewById(R.id.account).setVisibility(View.GONE);
        _view.findViewById(R.id.nav_text).setVisibility(View.VISIBLE);
        _view.findViewById(R.id.head_back).setVisibility(View.VISIBLE);
        ((TextView)_view.findViewById(R.id.type)).setVisibility(View.VISIBLE);

        _view.findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.getSupportFragmentManager().popBackStack();
            }
        });
        // Change goes back to the previous screen, the same as the back arrow.
        _view.findViewById(R.id.change).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.getSupportFragmentManager().popBackStack();
            }
        });


        // Short month name, two-digit day and four-digit year in US English, formatted in the
        // device's default time zone, whereas slots are matched in the patient's time zone.
        SimpleDateFormat dfa = new SimpleDateFormat("MMM dd yyyy", Locale.US);
        String sDateb = dfa.format(dataSingleton.getInstance().appointmentsSelectedDate);
        ((TextView) _view.findViewById(R.id.date)).setText(sDateb);
        ((TextView) _view.findViewById(R.id.drname)).setText(dataSingleton.getInstance().appointmentsSelectedHcp.name);

        isVirtual = dataSingleton.getInstance().appointmentsIsVirtual;
        setNavText();

        _view.findViewById(R.id.nav_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showToggle();
            }
        });
        setupSlots();
        return _view;
    }

    /**
     * Row 0 means virtual and any other row means in-person, which matches the order of the
     * adapter strings below; change both together. Slots are reloaded after every choice, even if
     * the type did not change.
     */
    void showToggle() {
        final Dialog dialog = new Dialog(parent);
        dialog.setContentView(R.layout.custom_dialog);
        ListView listView = dialog.findViewById(R.id.listView1);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int index,long arg3) {
                if (index == 0) isVirtual = true;
                else isVirtual = false;
                setNavText();
                dialog.dismiss();
                setupSlots();
            }
        });
        listView.setAdapter(new ArrayAdapter<String>(parent,android.R.layout.simple_list_item_1,new String[]{"Virtual", "In-Person"}));
        dialog.setCancelable(true);
        dialog.setTitle("Select appointment type");
        dialog.show();
    }

    /**
     * Compares year, month and day of month in the patient's time zone, so one instant can fall on
     * different days: 23:30 UTC is 18:30 the same day at UTC-5 but 01:30 the next day at UTC+2.
     * TimeZone.getTimeZone returns GMT for an unrecognised ID.
     */
    private boolean isSameDay(Date date1, Date date2) {
        Calendar cal1 = Calendar.getInstance();
        TimeZone patientTimeZone = TimeZone.getTimeZone(dataSingleton.getInstance().currentPatient.getTimezone());
        cal1.setTimeZone(patientTimeZone);
        cal1.setTime(date1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeZone(patientTimeZone);
        cal2.setTime(date2);
        boolean sameYear = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
        boolean sameMonth = cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH);
        boolean sameDay = cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH);
        return sameDay && sameMonth && sameYear;
    }

    private void setupSlots() {
        // Each load fills its own list; the displayed list is only replaced on the UI thread.
        parent.showIndicator();
        new AsyncTask<Void, Void, Void>() {
            final ArrayList<JSONObject> slotsCopy = new ArrayList<>();
            @Override
            protected Void doInBackground(Void... arg0) {
                // With no slot array at all, the method returns before the empty check, so the
                // list is cleared and no dialog appears.
                if(dataSingleton.getInstance().appointmentsSelectedSlots == null) return null;
                for(int i = 0; i < dataSingleton.getInstance().appointmentsSelectedSlots.length(); i++){
                    try {
                        JSONObject slot = dataSingleton.getInstance().appointmentsSelectedSlots.getJSONObject(i);
                        Long longStart = slot.getLong("start");
                        String type = slot.getString("type");
                        // start is in seconds and becomes milliseconds, e.g. 1800 becomes
                        // 1,800,000; the multiplication is done in long, so large values do not
                        // overflow an int.
                        Date slotDate = new Date(longStart*1000L);
                        if(isSameDay(dataSingleton.getInstance().appointmentsSelectedDate,slotDate)) {
                            // The type is compared ignoring case, and any type other than
                            // "virtual", including unexpected values, counts as in-person.
                            if(isVirtual && type.equalsIgnoreCase("virtual")) {
                                slotsCopy.add(slot);
                            }else if(!isVirtual && !type.equalsIgnoreCase("virtual")) {
                                slotsCopy.add(slot);
                            }
                        }
                    } catch (JSONException e) {
                        // A slot missing start or type is skipped and the rest are still checked.
                        e.printStackTrace();
                    }
                }

                if(slotsCopy.isEmpty()) {
                    final String message = isVirtual ? "There are currently no available virtual slots for this day. Would you like to change date instead?" : "There are currently no available in-person slots for this day. Would you like to change date instead?";
                    // Dialogs must be created and shown on the UI thread
                    parent.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(parent);
                            builder.setMessage(message)
                                    .setCancelable(false)
                                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Cancel switches to the other type and reloads; if
                                            // that type is empty too, the dialog appears again for
                                            // it.
                                            isVirtual = !isVirtual;
                                            setNavText();
                                            setupSlots();
                                            dialog.dismiss();
                                        }
                                    })
                                    .setPositiveButton("Change Date", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                            // Returns to the previous screen so that another date
                                            // can be chosen.
                                            parent.getSupportFragmentManager().popBackStack();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                            // getButton returns the buttons only after show() has created them, so
                            // the colours are set after the dialog is shown.
                            alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.black));
                            alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.black));
                        }
                    });
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                parent.hideIndicator();
                slots = slotsCopy;
                // The selection is cleared because old positions do not refer to rows of the new
                // list.
                selectedIndex = -1;
                // The adapter is given the same list object as slots, so row positions and
                // slots.get(position) always agree.
                final Adapter adapter = new Adapter(parent, R.layout.list_slot_item, slots);
                ListView listView = _view.findViewById(R.id.listView);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        JSONObject slot = slots.get(position);
                         // Tapping the selected row again does nothing; tapping another row moves
                         // the highlight, and the redraw hides the previous row's action button.
                         if(selectedIndex != position) {
                             selectedIndex = position;
                             adapter.notifyDataSetChanged();
                         }
                    }
                });
            }
        }.execute();
    }

    /**
     * When editing, the chosen slot stays in appointmentsSelectedSlotEdited and the activity is
     * flagged to check it after returning to the root; for a new booking it becomes the selected
     * slot before the confirm screen opens.
     */
    void gotoConfirm() {
        if(parent.isEditingAppointment) {
            parent.checkSlot = true;
            parent.popToRoot();
        }else {
            dataSingleton.getInstance().appointmentsSelectedSlot = dataSingleton.getInstance().appointmentsSelectedSlotEdited;
            parent.replaceFragmentAddBackstack(new ConfirmAppointmentFragment());
        }
    }
    /**
     * Inflates a new row on every call without reusing convertView; the context must be an
     * Activity for the inflater cast.
     */
    public class Adapter extends ArrayAdapter<JSONObject> {
        Context context; int LayoutResourceId; ArrayList<JSONObject> data=null;
        public Adapter(Context context, int layoutResourceId, ArrayList<JSONObject> data) {
            super(context, layoutResourceId, data);
            this.context = context;
            this.LayoutResourceId = layoutResourceId;
            this.data = data;
        }
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final JSONObject obj = data.get(position);
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            View row = inflater.inflate(R.layout.list_slot_item, parent, false);
            TextView field = (TextView)row.findViewById(R.id.field);
            TextView action = (TextView)row.findViewById(R.id.action);
            try {
                Long longStart = obj.getLong("start");
                Date slotDate = new Date(longStart*1000L);
                // Shows the hour without padding, then minutes, an AM/PM marker and the short zone
                // name, e.g. "9:30AM" followed by the zone, in the patient's time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("h:mma z", Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone(dataSingleton.getInstance().currentPatient.getTimezone()));
                field.setText(sdf.format(slotDate));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Selection is tracked by position and is reset when the list reloads.
            if(selectedIndex == position) {
                action.setVisibility(View.VISIBLE);
                // parent here is the ViewGroup parameter, which hides the fragment's field of the
                // same name, so colours come from that view's resources.
                row.findViewById(R.id.back).setBackgroundColor(parent.getResources().getColor(R.color.blue));
                field.setTextColor(parent.getResources().getColor(R.color.white));

                action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // obj is the slot for this row's position, captured when the row was
                        // built.
                        dataSingleton.getInstance().appointmentsSelectedSlotEdited = obj;
                        gotoConfirm();
                    }
                });
            }else {
                action.setVisibility(View.GONE);
                row.findViewById(R.id.back).setBackgroundColor(parent.getResources().getColor(R.color.lightgray3));
                field.setTextColor(parent.getResources().getColor(R.color.blue));
            }
            return row;
        }
    }
}
