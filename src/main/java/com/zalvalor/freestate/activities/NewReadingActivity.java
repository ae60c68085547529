/*
 * Shows a blood pressure reading passed in the "params" extra and lets the user add a tag, arm,
 * body position and note before posting it to the server. initView fills the read-only values and
 * date, and wires three spinners into string fields that SaveBPEntries later sends with the
 * reading. The save button checks systolic against diastolic before posting. The post's callbacks
 * hide the progress indicator, then show either a success dialog, whose OK button finishes with
 * RESULT_OK, or an error dialog.
 */
package com.zalvalor.freestate.activities;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.models.BluetoothInputData;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewReadingActivity extends BaseActivity {
    private TextView tvPageTitle;
    private ImageView head_back;
    /**
     * Set by the spinner listeners below. Each holds the chosen item's text, or "" for the
     * "Select" placeholder or when nothing is selected. They are null until a listener runs, and
     * are sent as-is by SaveBPEntries.
     */
    String tagValue = null, measuredArmValue = null, bodyPositionValue = null;
    TextView tvSysValue, tvDiaValue, tvHearRate, tvDate, tvTime, tvReadingName;
    Spinner spTag, spArm, spPosition;
    EditText edNote;
    Button btnSave;
    /**
     * Reading received from the launching screen; every number shown and posted comes from this
     * object.
     */
    BluetoothInputData inputData;
    /**
     * Log tag: the fully qualified class name in upper case.
     */
    private String TAG = NewReadingActivity.class.getName().toUpperCase();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_reading);
        initView();
    }

    private void initView() {
        tvPageTitle = findViewById(R.id.title);
        head_back = findViewById(R.id.head_back);
        head_back.setVisibility(View.VISIBLE);
        tvPageTitle.setVisibility(View.VISIBLE);
        tvPageTitle.setText(getResources().getString(R.string.new_reading));
        edNote = findViewById(R.id.edNote);
        tvSysValue = findViewById(R.id.tvSysValue);
        tvDiaValue = findViewById(R.id.tvDiaValue);
        tvHearRate = findViewById(R.id.tvHeartRate);
        tvDate = findViewById(R.id.tvDate);
        tvTime = findViewById(R.id.tvTime);
        tvReadingName = findViewById(R.id.tvReadingName);
        spTag = findViewById(R.id.spTag);
        spArm = findViewById(R.id.spArm);
        spPosition = findViewById(R.id.spPosition);
        btnSave = findViewById(R.id.btnSave);
        // The reading arrives serialized under "params". Numbers are concatenated with "" so
        // setText receives a String.
        if (getIntent().getExtras() != null) {
            inputData = (BluetoothInputData) getIntent().getSerializableExtra("params");
            Log.d("NewReadings", "sys value " + inputData.getSysValue());
            tvSysValue.setText(inputData.getSysValue() + "");
            tvDiaValue.setText(inputData.getDiaValue() + "");
            tvHearRate.setText(inputData.getPulseValue() + "");
            tvReadingName.setText(inputData.getReadingName());
            // The reading's date is in seconds since the epoch; calculateTime turns it into
            // display text.
            calculateTime(inputData.getDate());
        }

        head_back.setOnClickListener(view -> finish());

        spTag.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // "Select" is matched case-insensitively and treated as no choice, so the server
                // gets an empty string instead of the placeholder label.
                tagValue = parent.getItemAtPosition(position).toString();
                if (tagValue.equalsIgnoreCase("Select"))
                    tagValue = "";
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                tagValue = "";
            }
        });
        spArm.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                measuredArmValue = parent.getItemAtPosition(position).toString();
                if (measuredArmValue.equalsIgnoreCase("Select"))
                    measuredArmValue = "";
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                measuredArmValue = "";
            }
        });
        spPosition.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                bodyPositionValue = parent.getItemAtPosition(position).toString();
                if (bodyPositionValue.equalsIgnoreCase("Select"))
                    bodyPositionValue = "";
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                bodyPositionValue = "";
            }
        });
        btnSave.setOnClickListener(view -> {

            // Two rules are checked in order: diastolic must be below systolic, then systolic must
            // exceed diastolic by at least 10. For example, 120/115 passes the first rule (115 <
            // 120) but fails the second (120 < 125), so the second message appears. 120/110 passes
            // both (120 is not < 120) and is saved.
            if (inputData.getDiaValue() >= inputData.getSysValue()) {
                simpleDialog(getString(R.string.diastolic_less_than_systolic));
            } else if (inputData.getSysValue() < inputData.getDiaValue() + 10) {
                simpleDialog(getString(R.string.systolic_should_be_higher_than_diastolic));
            } else {
                // The request is started before the indicator is shown; every response callback
                // below hides it again.
                SaveBPEntries();
                showIndicator();
            }
        });


    }

    /**
     * Builds form parameters from the reading, the spinner fields, the note text and the current
     * patient's id, then posts them to "vitals/blood-pressure". The result arrives later on the
     * handler's callbacks. When no reading was received, the method only logs.
     */
    private void SaveBPEntries() {
        if (inputData != null) {
            RequestParams params = new RequestParams();
            params.put("systolic", inputData.getSysValue());
            params.put("diastolic", inputData.getDiaValue());
            params.put("heart_rate", inputData.getPulseValue());
            params.put("source", inputData.getSource());
            params.put("tags", tagValue);
            params.put("measured_arm", measuredArmValue);
            params.put("body_position", bodyPositionValue);
            params.put("notes", edNote.getText().toString());
            // Needs dataSingleton to hold a current patient; its id ties the reading to that
            // patient.
            params.put("patient_id", dataSingleton.getInstance().currentPatient.getId());
            // Sent in the same seconds-since-epoch unit that calculateTime formats for display.
            params.put("date_time", inputData.getDate());
            params.put("oxygen", inputData.getOxygenValue());
            params.put("temperature", inputData.getTempValue());
            Log.e("===params===", "===========params=============" + params);

            ARHTTPClient.post("vitals/blood-pressure", params, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    hideIndicator();
                    // RESULT_OK is set only when the user taps OK in this dialog, not here.
                    dialogReadingSuccess("Blood pressure reading added successfully");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable errorResponse, JSONObject response) {
                    Log.d(TAG, "=======Blood pressure adding Internal server error========" + response);
                    hideIndicator();
                    try {
                        if (response.getString("result").equalsIgnoreCase("error")) {
                            JSONObject jsonObject = response.getJSONObject("data").getJSONObject("errors");
                            if (jsonObject.has("systolic")) {
                                simpleDialog(jsonObject.getString("systolic"));
                            } else if (jsonObject.has("diastolic")) {
                                simpleDialog(jsonObject.getString("diastolic"));
                            } else if (jsonObject.has("heart_rate")) {
                                simpleDialog(jsonObject.getString("heart_rate"));
                            } else {
                                simpleDialog(getString(R.string.unable_to_add_reading_please_try_again));
                            }
                        }
                    } catch (Exception e) {
                        simpleDialog(getString(R.string.unable_to_add_reading_please_try_again));
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Log.d(TAG, "=======Blood pressure adding failed========" + responseString);
                    hideIndicator();
                    simpleDialog(getString(R.string.unable_to_add_reading_please_try_again));
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray response) {
                    Log.d(TAG, "=======Blood pressure adding failed========" + response);
                    hideIndicator();
                    simpleDialog(getString(R.string.unable_to_add_reading_please_try_again));
                }
            });

        } else {
            Log.d(TAG, "Something went wrong");
        }
    }


    /**
     * Multiplies the seconds by 1000 because Date takes milliseconds, then formats the result in
     * the current patient's time zone. "MMM d" gives a month abbreviation and day; "HH:mm" gives a
     * 24-hour clock. An unrecognised zone ID makes TimeZone.getTimeZone fall back to GMT.
     */
    private void calculateTime(Long date) {
        TimeZone timeZone = TimeZone.getTimeZone(dataSingleton.getInstance().currentPatient.getTimezone());

        Date netDate = (new Date(date * 1000));
        SimpleDateFormat get_date = new SimpleDateFormat("MMM d", Locale.US);
        SimpleDateFormat get_time = new SimpleDateFormat("HH:mm", Locale.US);
        get_date.setTimeZone(timeZone);
        get_time.setTimeZone(timeZone);
        String date_val = get_date.format(netDate);
        String time = get_time.format(netDate);
        tvDate.setText(date_val);
        tvTime.setText(time);
    }

    /**
     * Shows a non-cancelable success dialog that only its OK button closes. OK then returns
     * RESULT_OK and finishes, which lets VitalEntryViewActivity close as well.
     */
    public void dialogReadingSuccess(String msg) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog_success);
        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        tvTitle.setText(msg);
        Button btnOk = dialog.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                setResult(RESULT_OK);
                finish();
            }
        });
        // Copies the window's current attributes so the other settings are kept, then widens the
        // dialog to full width with height fitted to content. The attributes are applied after
        // show().
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        dialog.setCancelable(false);
        dialog.getWindow().setAttributes(lp);
    }


}
