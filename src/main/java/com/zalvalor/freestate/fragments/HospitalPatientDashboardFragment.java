/*
 * Dashboard for a hospital patient, built on MenuFragment, which supplies view, parent,
 * navTitleName and helpers such as baseInit, loadImage and showFragment2. setUp fills the header,
 * wires the views, and then asks the server for the current patient's doctors. The response is
 * parsed with Gson into patientDetailsData, which the doctor-notes button passes on, and into
 * mList, which a new adapter shows. The switch button turns the in-memory patient back into a
 * regular patient and shows the standard app fragment.
 */
package com.zalvalor.freestate.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.adapter.HospitalPatientDoctorListAdapter;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.models.hospitalpatient.GetHospitalPatientHCPResponse;
import com.zalvalor.freestate.models.hospitalpatient.HospitalPatientDetailsData;
import com.zalvalor.freestate.models.hospitalpatient.HospitalPatientDoctor;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class HospitalPatientDashboardFragment extends MenuFragment {

  private List<HospitalPatientDoctor> mList;
  private RecyclerView listView;
  private HospitalPatientDoctorListAdapter adapter;
  private HospitalPatientDetailsData patientDetailsData;

  SwipeRefreshLayout swipeRefresh;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    view = inflater.inflate(R.layout.fragment_hospital_patient_dashboard,
            container, false);

    baseInit("", CURRENT_SECTION.HOSPITAL_PATIENT);

    setUp();

    return view;
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  /**
   * setUpUiViews must run before getDoctorList, because the response handler writes into listView
   * through setDataToList.
   */
  private void setUp() {
    setUpHeaderMenu();
    setUpUiViews();
    getDoctorList();
  }

  private void setUpHeaderMenu() {
    final ImageView logo = (ImageView) view.findViewById(R.id.account);
    loadImage(logo);
    setHeaderTitle();
  }
  private void setHeaderTitle()
  {
    // Builds the welcome text followed by a space and the current patient's name.
    navTitleName.setText(""+getResources().getString(R.string.dashboard_welcome)+ " " + dataSingleton.getInstance().currentPatient.getName());
  }

  private void setUpUiViews() {

    mList = new ArrayList<>();

    swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
    listView = (RecyclerView) view.findViewById(R.id.listView);
    listView.setHasFixedSize(true);

    swipeRefresh.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);

    // The swipe spinner is hidden at once, and the indicator that getDoctorList shows covers the
    // wait instead.
    swipeRefresh.setOnRefreshListener(() -> {
      swipeRefresh.setRefreshing(false);
      getDoctorList();
    });

    view.findViewById(R.id.lytDoctorNotes).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // patientDetailsData is null until the first successful response arrives, so tapping
        // earlier passes null to the document screen.
        parent.replaceFragmentAddBackstack(new HospitalPatientDocumentFragment(patientDetailsData));
      }
    });

    view.findViewById(R.id.lytSwitch).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Only the local patient object changes here, and no request is sent to the server.
        dataSingleton.getInstance().currentPatient.setHospital_patient("0");
        showFragment2(new AppFragment());
      }
    });
  }


  //////////////----------------------------------  SET DATA TO LIST  ------------------------ //////////////////////////////////

  private void setDataToList() {
    // Each call installs a new layout manager and a new adapter built around the current mList,
    // instead of updating the old adapter.
    listView.removeAllViews();
    listView.setLayoutManager(new LinearLayoutManager(getActivity()));
    adapter = new HospitalPatientDoctorListAdapter(parent , mList,null );

    listView.setAdapter(adapter);
  }

  //////////////----------------------------------  SERVER CALLS  ------------------------ //////////////////////////////////

  private void getDoctorList() {
    parent.showIndicator();

    RequestParams params = new RequestParams();
    // A fresh list is started before the request; the adapter keeps showing the old one until a response arrives.
    mList = new ArrayList<>();

    // The patient id goes in the query string, and params is left empty.
    ARHTTPClient.get("hcp/hospital/hospital-patient?patient=" + dataSingleton.getInstance().currentPatient.getId(), params,
            new JsonHttpResponseHandler() {

              @Override
              public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("getDoctorList", "=========getDoctorList Response:============ " + response);

                try {


                  GetHospitalPatientHCPResponse getHospitalPatientHCPResponse = new Gson().fromJson(String.valueOf(response), GetHospitalPatientHCPResponse.class);

                  patientDetailsData = getHospitalPatientHCPResponse.getData().getHospitalPatientDetails();

                  // A null or empty hcps list leaves mList as the empty list made before the
                  // request, so the screen shows no doctors.
                  if (getHospitalPatientHCPResponse.getData().getHcps() != null && getHospitalPatientHCPResponse.getData().getHcps().size() > 0) {
                    mList = getHospitalPatientHCPResponse.getData().getHcps();
                  }

                  setDataToList();

                } catch (Exception e) {
                  e.printStackTrace();
                }

                parent.hideIndicator();
              }

              @Override
              public void onFailure(int statusCode, Header[] headers,
                                    Throwable throwable, JSONObject errorResponse) {
                parent.hideIndicator();
                // A failure is only logged, and the list and patientDetailsData keep their earlier
                // values.
                Log.e("getDoctorList", "=======getDoctorList errorResponse:=========" + throwable.getMessage());
              }
            });
  }

}
