/*
 * Shows bookable time slots for the doctor held in dataSingleton.selectedAppointmentHCP, for the
 * day chosen in a horizontal date picker. A chosen date reaches onDateSelected: a date before
 * today clears the slots and the chosen slot, while today or later calls getAvailability, which
 * queries the server for that date. The reply fills the morning, afternoon and evening list
 * fields, drops slots rejected by GlobalMethods.isFeatureDateTime, and rebuilds three grids. Those
 * list fields are shared by the network callback and the rebuild steps. The Next button only moves
 * on once GlobalMethods.SELECTED_APPOINTMENT_SLOT is non-empty.
 */
package com.zalvalor.freestate.fragments;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.adapter.AppointmentSlotsAdapter;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.horizontalpicker.DatePickerListener;
import com.zalvalor.freestate.horizontalpicker.HorizontalPicker;
import com.zalvalor.freestate.interfaces.ClickEventValueAppointmentSlot;
import com.zalvalor.freestate.models.HCP;
import com.zalvalor.freestate.models.appointment.AppSlotsDTO;
import com.zalvalor.freestate.models.appointment.SlotsData;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.zalvalor.freestate.utils.GlobalMethods;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.json.JSONException;
import org.json.JSONObject;

public class DoctorAppointmentSlotFragment extends Fragment implements DatePickerListener, ClickEventValueAppointmentSlot {
    private View view;
    private MainActivity parent;
    private ArrayList<HCP> data = new ArrayList();

    /**
     * Adapters for the three grids, replaced with new instances on every rebuild rather than
     * updated.
     */
    private AppointmentSlotsAdapter mAdapter;
    private AppointmentSlotsAdapter aAdapter;
    private AppointmentSlotsAdapter eAdapter;

    /**
     * Last date chosen in the picker; getAvailability formats it for the request, and the reply
     * compares against it to spot stale results.
     */
    private Date SelDate = new Date();

    /**
     * Slot lists per part of the day; onSuccess may swap in the lists parsed from the reply, so
     * later clear() calls empty those lists.
     */
    private List<SlotsData> mList = new ArrayList<>();
    private List<SlotsData> aList = new ArrayList<>();
    private List<SlotsData> eList = new ArrayList<>();

    private RecyclerView morningListView;
    private RecyclerView afterNoonListView;
    private RecyclerView eveningListView;
    private TextView tvHcpName;
    private TextView tvSpeciality;
    private TextView lblSlotNotAvailable;
    SwipeRefreshLayout swipeRefresh;
    private AppSlotsDTO appSlotsDTO;

