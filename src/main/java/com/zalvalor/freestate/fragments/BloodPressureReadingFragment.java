/*
 * Lets the user choose how to add a blood-pressure reading. The Bluetooth button opens
 * BluetoothReadingActivity straight away. The manual button shows the host's indicator, fetches
 * the patient's blood-pressure thresholds, and opens VitalEntryViewActivity with them as a JSON
 * string in the "manualReadingLimit" extra. If the request fails, the entry screen still opens,
 * but without that extra. The header is switched to a back button and an add-reading title.
 */
package com.zalvalor.freestate.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.BluetoothReadingActivity;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.activities.VitalEntryViewActivity;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link BloodPressureReadingFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class BloodPressureReadingFragment extends Fragment implements View.OnClickListener {
    /**
     * Host activity, set in initViews; the click handlers and network callbacks all call into it.
     */
    MainActivity parent;
    View view;
    ImageView btnBluetoothReading;
    ImageView btnManualReading;
    /**
     * Starts empty and is replaced by the server's threshold object on a successful fetch; its
     * string form is what goes into the extra.
     */
    JSONObject bloodPressureThreshold = new JSONObject();

    public BloodPressureReadingFragment() {
        // Required empty public constructor
    }

    public static BloodPressureReadingFragment newInstance() {
        BloodPressureReadingFragment fragment = new BloodPressureReadingFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_blood_pressure_reading, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        btnBluetoothReading = view.findViewById(R.id.btnBluetoothReading);
        btnManualReading = view.findViewById(R.id.btnManualReading);
        // getActivity() is cast directly, so the host must be MainActivity or the cast throws
        // here.
        parent = (MainActivity) getActivity();
        // Hides the menu, account and nav text header items and shows only the back arrow, which
        // pops the activity's fragment back stack.
        view.findViewById(R.id.head_menu).setVisibility(View.GONE);
        view.findViewById(R.id.account).setVisibility(View.GONE);
        view.findViewById(R.id.nav_text).setVisibility(View.GONE);
        view.findViewById(R.id.head_back).setVisibility(View.VISIBLE);
        view.findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parent.getSupportFragmentManager().popBackStack();
            }
        });
        btnBluetoothReading.setOnClickListener(this);
        btnManualReading.setOnClickListener(this);
        // Called last; it reads the view field, which onCreateView assigned before initViews ran.
        setHeaderTitle();
    }

    private void setHeaderTitle() {
        view.findViewById(R.id.nav_title).setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(R.id.nav_title)).setText(getResources().getString(R.string.add_reading));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnBluetoothReading:
                Intent intentBluetoothReading = new Intent(getActivity(), BluetoothReadingActivity.class);
                startActivity(intentBluetoothReading);
                break;
            case R.id.btnManualReading:
                // The indicator is shown before the request, and each callback below hides it.
                parent.showIndicator();
                getThresholdsData();
                break;
        }
    }

    private void getThresholdsData(){
        RequestParams params = new RequestParams();
        // The patient id goes in the query string; params stays empty.
        ARHTTPClient.get("vitals/blood-pressure/threshold?patient=" + dataSingleton.getInstance().currentPatient.getId(), params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                parent.hideIndicator();
                Log.w("rsp", response.toString());
                String responseString = "";
                try {
                    responseString = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A reply whose result is not "success" hides the indicator and opens nothing, so
                // the user stays on this screen.
                if (responseString.equalsIgnoreCase("success")) {
                    try {
                        JSONObject dataObject = response.getJSONObject("data");
                        // Both data and blood_pressure_threshold must be objects; if either is
                        // missing, the JSONException is caught and no screen opens.
                        bloodPressureThreshold = dataObject.getJSONObject("blood_pressure_threshold");
                        Intent intentManualReading = new Intent(parent, VitalEntryViewActivity.class);
                        intentManualReading.putExtra("manualReadingLimit", bloodPressureThreshold.toString());
                        parent.startActivity(intentManualReading);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                parent.hideIndicator();
                // Failure still opens the manual entry screen, only without the manualReadingLimit
                // extra, so that screen receives no limits.
                Intent intentManualReading = new Intent(parent, VitalEntryViewActivity.class);
                parent.startActivity(intentManualReading);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A non-JSON failure body is routed to the JSON failure handler with a null body,
                // so both kinds of failure behave the same.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }
}
