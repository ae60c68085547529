/*
 * Shows the current patient's billing summary as a list of invoice rows. When the view is created
 * it asks BillingInfoViewModel for billing info by patient id and observes the reply with the view
 * lifecycle. The JSON reply's data.billing_summary array becomes invoicesList, and setData binds
 * that list through the inner Adapter and toggles the no-information panel. Each row shows a
 * description, an amount divided by 100 with two decimals, and the created time formatted in the
 * patient's time zone. The host's progress indicator is shown before the request and hidden once
 * any response arrives.
 */
package com.zalvalor.freestate.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.zalvalor.freestate.utils.GlobalMethods;
import com.zalvalor.freestate.viewmodel.BillingInfoViewModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingInfoFragment extends Fragment {
    /**
     * Root view inflated in onCreateView; setData finds the list and the no-information panel
     * through it, so it must be set before any response is handled.
     */
    View _view;
    MainActivity parent;
    /**
     * Starts empty so a null response still binds an empty adapter; a successful response replaces
     * it rather than appending to it.
     */
    List<JSONObject> invoicesList = new ArrayList<>();
    Adapter adapter;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        _view = inflater.inflate(R.layout.fragment_billing_info, container, false);
        // The activity comes from the parent fragment, so this fragment must be nested inside
        // another fragment hosted by MainActivity, or getParentFragment() is null or the cast
        // throws.
        parent = (MainActivity)getParentFragment().getActivity();
        // Runs after _view and parent are assigned, because the observer uses both.
        getBilling();
        return _view;
    }


    private void setData(){
        // A new adapter is built on each call over the current list; the layout id given here only
        // reaches ArrayAdapter, since getView inflates list_item_billinginfo itself.
        adapter = new Adapter(parent,R.layout.list_appointments_item,invoicesList);
        ((ListView)_view.findViewById(R.id.listview)).setAdapter(adapter);
        // The no-information panel is hidden only when there is at least one invoice.
        if(invoicesList!=null && !invoicesList.isEmpty()){
            _view.findViewById(R.id.lytNoInfoMessages).setVisibility(View.GONE);
        }else{
            _view.findViewById(R.id.lytNoInfoMessages).setVisibility(View.VISIBLE);

        }

    }



    private void getBilling(){
        parent.showIndicator();
        BillingInfoViewModel viewModel = new ViewModelProvider(this).get(BillingInfoViewModel.class);
        viewModel.getBillingInfo(dataSingleton.getInstance().currentPatient.getId()).observe(getViewLifecycleOwner(), response -> {
            // Any non-null response hides the indicator; if its result is not "success" nothing
            // else changes, so the list and panel keep their previous state.
            if (response != null) {
                parent.hideIndicator();
                GlobalMethods.GlobalLogs("========getResponse==========", "=========getResponse=======" + response);
                try {
                    JSONObject resp = new JSONObject(response);
                    // An empty default means a missing "result" key counts as not successful
                    // instead of leaving status null for equalsIgnoreCase.
                    String status = "";
                    try {
                        status = resp.getString("result");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (status.equalsIgnoreCase("success")) {
                        JSONObject dataObject = new JSONObject();
                        try {
                            dataObject = resp.getJSONObject("data");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        JSONArray invoicesArray = null;
                        List<JSONObject> list = new ArrayList<>();
                        try {
                            // If "data" was missing, dataObject is empty and this throws a
                            // JSONException, leaving the list empty.
                            invoicesArray = dataObject.getJSONArray("billing_summary");
                            // Each element must be an object; if element 2 is not, the loop stops
                            // there and the list keeps only elements 0 and 1.
                            for(int i=0;i<invoicesArray.length();i++){
                                list.add(invoicesArray.getJSONObject(i));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        invoicesList = list;
                        setData();
                    }

                } catch (JSONException e) {
                }

            }else{
                // On a null response the indicator is hidden, as on any other response.
                parent.hideIndicator();
                // Binds whatever invoicesList holds, which is empty unless an earlier response
                // filled it, so the no-information panel is shown.
                setData();
            }

        });

    }


    public class Adapter extends ArrayAdapter<JSONObject> {

        Context context;
        int LayoutResourceId;
        List<JSONObject> data  = null;

        public Adapter(Context context, int LayoutResourceId, List<JSONObject> data) {
            super(context, LayoutResourceId, data);
            this.context = context;
            this.LayoutResourceId = LayoutResourceId;
            this.data=data;

        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {



            final JSONObject session = data.get(position);

            // The context is cast to Activity, so the adapter must be built with an activity, as
            // setData does with parent.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            View row = inflater.inflate(R.layout.list_item_billinginfo, parent, false);


            TextView nametxt= (TextView)row.findViewById(R.id.tvPlan);
            TextView invoiceDate= (TextView)row.findViewById(R.id.tvDate);
            TextView invoiceAmount= (TextView)row.findViewById(R.id.tvAmount);

            String description ="";
            // Missing keys leave these defaults: no amount shows "$0.00" and no description shows
            // empty text.
            Double amount =0.0;
            Long created=null;
            try {
                amount = session.getDouble("amount");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The amount is divided by 100 and printed to two decimals, so 1999 shows as "$19.99"
            // and 5 as "$0.05".
            invoiceAmount.setText("$"+String.format("%.2f", amount/100));
            try {
                created = session.getLong("created");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                TimeZone.getDefault();
                TimeZone tz1 = TimeZone.getTimeZone(dataSingleton.getInstance().currentPatient.getTimezone());

                // created is read as seconds and scaled to milliseconds for Date; if the key was
                // missing, created is null, unboxing throws here, and the catch leaves the date
                // text as inflated.
                Date date = new Date(created * 1000L);
                SimpleDateFormat df2 = new SimpleDateFormat(GlobalMethods.DATE_FORMAT_MM_DD_YYYY, Locale.US);

                // The date is formatted in the patient's time zone rather than the device's; an
                // unrecognised zone id makes TimeZone.getTimeZone fall back to GMT.
                df2.setTimeZone(tz1);
                invoiceDate.setText(df2.format(date));

            } catch (Exception e) {
            }

            try {
                description = session.getString("description");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            nametxt.setText(description);



            return row;
        }


    }
}
