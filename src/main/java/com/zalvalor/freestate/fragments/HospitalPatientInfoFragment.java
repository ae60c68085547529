/*
 * Fetches the current patient's hospital stay details and puts them into six text views.
 * onCreateView inflates the layout, finds the views in setUpUI and then calls
 * getHospitalPatientInfo. Its success handler parses the response with Gson and passes the details
 * to setDataToUI. When the request fails or the details are missing, nothing is written, so the
 * views keep their layout text.
 */
package com.zalvalor.freestate.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.models.hospitalpatient.GetHospitalPatientHCPResponse;
import com.zalvalor.freestate.models.hospitalpatient.HospitalPatientDetailsData;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.zalvalor.freestate.utils.GlobalMethods;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class HospitalPatientInfoFragment extends Fragment {

    private TextView tvName,tvEmail,tvAge,tvGender,tvHospitalName,tvRoomDetails;
    MainActivity parent;

    View view;
    private HospitalPatientDetailsData patientDetailsData;

    public HospitalPatientInfoFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_hospital_patient_info, container, false);
        // The fragment must be hosted by a MainActivity, or this cast throws.
        parent = (MainActivity) getActivity();
        // Must come before the request, because setDataToUI writes to the views found here.
        setUpUI();
        getHospitalPatientInfo();
        return view;
    }

    private void setUpUI() {
        tvName = view.findViewById(R.id.tvName);
        tvEmail = view.findViewById(R.id.tvEmail);
        tvAge = view.findViewById(R.id.tvAge);
        tvGender = view.findViewById(R.id.tvGender);
        tvHospitalName = view.findViewById(R.id.tvHospitalName);
        tvRoomDetails = view.findViewById(R.id.tvRoomDetails);
    }

    /**
     * Expects non-null details. Name, email and hospital are shown as they are; gender, age and
     * room get fixed text around them.
     */
    private void setDataToUI(HospitalPatientDetailsData hospitalDetails) {
        tvName.setText(hospitalDetails.getName());
        tvEmail.setText(hospitalDetails.getEmail());
        tvHospitalName.setText(hospitalDetails.getHospitalName());
        tvGender.setText("Gender: "+hospitalDetails.getGender());
        tvAge.setText("Age: "+hospitalDetails.getAge());
        // For room "12", floor "3" and bed "4" this reads "Room #12, 3Floor, Bed #4".
        tvRoomDetails.setText("Room #"+hospitalDetails.getRoom()+", "+hospitalDetails.getFloor()+"Floor, Bed #"+hospitalDetails.getBed());
    }

    private void getHospitalPatientInfo() {
        RequestParams params = new RequestParams();
        GlobalMethods.GlobalLogs("PatientInfo", "=========getHospitalPatientInfo params:============ " + params);
        // currentPatient in dataSingleton must be set before this view is created; the empty
        // params add nothing to the query string.
        ARHTTPClient.get("hcp/hospital/hospital-patient?patient="+ dataSingleton.getInstance().currentPatient.getId(), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {

                    Gson gson = new Gson();
                    GetHospitalPatientHCPResponse getHospitalPatientHCPResponse = gson.fromJson(String.valueOf(response), GetHospitalPatientHCPResponse.class);
                    // A response without a data object throws here; the catch prints the error and
                    // the views stay unchanged.
                    patientDetailsData = getHospitalPatientHCPResponse.getData().getHospitalPatientDetails();

                    if(patientDetailsData !=null)
                    {
                        setDataToUI(patientDetailsData);
                    }

                }catch (Exception ex)
                {

                    ex.printStackTrace();
                }
            }

            // Failures are ignored, so the views keep what the layout gave them.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        });
    }

}
