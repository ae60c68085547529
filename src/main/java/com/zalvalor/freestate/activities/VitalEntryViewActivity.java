/*
 * Manual entry screen for a vital-sign reading. The user types systolic, diastolic, heart rate and
 * optional oxygen and temperature, and picks a date and time into a shared Calendar. On Next,
 * saveNewEntry validates the numbers and submitEntry packs them into a BluetoothInputData with the
 * Calendar time in seconds. It then starts NewReadingActivity for the review and upload step, and
 * finishes itself when that screen returns RESULT_OK. An optional "manualReadingLimit" JSON extra
 * supplies min/max limits shown as range hints.
 */
package com.zalvalor.freestate.activities;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.models.BluetoothInputData;
import com.tsongkha.spinnerdatepicker.DatePicker;
import com.tsongkha.spinnerdatepicker.DatePickerDialog;
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class VitalEntryViewActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener {

    /**
     * Single holder of the chosen date and time. It starts at the current moment, is updated by
     * both pickers, is shown by setTime, and is converted to seconds on save.
     */
    Calendar myCalendar = Calendar.getInstance();

    EditText date, time, systolic, diastolic, heartrate, oxygen, temperature;
    TextView tvSystolicData, tvDiastolicData, tvHeartRateData, tvSystolic, tvDiastolic, tvHeartrate, tvOxygen, tvTemperature;
    /**
     * Limits parsed from the "manualReadingLimit" extra; read only by setValue.
     */
    JSONObject bloodPressureThreshold;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vital_entry_view);

        date = (EditText) findViewById(R.id.date);
        time = (EditText) findViewById(R.id.time);
        systolic = (EditText) findViewById(R.id.systolic);
        diastolic = (EditText) findViewById(R.id.diastolic);
        heartrate = (EditText) findViewById(R.id.heartrate);
        oxygen = (EditText) findViewById(R.id.oxygen);
        temperature = (EditText) findViewById(R.id.temperature);
        tvSystolicData = (TextView) findViewById(R.id.tvSystolicData);
        tvDiastolicData = (TextView) findViewById(R.id.tvDiastolicData);
        tvHeartRateData = (TextView) findViewById(R.id.tvHeartRateData);
        tvSystolic = (TextView) findViewById(R.id.tvSystolic);
        tvDiastolic = (TextView) findViewById(R.id.tvDiastolic);
        tvHeartrate = (TextView) findViewById(R.id.tvHeartrate);
        tvOxygen = (TextView) findViewById(R.id.tvOxygen);
        tvTemperature = (TextView) findViewById(R.id.tvTemperature);
        systolic.requestFocus();

        // Limits arrive as a JSON string. Malformed JSON is only printed, which leaves the range
        // hints as laid out.
        if (getIntent().getExtras() != null) {
            try {
                bloodPressureThreshold = new JSONObject(getIntent().getStringExtra("manualReadingLimit"));
                setValue(bloodPressureThreshold);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // Shows the initial Calendar value, the current moment, in both text fields.
        setTime();

        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar currentDate = Calendar.getInstance();
                // The picker cannot go past today and opens on the currently chosen day. Months
                // are 0-based, as in Calendar.
                SpinnerDatePickerDialogBuilder builder1 = new SpinnerDatePickerDialogBuilder()
                        .context(VitalEntryViewActivity.this)
                        .callback(VitalEntryViewActivity.this)
                        .dialogTheme(R.style.DatePickerSpinner)
                        .spinnerTheme(R.style.DatePickerSpinner)
                        .maxDate(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH))
                        .defaultDate(myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));

                DatePickerDialog dialog = builder1.build();
                dialog.show();
            }
        });


        time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int hour = myCalendar.get(Calendar.HOUR_OF_DAY);
                int minute = myCalendar.get(Calendar.MINUTE);
                TimePickerDialog mTimePicker;
                // Opens on the chosen hour and minute in 12-hour mode (false). The chosen time is
                // written back into myCalendar, and both fields are refreshed.
                mTimePicker = new TimePickerDialog(VitalEntryViewActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        myCalendar.set(Calendar.HOUR_OF_DAY, selectedHour);
                        myCalendar.set(Calendar.MINUTE, selectedMinute);
                        setTime();
                    }
                }, hour, minute, false);
                mTimePicker.setTitle("Select Time");
                mTimePicker.show();
                // Colours are set after show() because an AlertDialog's getButton returns the
                // buttons only once the dialog has been created.
                mTimePicker.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.black));
                mTimePicker.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.black));
            }
        });

        findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveNewEntry();
            }
        });

        setHeaderTitle();

    }

    private void setHeaderTitle() {
        TextView tvHeaderTitle = (TextView) findViewById(R.id.head_text);
        tvHeaderTitle.setText(getResources().getString(R.string.add_reading));
    }

    /**
     * Reads six limits as strings and writes each range as "max-min". For example, max_systolic
     * 140 and min_systolic 90 give "140-90". Both the data labels and the field labels get the
     * same text. All reads come before any setText, so a missing key throws into the empty catch
     * and leaves every label unchanged.
     */
    private void setValue(JSONObject bloodPressureThreshold) {

        if (bloodPressureThreshold != null) {
            try {
                String minSysolic = bloodPressureThreshold.getString("min_systolic");
                String minDiastolic = bloodPressureThreshold.getString("min_diastolic");
                String minHeartRate = bloodPressureThreshold.getString("min_heart_rate");
                String maxSysolic = bloodPressureThreshold.getString("max_systolic");
                String maxDiastolic = bloodPressureThreshold.getString("max_diastolic");
                String maxHeartRate = bloodPressureThreshold.getString("max_heart_rate");
                tvSystolicData.setText(maxSysolic + "-" + minSysolic);
                tvDiastolicData.setText(maxDiastolic + "-" + minDiastolic);
                tvHeartRateData.setText(maxHeartRate + "-" + minHeartRate);
                tvSystolic.setText(maxSysolic + "-" + minSysolic);
                tvDiastolic.setText(maxDiastolic + "-" + minDiastolic);
                tvHeartrate.setText(maxHeartRate + "-" + minHeartRate);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Systolic, diastolic and heart rate are required; oxygen and temperature may be blank. The
     * same two rules as NewReadingActivity apply: diastolic below systolic, and a gap of at least
     * 10. For example, 118/112 fails the second rule because 118 < 122. Dividing milliseconds by
     * 1000 truncates the timestamp to whole seconds.
     */
    private void saveNewEntry() {
        String timeStamp = (myCalendar.getTimeInMillis() / 1000) + "";
        String sysolic = systolic.getText().toString();
        String diastolic1 = diastolic.getText().toString();
        String heartrate1 = heartrate.getText().toString();
        String oxygen1 = oxygen.getText().toString();
        String temperature1 = temperature.getText().toString();

        if (!sysolic.isEmpty() && !diastolic1.isEmpty() && !heartrate1.isEmpty()) {
            if (Integer.parseInt(diastolic1) >= Integer.parseInt(sysolic)) {
                simpleDialog(getString(R.string.diastolic_less_than_systolic));
            } else if (Integer.parseInt(sysolic) < Integer.parseInt(diastolic1) + 10) {
                simpleDialog(getString(R.string.systolic_should_be_higher_than_diastolic));
            } else {
                submitEntry(sysolic, diastolic1, heartrate1, oxygen1, temperature1, timeStamp, true, "app");
            }
        } else {
            simpleDialog(getString(R.string.please_fill_all_fields_before_continuing));
        }
    }

    /**
     * Converts the validated text into numbers and hands the reading to NewReadingActivity as a
     * Serializable extra. Blank oxygen or temperature becomes 0. The reading name is fixed as
     * "Manual (App) ", and NewReadingActivity displays it.
     */
    private void submitEntry(String sys, final String dia, String hear, String oxygen, String temp, String time, final boolean blnD, String fromSource) {

        int sysValue = Integer.parseInt(sys);
        int diaValue = Integer.parseInt(dia);
        int hearValue = Integer.parseInt(hear);
        int oxygenValue = oxygen.isEmpty() ? 0 : Integer.parseInt(oxygen);
        int tempValue = temp.isEmpty() ? 0 : Integer.parseInt(temp);

        BluetoothInputData inputData = new BluetoothInputData();
        inputData.setSysValue(sysValue);
        inputData.setDiaValue(diaValue);
        inputData.setPulseValue(hearValue);
        inputData.setSource(fromSource);
        // The seconds string from saveNewEntry is parsed back to a long, the unit
        // NewReadingActivity formats and posts.
        inputData.setDate(Long.parseLong(time));
        inputData.setReadingName("Manual (App) ");
        inputData.setOxygenValue(oxygenValue);
        inputData.setTempValue(tempValue);
        Intent intent = new Intent(VitalEntryViewActivity.this, NewReadingActivity.class);
        intent.putExtra("params", inputData);
        activityResultLauncher.launch(intent);
    }

    /**
     * Registered as a field initializer so it exists before the activity starts; the result API
     * requires registration before the STARTED state.
     */
    private final ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Any other result, such as backing out of the review screen, keeps this
                    // screen open with the entered values.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        finish();
                    }
                }
            });


    /**
     * Writes myCalendar into both fields. Time uses "hh:mm a", so 14:05 shows "02:05 PM"; date
     * uses "MM/dd/yyyy".
     */
    void setTime() {
        String myFormat3 = "hh:mm a";
        SimpleDateFormat sdf3 = new SimpleDateFormat(myFormat3, Locale.US);
        time.setText(sdf3.format(myCalendar.getTime()));
        String myFormat2 = "MM/dd/yyyy";
        SimpleDateFormat sdf2 = new SimpleDateFormat(myFormat2, Locale.US);
        date.setText(sdf2.format(myCalendar.getTime()));
    }


    /**
     * monthOfYear is 0-based, matching Calendar.MONTH. The hour and minute already in myCalendar
     * are kept.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        myCalendar.set(Calendar.YEAR, year);
        myCalendar.set(Calendar.MONTH, monthOfYear);
        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        setTime();
    }
}
