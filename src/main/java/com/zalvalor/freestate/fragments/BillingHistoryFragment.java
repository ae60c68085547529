/*
 * Shows the current patient's billing summary from the subscription/paymentdetails endpoint. It
 * displays a total charge, the subscription charge for the family, and one line of call charges
 * per family member. onCreateView inflates the layout, and setViews configures the header and
 * starts the request. The success callback computes the amounts and inflates one row per member
 * into lytFamilyMember.
 */
package com.zalvalor.freestate.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingHistoryFragment extends Fragment {


    View _view;
    MainActivity parent;
    /**
     * Container that receives one inflated row per family member.
     */
    LinearLayout lytFamilyMember;

    public static BillingHistoryFragment newInstance() {
        return new BillingHistoryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.fragment_billing_history, container, false);
        parent = (MainActivity) getActivity();
        setViews();
        return _view;
    }

    private void setUpHeaders() {
        _view.findViewById(R.id.head_menu).setVisibility(View.GONE);
        _view.findViewById(R.id.account).setVisibility(View.GONE);
        _view.findViewById(R.id.nav_text).setVisibility(View.VISIBLE);
        _view.findViewById(R.id.head_back).setVisibility(View.VISIBLE);

        // Centres the nav title by adding CENTER_IN_PARENT and removing ALIGN_PARENT_RIGHT;
        // passing 0 as the anchor clears that rule.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) _view.findViewById(R.id.nav_text).getLayoutParams();
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        _view.findViewById(R.id.nav_text).setLayoutParams(params);
        ((TextView) _view.findViewById(R.id.nav_text)).setText(R.string.billing_summary);
        _view.findViewById(R.id.head_back).setOnClickListener(view -> parent.getSupportFragmentManager().popBackStack());
    }

    private void setViews() {
        lytFamilyMember = _view.findViewById(R.id.lytFamilyMember);
        setUpHeaders();

        getCallCharges();
    }

    private void getCallCharges() {
        RequestParams params = new RequestParams();
        // currentPatient must be set before this screen opens; its id selects whose billing is
        // fetched.
        params.put("patient", dataSingleton.getInstance().currentPatient.getId());
        parent.showIndicator();
        ARHTTPClient.get("subscription/paymentdetails?", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("====Charges====", "===========CALL CHARGES==========" + response.toString());
                // The indicator is hidden before parsing, so it goes away even if the parsing
                // below throws.
                parent.hideIndicator();
                // Defaults to empty, so a missing "result" key is treated as not success and
                // nothing is displayed.
                String result = "";
                try {
                    result = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (result.equalsIgnoreCase("success")) {
                    try {
                        Gson gson = new Gson();
                        JSONObject data = response.getJSONObject("data");
                            ((TextView) _view.findViewById(R.id.tvTotalChargeAmt)).setText(!data.getString("total_amount").equalsIgnoreCase("0") ? "$" + data.getString("total_amount") : "0");
                            // The family subscription charge is the total minus the call total.
                            // For example, total_amount 100 and total_call_amount 30 give 70,
                            // shown as "$70".
                            int call_charges = data.getInt("total_amount") - data.getInt("total_call_amount");
                            // A non-empty, non-zero adjusted_amount replaces the total with the
                            // subscription charge plus the adjustment. For example, 70 plus 5
                            // displays "$75". A missing key makes getString throw, which ends this
                            // block at the outer catch.
                            if (!TextUtils.isEmpty(data.getString("adjusted_amount")) && !data.getString("adjusted_amount").equalsIgnoreCase("0")) {
                                int adjusted_amount = call_charges + data.getInt("adjusted_amount");
                                ((TextView) _view.findViewById(R.id.tvTotalChargeAmt)).setText("$" + adjusted_amount);
                            }
                            ((TextView) _view.findViewById(R.id.tvTotalFamilyMember)).setText("$" + (call_charges));
                            // Per-member rows are built only when call_history is present.
                            if (data.has("call_history")) {
                                JSONArray call_data = data.getJSONArray("call_history");
                                ((TextView) _view.findViewById(R.id.tvTotalFamilyMemberLbl)).setText("Subscription charges for "+data.getString("total_family_members")+" people");
                                for (int i = 0; i < call_data.length(); i++) {
                                    String patientName = call_data.getJSONObject(i).getString("patient_name");
                                    int individual_charges = 0;
                                    // Sums call_charge over the member's call log. For example,
                                    // calls of 10 and 15 give "$25". A malformed entry stops the
                                    // sum at its value so far, and the row is still added.
                                    if (call_data.getJSONObject(i).has("call_log")) {
                                        try {
                                            JSONArray call_log = call_data.getJSONObject(i).getJSONArray("call_log");
                                            for (int x = 0; x < call_log.length(); x++) {
                                                int call_charge = call_log.getJSONObject(x).getJSONObject("call_duration").getInt("call_charge");
                                                individual_charges += call_charge;
                                            }
                                        }catch (JSONException e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                    // A fresh row is inflated without a parent for each member and
                                    // appended to lytFamilyMember.
                                    LayoutInflater inflater = (LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    View view = inflater.inflate(R.layout.list_billing_history_user_charges, null);
                                    TextView name = view.findViewById(R.id.tvName);
                                    TextView value = view.findViewById(R.id.tvValue);
                                    name.setText(patientName + " Call Charges");
                                    value.setText("$" + individual_charges);

                                    if (!TextUtils.isEmpty(data.getString("adjusted_amount")) && !data.getString("adjusted_amount").equalsIgnoreCase("0")) {
                                        // When an adjustment applies, the summed charge is shown
                                        // struck through in grey, followed by the adjusted amount.
                                        value.setText(Html.fromHtml("<strike><font color=\\'#757575\\'>$" + individual_charges + "</font></strike>" +" $"+data.getString("adjusted_amount"), Html.FROM_HTML_MODE_COMPACT));

                                    }
                                    lytFamilyMember.addView(view);
                                }
                            }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Any failed request ends with the indicator hidden and a generic retry message.
                parent.hideIndicator();
                parent.simpleDialog("Please try again later");
            }
        });
    }

}