    public static DoctorAppointmentSlotFragment newInstance() {
        return new DoctorAppointmentSlotFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_doctor_appointment_slot, container, false);
        // The hosting activity must be a MainActivity; the dialog, loading indicator and
        // navigation calls all go through it.
        parent = (MainActivity) getActivity();
        setUpHeader();
        // Binds the list views and labels that getAvailability and the slot setters use, so it
        // runs before the date picker is set up.
        setDataToUi();
        setUpCalender();
        return view;
    }

    private void setUpHeader() {
        // Virtual specialist, virtual and in-person appointments each get their own title; the
        // specialist flag only matters for virtual ones.
        if (GlobalMethods.SELECTED_APPOINTMENT_TYPE_IS_VIRTUAL) {
            if (GlobalMethods.IS_APPOINTMENT_SPECIALIST) {
                ((TextView) view.findViewById(R.id.head_text)).setText(getResources().getString(R.string.subspecialist_virtual_appointment));
            } else {
                ((TextView) view.findViewById(R.id.head_text)).setText(getResources().getString(R.string.virtual_appointment));
            }
        } else {
            ((TextView) view.findViewById(R.id.head_text)).setText(getResources().getString(R.string.in_person_appointment));
        }
        view.findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.getSupportFragmentManager().popBackStack();
            }
        });
    }

    private void setDataToUi() {
        morningListView = (RecyclerView) view.findViewById(R.id.listView);
        afterNoonListView = (RecyclerView) view.findViewById(R.id.listView1);
        eveningListView = (RecyclerView) view.findViewById(R.id.listView2);
        morningListView.setHasFixedSize(true);
        afterNoonListView.setHasFixedSize(true);
        eveningListView.setHasFixedSize(true);

        // The slot setters replace these with three-column managers on each rebuild.
        morningListView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        afterNoonListView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        eveningListView.setLayoutManager(new GridLayoutManager(getActivity(), 4));

        tvHcpName = (TextView) view.findViewById(R.id.tvHcpName);
        tvSpeciality = (TextView) view.findViewById(R.id.tvSpeciality);
        lblSlotNotAvailable = (TextView) view.findViewById(R.id.lblSlotNotAvailable);

        view.findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty or null selected slot shows a prompt instead of opening the confirm
                // screen.
                if (TextUtils.isEmpty(GlobalMethods.SELECTED_APPOINTMENT_SLOT)) {
                    parent.simpleDialog(getString(R.string.select_time_slot));
                } else {
                    parent.replaceFragmentAddBackstack(new DoctorAppointmentConfirmFragment());
                }
            }
        });

        setDoctorData();
        // The lists are still empty here, so the first rebuild hides all three sections and shows
        // the not-available message.
        setUpSlotsData();
    }


    private void setDoctorData() {
        tvHcpName.setText(dataSingleton.getInstance().selectedAppointmentHCP.name);

        List<String> rsArrayList = new ArrayList();
        // A null specialty list yields an empty line, and empty names are skipped; for example
        // "Cardiology", "" and "Surgery" display as "Cardiology, Surgery".
        if (dataSingleton.getInstance().selectedAppointmentHCP.getSpecialties() != null) {
            for (int i = 0; i < dataSingleton.getInstance().selectedAppointmentHCP.getSpecialties().size(); i++) {
                String name = dataSingleton.getInstance().selectedAppointmentHCP.getSpecialties().get(i).getName();
                if (!name.isEmpty()) {
                    rsArrayList.add(name);
                }
            }
        }
        String joinedString = TextUtils.join(", ", rsArrayList);
        tvSpeciality.setText(joinedString);
    }

    private void setUpCalender() {
        HorizontalPicker picker = (HorizontalPicker) view.findViewById(R.id.datePicker);
        picker.setListener(this)
                .setDateSelectedColor(getActivity().getResources().getColor(R.color.blue))
                .setDateSelectedTextColor(Color.WHITE)
                .showTodayButton(false)
                .init();
        // Today is the default selection; it is replaced below when a slot was already chosen.
        picker.setDate(new DateTime().withDate(LocalDate.now()));
        picker.setSelected(true);
        picker.setOffset(-1);

        if (!TextUtils.isEmpty(GlobalMethods.SELECTED_APPOINTMENT_SLOT)) {
            // SELECTED_APPOINTMENT_SLOT holds a start time in seconds since the epoch, so it is
            // scaled to milliseconds for DateTime. An empty slot, in edit mode too, keeps today.
            long timeStamp = Long.parseLong(GlobalMethods.SELECTED_APPOINTMENT_SLOT) * 1000L;
            picker.setDate(new DateTime().withMillis(timeStamp));
            picker.setSelected(true);
        }
    }

    @Override
    public void onDateSelected(DateTime dateSelected) {
        Log.e("HorizontalPicker", "Selected date is " + dateSelected.toString());
        SelDate = dateSelected.toDate();
        // Past dates never hit the server; they empty the grids and reset the chosen slot.
        if (!GlobalMethods.isBeforeToday(SelDate)) {
            getAvailability();
        } else {
            clearSetSlotsData();
        }
    }

    private void getAvailability() {
        // The not-available label shows a loading text until the rebuild sets its final state.
        lblSlotNotAvailable.setText(getString(R.string.fetching_data));
        parent.showIndicator();
        final RequestParams params = new RequestParams();
        String timeString = GlobalMethods.getTimeFormatFromDate(SelDate, GlobalMethods.DATE_FORMAT_YYYY_MM_DD);
        // The server type code is "1" for in-person and "3" for virtual appointments.
        String mSelectedAppointmentType = "1";
        if (GlobalMethods.SELECTED_APPOINTMENT_TYPE_IS_VIRTUAL) {
            mSelectedAppointmentType = "3";
        }
        // All filters travel in the URL query string, so params stays empty; the date uses
        // GlobalMethods.DATE_FORMAT_YYYY_MM_DD.
        ARHTTPClient.get("hcp/appointment-availability?hcp=" + dataSingleton.getInstance().selectedAppointmentHCP.id + "&appointment_type=" + mSelectedAppointmentType + "&date=" + timeString, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A reply for a date that is no longer selected is dropped.
                if (!timeString.equals(GlobalMethods.getTimeFormatFromDate(SelDate, GlobalMethods.DATE_FORMAT_YYYY_MM_DD))) {
                    parent.hideIndicator();
                    return;
                }
                Log.e("===slots===", "==========slots============" + response.toString());
                // Defaults to empty, so a reply without a readable "result" is handled like a
                // failure and leaves the lists empty.
                String result = "";

                try {
                    result = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Clearing before parsing means a reply without slots, or one that fails to parse,
                // shows nothing rather than the previous date's slots.
                mList.clear();
                aList.clear();
                eList.clear();

                if (result.equalsIgnoreCase("success")) {
                    try {
                        Gson gson = new Gson();
                        // The whole response is parsed again with Gson; if an exception occurs
                        // partway, any period already assigned keeps its slots.
                        appSlotsDTO = gson.fromJson(String.valueOf(response), AppSlotsDTO.class);

                        // Only a non-null, non-empty period replaces its field; otherwise the
                        // cleared list stays.
                        if (appSlotsDTO != null && appSlotsDTO.getData().getSlots().getMorning() != null
                                && appSlotsDTO.getData().getSlots().getMorning().size() > 0) {
                            mList = appSlotsDTO.getData().getSlots().getMorning();
                        }
                        if (appSlotsDTO != null && appSlotsDTO.getData().getSlots().getAfternoon() != null &&
                                appSlotsDTO.getData().getSlots().getAfternoon().size() > 0) {
                            aList = appSlotsDTO.getData().getSlots().getAfternoon();
                        }
                        if (appSlotsDTO != null && appSlotsDTO.getData().getSlots().getEvening() != null &&
                                appSlotsDTO.getData().getSlots().getEvening().size() > 0) {
                            eList = appSlotsDTO.getData().getSlots().getEvening();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                parent.hideIndicator();

                // Filtering runs before the rebuild so the grids only ever show slots that pass
                // isFeatureDateTime.
                checkTimeSlotWithCurrentDateTime();

                setUpSlotsData();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Any failure empties all three lists and rebuilds, which shows the not-available
                // message.
                parent.hideIndicator();
                mList.clear();
                aList.clear();
                eList.clear();
                setUpSlotsData();
                Log.e("===slots===", "==========slots============" + throwable.getMessage());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // String-bodied failures are routed to the JSON overload so both paths share the
                // same cleanup.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

        });
    }

    private void checkTimeSlotWithCurrentDateTime() {
        mList = filterSlotListWithCurrentDateTime(mList);
        aList = filterSlotListWithCurrentDateTime(aList);
        eList = filterSlotListWithCurrentDateTime(eList);
    }

    private List<SlotsData> filterSlotListWithCurrentDateTime(List<SlotsData> slotsList) {
        // Builds a new list of the slots whose start passes GlobalMethods.isFeatureDateTime; an
        // empty input gives an empty list.
        return slotsList.stream().filter(data -> GlobalMethods.isFeatureDateTime(data.getStart()))
                .collect(Collectors.toList());
    }

    private void setUpSlotsData() {
        // Views are cleared first, and setUpSlots then rebuilds adapters from the current list
        // fields.
        morningListView.removeAllViews();
        afterNoonListView.removeAllViews();
        eveningListView.removeAllViews();

        setUpSlots();
    }

    private void clearSetSlotsData() {
        mList.clear();
        aList.clear();
        eList.clear();
        setUpSlotsData();
        // Reset after the rebuild so Next will demand a new choice after a past date is picked.
        GlobalMethods.SELECTED_APPOINTMENT_SLOT = "";
    }

    // The empty background step only defers the slot list setup to onPostExecute on the UI thread
    private void setUpSlots() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Evening runs last because setEveningSlots also decides the not-available message
                // from all three lists.
                setMorningSlots();
                setAfternoonSlots();
                setEveningSlots();
            }
        }.execute();
    }

    private void setMorningSlots() {
        // A period with no slots hides its whole section, heading included.
        if (mList.size() < 1) {
            view.findViewById(R.id.lytMorningSlot).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.lytMorningSlot).setVisibility(View.VISIBLE);
        }
        Log.e("===slots===", "==========mList============" + mList.size());
        morningListView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        morningListView.setHasFixedSize(true);
        // The fragment is passed as the click listener, so a tap on any slot reaches
        // onClickPosValue.
        mAdapter = new AppointmentSlotsAdapter(parent, mList, this);
        morningListView.setAdapter(mAdapter);
    }

    private void setAfternoonSlots() {
        if (aList.size() < 1) {
            view.findViewById(R.id.lytAfternoonSlot).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.lytAfternoonSlot).setVisibility(View.VISIBLE);
        }
        Log.e("===slots===", "==========aList============" + aList.size());
        afterNoonListView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        afterNoonListView.setHasFixedSize(true);
        aAdapter = new AppointmentSlotsAdapter(parent, aList, this);
        afterNoonListView.setAdapter(aAdapter);
    }

    private void setEveningSlots() {
        if (eList.size() < 1) {
            view.findViewById(R.id.lytEveningSlot).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.lytEveningSlot).setVisibility(View.VISIBLE);
        }
        Log.e("===slots===", "==========eList============" + eList.size());
        eveningListView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        eveningListView.setHasFixedSize(true);
        eAdapter = new AppointmentSlotsAdapter(parent, eList, this);
        eveningListView.setAdapter(eAdapter);
        // Scrolls to eList.size(), one past the last index; with an empty list that is position 0.
        eveningListView.smoothScrollToPosition(eList.size());

        // The message appears only when every period is empty, for example zero morning, zero
        // afternoon and zero evening slots after filtering.
        if (mList.size() == 0 && aList.size() == 0 && eList.size() == 0) {
            view.findViewById(R.id.lytSlotNotAvailable).setVisibility(View.VISIBLE);
            lblSlotNotAvailable.setText(parent.getString(R.string.time_slot_not_available));
        } else {
            view.findViewById(R.id.lytSlotNotAvailable).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClickPosValue(int pos, Object values) {
        // Every slot tap rebuilds all three grids with new adapters, not just the one that was
        // tapped.
        setUpSlots();
    }
}
