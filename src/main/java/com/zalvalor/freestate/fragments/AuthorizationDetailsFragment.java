/*
 * Shows a read-only summary of the current patient's medical authorization: patient details, plus
 * one disabled row per facility. The data comes from the patient/medicalauthorization endpoint.
 * onCreateView inflates the layout, wires the header and widgets, then starts the request. The
 * success callback fills authList and facList, which setViewData and addFacilityView turn into
 * text. Next moves on to the medical terms screen.
 */
package com.zalvalor.freestate.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.zalvalor.freestate.utils.GlobalMethods;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuthorizationDetailsFragment extends Fragment{

    View view;
    MainActivity parent;
    private AppCompatTextView tvPatientName;
    private AppCompatTextView tvBirthDate;
    private AppCompatTextView tvPhoneHome;
    private AppCompatTextView tvPhoneWork;
    private AppCompatTextView tvAddress;
    private AppCompatTextView tvCity;
    private AppCompatTextView tvState;
    private AppCompatTextView tvZip;
    private LinearLayoutCompat lytFacility;
    /**
     * Filled from medical_auth_data; only the first entry is displayed.
     */
    List<JSONObject> authList = new ArrayList<>();
    /**
     * Filled from facility_data; one display row is built per entry.
     */
    List<JSONObject> facList = new ArrayList<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view =  inflater.inflate(R.layout.fragment_authorization_details, container, false);
        setViews();
        getAuthorizationData();
        return view;
    }

    private void setViews() {
        parent = (MainActivity) getActivity();
        setUpHeaders();
        SetUpUI();
    }

    private void setUpHeaders() {
        view.findViewById(R.id.head_menu).setVisibility(View.GONE);
        view.findViewById(R.id.account).setVisibility(View.GONE);
        view.findViewById(R.id.nav_text).setVisibility(View.GONE);
        view.findViewById(R.id.head_back).setVisibility(View.VISIBLE);
        // Back pops this fragment's back-stack entry.
        view.findViewById(R.id.head_back).setOnClickListener(view -> parent.getSupportFragmentManager().popBackStack());
    }

    private void SetUpUI() {
        tvPatientName = (AppCompatTextView) view.findViewById(R.id.tvPatientName);
        tvPatientName = (AppCompatTextView) view.findViewById(R.id.tvPatientName);
        tvBirthDate = (AppCompatTextView) view.findViewById(R.id.tvBirthDate);
        tvPhoneHome = (AppCompatTextView) view.findViewById(R.id.tvPhoneHome);
        tvPhoneWork = (AppCompatTextView) view.findViewById(R.id.tvPhoneWork);
        tvAddress = (AppCompatTextView) view.findViewById(R.id.tvAddress);
        tvCity = (AppCompatTextView) view.findViewById(R.id.tvCity);
        tvState = (AppCompatTextView) view.findViewById(R.id.tvState);
        tvZip = (AppCompatTextView) view.findViewById(R.id.tvZip);
        // Container that addFacilityView appends facility rows to.
        lytFacility = view.findViewById(R.id.lytFacility);
        view.findViewById(R.id.btnNext).setOnClickListener(view->{
            parent.replaceFragmentAddBackstack(new MedicalTermsConditionFragment());
        });
    }

    private void getAuthorizationData(){
        // Both callbacks hide the indicator. In onSuccess the call sits after the catch, so it
        // runs even when parsing or display throws.
        parent.showIndicator();
        RequestParams params = new RequestParams();
        // currentPatient must be set before this screen opens; its id selects whose authorization
        // is fetched.
        params.put("patient",dataSingleton.getInstance().currentPatient.getId());
        ARHTTPClient.get("patient/medicalauthorization",params,new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try{
                    // Both lists are cleared before refilling, so a repeated callback does not
                    // duplicate rows in the lists.
                    authList.clear();
                    facList.clear();
                    // A result other than success leaves the views as inflated. A missing
                    // "result", "data" or array key throws JSONException, which the catch below
                    // absorbs.
                    if(response.getString("result").equalsIgnoreCase("success")){
                        JSONArray authObj = response.getJSONObject("data").getJSONArray("medical_auth_data");
                        JSONArray facObj = response.getJSONObject("data").getJSONArray("facility_data");
                        if(authObj.length()>0) {
                            for (int i = 0; i < authObj.length(); i++) {
                                authList.add(authObj.getJSONObject(i));
                            }
                        }
                        if(facObj.length()>0) {
                            for (int i = 0; i < facObj.length(); i++) {
                                facList.add(facObj.getJSONObject(i));
                            }
                        }
                        // If medical_auth_data is empty, get(0) in setViewData throws; the catch
                        // absorbs it and no patient fields or facility rows are shown.
                        setViewData();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                parent.hideIndicator();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                parent.hideIndicator();
            }
        });
    }

    private void setViewData(){
        // Every field comes from the first authorization entry; optString yields an empty string
        // for a missing key instead of throwing.
        tvPatientName.setText(authList.get(0).optString("patient_name"));
        // The date of birth is converted between the two GlobalMethods date-format constants
        // before display.
        tvBirthDate.setText(GlobalMethods.getTimeFormatFromDateFormat(authList.get(0).optString("dob"),GlobalMethods.DATE_FORMAT_YYYY_MM_DD,GlobalMethods.DATE_FORMAT_MM_DD_YYYY));
        tvPhoneHome.setText(authList.get(0).optString("pat_phone_home"));
        tvPhoneWork.setText(authList.get(0).optString("pat_phone_office"));
        tvAddress.setText(authList.get(0).optString("address"));
        tvCity.setText(authList.get(0).optString("city"));
        tvState.setText(authList.get(0).optString("state"));
        tvZip.setText(authList.get(0).optString("zip"));

        // Facility rows are built only when at least one facility came back.
        if(facList!=null && facList.size()>0){
            addFacilityView();
        }
    }

    private void addFacilityView(){
        // Codes and names are parallel arrays: a code's position in state_codes selects the
        // display name at the same position in state_names.
        String[] state_abbreviations = getResources().getStringArray(R.array.state_codes);
        for (int i = 0; i < facList.size(); i++) {
            try {
                // Each row is inflated without a parent and is attached to lytFacility only after
                // every field is set.
                View facRow = LayoutInflater.from(getContext()).inflate(R.layout.layout_terms_facility_row, null, false);
                EditText tvFacilityName = facRow.findViewById(R.id.tvFacilityName);
                EditText tvFacilityPhone = facRow.findViewById(R.id.tvFacilityPhone);
                EditText tvFacilityAddress = facRow.findViewById(R.id.tvFacilityAddress);
                EditText tvFacilityFax = facRow.findViewById(R.id.tvFacilityFax);
                EditText tvFacilityCity = facRow.findViewById(R.id.tvFacilityCity);
                EditText tvFacilityState = facRow.findViewById(R.id.tvFacilityState);
                EditText tvFacilityZip = facRow.findViewById(R.id.tvFacilityZip);
                EditText tvPrintName = facRow.findViewById(R.id.tvPrintNameAuthorize);
                EditText tvRelationship = facRow.findViewById(R.id.tvRelationship);
                ImageView imgAddRemove = facRow.findViewById(R.id.imgAddRemove);
                // The tag is the row's 1-based position: with two rows already in lytFacility,
                // this row gets 3.
                facRow.setTag(lytFacility.getChildCount()+1);
                // The add/remove icon is hidden and every field is disabled, making each row
                // read-only.
                imgAddRemove.setVisibility(View.GONE);
                tvFacilityName.setEnabled(false);
                tvFacilityPhone.setEnabled(false);
                tvFacilityAddress.setEnabled(false);
                tvFacilityFax.setEnabled(false);
                tvFacilityCity.setEnabled(false);
                tvFacilityState.setEnabled(false);
                tvFacilityZip.setEnabled(false);
                tvPrintName.setEnabled(false);
                tvRelationship.setEnabled(false);

                // getString throws on a missing key; the outer catch then skips this row entirely,
                // while later rows are still tried.
                tvFacilityName.setText(facList.get(i).getString("facility_name"));
                tvFacilityPhone.setText(facList.get(i).getString("facility_phone"));
                tvFacilityAddress.setText(facList.get(i).getString("facility_address"));
                tvFacilityFax.setText(facList.get(i).getString("facility_fax"));
                tvFacilityCity.setText(facList.get(i).getString("facility_city"));
                try {
                    // A code not found in state_codes gives index -1 and an exception. The inner
                    // catch absorbs it, so the state field keeps its layout default and the rest
                    // of the row is still filled.
                    tvFacilityState.setText(getResources().getStringArray(R.array.state_names)[Arrays.asList(state_abbreviations).indexOf(facList.get(i).getString("facility_state"))]);
                }catch (Exception e)
                {
                    e.printStackTrace();
                }

                tvFacilityZip.setText(facList.get(i).getString("facility_zip"));
                tvPrintName.setText(facList.get(i).getString("info_type_disclosure"));
                tvRelationship.setText(facList.get(i).getString("purpose_of_disclosure"));

                // A row is added only if every required field above was read without error.
                lytFacility.addView(facRow);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
