/*
 * Drives a screen that runs a single Bluetooth LE blood-pressure scan and shows its progress as a
 * scrolling list of status lines. BleManager reports progress as broadcasts with the action
 * "blood_pressure ", an int status code and an optional "data" string; the receiver maps each code
 * to a status line, a toast or a change to the retake button. A finished reading comes back
 * through bluetoothScanData, which packs it into a BluetoothInputData and hands it to
 * NewReadingActivity. The location permission, BLE support and BLE enabled state are checked
 * before each scan, and the retake button restarts the same checks.
 */
package com.zalvalor.freestate.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.adapter.BleStatusAdapter;
import com.zalvalor.freestate.helpers.BleManager;
import com.zalvalor.freestate.helpers.Constants;
import com.zalvalor.freestate.helpers.VelveRiaManager;
import com.zalvalor.freestate.models.BleStatus;
import com.zalvalor.freestate.models.BluetoothInputData;

import java.util.ArrayList;
import java.util.Calendar;

public class BluetoothReadingActivity extends AppCompatActivity implements
        View.OnClickListener, VelveRiaManager.IBluetoothData {
    private Button btnBluetoothReading;
    private RecyclerView rvBleStatus;
    private BleStatusAdapter bleStatusAdapter;
    private TextView tvPageTitle, tvCancel,tvAction;
    private BleManager mBleManager;
    /**
     * The support and enabled flags are written only by the BleManagerInterface callbacks passed
     * in checkAndRunBleScan. readingsReceived links the shutting-down status to the later
     * scan-stopped status.
     */
    private boolean
            isBleSupported = false,
            isBleEnabled = false,
            readingsReceived = false;
    /**
     * This same list instance is handed to the adapter, so it is changed in place and then the
     * adapter is notified; replacing it would leave the adapter showing the old list.
     */
    private ArrayList<BleStatus> bleStatuses = new ArrayList<>();
    private String  TAG = BluetoothReadingActivity.class.getName().toUpperCase();
    private final static int REQUEST_FINE_LOCATION = 111;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blutooth_reading_view);
        initView();
    }

    /**
     * THREAD_POOL_EXECUTOR runs the task on a pool thread, so it does not wait behind other
     * AsyncTasks queued on the default serial executor.
     */
    public static AsyncTask<Void, Void, Void> runAsyncTask(AsyncTask<Void, Void, Void> task) {
        return task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }


    private void initView() {
        btnBluetoothReading = findViewById(R.id.btnBluetoothReading);
        rvBleStatus = findViewById(R.id.rvBleStatus);
        tvPageTitle = findViewById(R.id.title);
        tvCancel = findViewById(R.id.cancel);
        tvAction = findViewById(R.id.action);

        tvPageTitle.setText(getResources().getString(R.string.bluetooth_reading));
        tvCancel.setOnClickListener(this);
        tvAction.setVisibility(View.INVISIBLE);

        btnBluetoothReading.setOnClickListener(this);

        // The filter and the check in onReceive use the same action string, trailing space
        // included, so only a broadcast carrying exactly that action reaches addToStatues.
        IntentFilter mIterFilter = new IntentFilter();
        mIterFilter.addAction("blood_pressure ");
        registerReceiver(mIterReceiver, mIterFilter);

        rvBleStatus.setLayoutManager(new LinearLayoutManager(this));
        bleStatusAdapter = new BleStatusAdapter(this, bleStatuses);
        rvBleStatus.setAdapter(bleStatusAdapter);
        // Scans only once the receiver is registered, so the first statuses are not lost.
        checkAndRunBleScan();

    }


    /**
     * Builds a new BleManager on every call (first start, retake, permission grant), replacing the
     * previous one, so only the latest manager is cancelled in onDestroy. Scan results go to
     * bluetoothScanData through the method reference.
     */
    private void checkAndRunBleScan() {
        //initialize ble manager to start scan
        mBleManager = new BleManager(this, this::bluetoothScanData, new BleManager.BleManagerInterface() {
            @Override
            public void isBleSupported(boolean status) {
                isBleSupported = status;
            }

            @Override
            public void isBleEnabled(boolean status) {
                isBleEnabled = status;
            }
        });

        //check if location permission is granted
        if (!checkLocationPermission()) {
            showPermissionNeededDialog();
        } else {
            // These flags are read right after the manager is built, so they hold what the
            // callbacks reported by then; before any callback they are false and the unsupported
            // toast is shown.
            if (!isBleSupported) {
                Toast.makeText(BluetoothReadingActivity.this,
                        "This devices does not seem to support BLE feature to take readings",
                        Toast.LENGTH_LONG).show();
                enableRetakeButton();
            } else {
                if (!isBleEnabled) {
                    Toast.makeText(BluetoothReadingActivity.this,
                            "Please turn on the bluetooth service and press \"Retake Readings\" to start taking the readings",
                            Toast.LENGTH_LONG).show();
                    enableRetakeButton();
                } else {
                    // Clearing only here means status lines from an earlier attempt stay visible
                    // when the scan cannot start.
                    bleStatuses.clear();
                    //run ble scan
                    runBleSingleScan();
                }
            }
        }

    }


    /**
     * The scan start is moved off the main thread. Its progress returns as broadcasts that the
     * receiver handles on the main thread.
     */
    public void runBleSingleScan() {
        Log.d(TAG, "Trying to start scanning");
        runAsyncTask(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    Log.d(TAG, "Background Service BLE Scan Starting");
                    // Reset before each scan, so a scan-stopped status only counts as complete
                    // after this scan reports shutting down.
                    readingsReceived = false;
                    mBleManager.BeginSingleScan();
                } catch (Exception ex) {
                    Log.d(TAG, "Exception while trying to start scanning");
                    ex.printStackTrace();
                }
                return null;
            }
        });
    }

    private boolean checkLocationPermission() {
        //Check if fine location permission is granted
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    private void showPermissionNeededDialog() {
        showPermissionDialog();
    }

    private void showPermissionDialog() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                REQUEST_FINE_LOCATION);
    }

    /**
     * The status code defaults to 0 when the extra is missing; 0 falls through the switch unless a
     * constant equals it, and the list is still refreshed.
     */
    private final BroadcastReceiver mIterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("blood_pressure ")) {
                Log.d(TAG, "received status code====" + intent.getIntExtra("status_code", 999));
                int statusCode = intent.getIntExtra("status_code", 0);
                addToStatues(statusCode, intent.getStringExtra("data"));
            }
        }
    };

    /**
     * Turns one status code into screen changes. Most cases append a line through addBleStatuses;
     * some also show or hide the retake button or stop the scan. Every code, even one with no
     * case, ends with a refresh and a scroll to the newest line.
     */
    private void addToStatues(int statusCode, String data) {

        switch (statusCode) {

            case Constants.BLE_NOT_SUPPORTED:
                Log.d(TAG, "BLE_NOT_SUPPORTED hit");
                Toast.makeText(BluetoothReadingActivity.this,
                        "This devices does not seem to support BLE feature to take readings",
                        Toast.LENGTH_LONG).show();
                break;
            case Constants.BLE_DISABLED:
                Log.d(TAG, "BLE_DISABLED hit");
                Toast.makeText(BluetoothReadingActivity.this,
                        "Please turn on the bluetooth service and press \"Retake Readings\" to start taking the readings",
                        Toast.LENGTH_LONG).show();
                enableRetakeButton();
                break;
            case Constants.BLE_SCAN_STARTED:
                Log.d(TAG, "BLE_SCAN_STARTED hit");
                addBleStatuses("Scanning for devices...");
                disableRetakeButton();
                break;

            // The completion line is added only when shutting down was seen first. For example,
            // the sequence device found, connected, data, shutting down, scan stopped adds the
            // line, but scan started then scan stopped adds nothing.
            case Constants.BLE_SCAN_STOPPED:
                Log.d(TAG, "BLE_SCAN_STOPPED hit");
                if (readingsReceived) {
                    enableRetakeButton();
                    addBleStatuses("Bluetooth scanning complete.");
                    readingsReceived = false;
                }
                break;
            // The scan is stopped as soon as one device is reported, so the found line appears
            // only once even if the device keeps advertising.
            case Constants.BLE_DEVICE_FOUND:
                Log.d(TAG, "BLE_DEVICE_FOUND hit");
                addBleStatuses(data + " found.");
                mBleManager.stopScan();
                break;
            case Constants.BLE_DEVICE_NOT_FOUND:
                Log.d(TAG, "BLE_DEVICE_NOT_FOUND hit");
                mBleManager.stopScan();
                addBleStatuses("Bluetooth device not found.");
                enableRetakeButton();
                break;
            case Constants.BLE_DEVICE_CONNECTED:
                Log.d(TAG, "BLE_DEVICE_CONNECTED hit");
                addBleStatuses("Connected to " + data + ".");
                break;
            case Constants.BLE_DEVICE_NOT_CONNECTED:
                Log.d(TAG, "BLE_DEVICE_NOT_CONNECTED hit");
                break;
            case Constants.BLE_DATA:
                Log.d(TAG, "BLE_DATA hit");
                addBleStatuses(data);
                break;
            case Constants.BLE_DATA_VALUE:
                Log.d(TAG, "BLE_DATA_VALUE hit");
                addBleStatuses(data);
                break;
            case Constants.BLE_DATA_RECEIVED:
                Log.d(TAG, "BLE_NOT_SUPPORTED hit");
                addBleStatuses("Readings received.");
                break;
            case Constants.BLE_DATA_NOT_RECEIVED:
                Log.d(TAG, "BLE_DATA_NOT_RECEIVED hit");
                addBleStatuses("No readings received. Turn the device off and on and try again.");
                enableRetakeButton();
                break;
            case Constants.BLE_UNKOWN_ERROR:
                Log.d(TAG, "BLE_UNKOWN_ERROR hit");
                enableRetakeButton();
                break;
            // Setting readingsReceived here is what lets the following scan-stopped status add the
            // completion line.
            case Constants.BLE_SHUTTING_DOWN_DEVICE:
                Log.d(TAG, "BLE_NOT_SUPPORTED hit");
                addBleStatuses("Turning off the device...");
                readingsReceived = true;
                enableRetakeButton();
                break;
            case Constants.BLE_DEVICE_NOT_SUPPORTED:
                Log.d(TAG, "BLE_DEVICE_NOT_SUPPORTED hit");
                addBleStatuses("This device is not supported.");
                enableRetakeButton();
                break;

        }
        // notifyDataSetChanged redraws the whole list, because addBleStatuses may or may not have
        // added a row.
        bleStatusAdapter.notifyDataSetChanged();
        rvBleStatus.scrollToPosition(bleStatuses.size() - 1);
    }

    /**
     * The button is hidden as well as disabled, so the user cannot start a second scan while one
     * is running.
     */
    private void disableRetakeButton() {
        btnBluetoothReading.setEnabled(false);
        btnBluetoothReading.setVisibility(View.INVISIBLE);
    }

        private void enableRetakeButton(){
            btnBluetoothReading.setEnabled(true);
            btnBluetoothReading.setVisibility(View.VISIBLE);
        }

        /**
         * Skips a status whose text already appears in the list, compared by exact string
         * equality. For example, two "Scanning for devices..." reports give one row, but
         * "Connected to X." and "Connected to Y." give two.
         */
        private void addBleStatuses (String
        status){
            boolean isAvailable = false;
            for (int i = 0; i < bleStatuses.size(); i++) {
                if (bleStatuses.get(i).getStatus().equals(status)) {
                    isAvailable = true;
                }
            }
            if (!isAvailable) {
                bleStatuses.add(new BleStatus(status));
            }
        }

        /**
         * Unregisters the receiver registered in initView and raises the current manager's
         * isCancelled flag; earlier managers replaced by retakes are not touched.
         */
        @Override
        protected void onDestroy () {
            super.onDestroy();
            unregisterReceiver(mIterReceiver);
            if (mBleManager != null) {
                mBleManager.isCancelled = true;
            }
        }

        @Override
        public void onBackPressed () {
            super.onBackPressed();
            finish();
        }

        /**
         * Only the request code sent by showPermissionDialog is handled; a grant restarts the full
         * check chain, so support and enabled state are tested again.
         */
        @Override
        public void onRequestPermissionsResult ( int requestCode, String[]
        permissions, int[] grantResults){
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            switch (requestCode) {
                case REQUEST_FINE_LOCATION: {
                    // An empty grantResults array counts as a denial.
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        checkAndRunBleScan();
                    } else {
                        // A denial is reported and the retake button is shown so the user can try
                        // again.
                        Toast.makeText(BluetoothReadingActivity.this,
                                "Location permission is needed to take readings",
                                Toast.LENGTH_LONG).show();
                        enableRetakeButton();
                    }
                }

            }
        }

        /**
         * Cancel closes the screen without starting a scan; the retake button runs the same checks
         * as the first start.
         */
        @Override
        public void onClick (View v){

            int id = v.getId();
            if (id == R.id.cancel) {
                finish();
            } else if (id == R.id.btnBluetoothReading) {
                // The button stays hidden until a status code such as 705, 711, 712, 713 or 714
                // shows it again, or until the scan cannot start.
                disableRetakeButton();
                checkAndRunBleScan();
            }

        }

        /**
         * runOnUiThread moves the work to the main thread, so starting the next activity and
         * finishing this one happen there whichever thread BleManager calls from.
         */
        @Override
        public void bluetoothScanData ( int sysValue, int diaValue, int pulseValue){

            runOnUiThread(() -> {
                // The time is taken in whole seconds: for example, 1234567 ms becomes "1234" and
                // is parsed back to the long 1234, dropping the milliseconds.
                String currentTS = "";
                Calendar calendar = Calendar.getInstance();
                currentTS = "" + calendar.getTimeInMillis() / 1000;


                BluetoothInputData bluetoothInputData = new BluetoothInputData();
                bluetoothInputData.setSysValue(sysValue);
                bluetoothInputData.setDiaValue(diaValue);
                bluetoothInputData.setPulseValue(pulseValue);
                bluetoothInputData.setSource("app_ble");
                bluetoothInputData.setDate(Long.parseLong(currentTS));
                bluetoothInputData.setReadingName("Bluetooth (App) ");
                // The reading travels as the "params" extra, and finish removes this screen, so
                // going back from NewReadingActivity does not return here.
                Intent bIntent = new Intent(BluetoothReadingActivity.this, NewReadingActivity.class);
                bIntent.putExtra("params", bluetoothInputData);
                BluetoothReadingActivity.this.startActivity(bIntent);
                finish();
            });
        }
    }
