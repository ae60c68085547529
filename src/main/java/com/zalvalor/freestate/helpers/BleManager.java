package com.zalvalor.freestate.helpers;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans for BLE devices whose name starts with "VELVERIA", reports progress as broadcasts and hands
 * a found device to a new VelveRiaManager.
 */
public class BleManager {

    private Context mContext;
    /**===============================VelveRia Globals=========================================**/
    VelveRiaManager tdMan;
    private boolean mScanning;
    private Handler mHandler;

    private static final long SINGLE_SCAN_PERIOD = 180000 ; // Time in mili sec . Scan time for a single time or on demand scan

    /*
    BleMonitor, works in continuous scan mode, there is a continuous pause between scans
    The BLE device sends data sometime middle of the scan.
    So we need to continuously make it seem, the device is being checked
     All time in mil sec
     */
    private static final long CONTINUOUS_SCAN_PERIOD = 9000 ; // BleMonitor scan runs for 9 sec
    private static final long CONTINUOUS_SCAN_INTERVAL = 10000 ; // BleMonitor next scan interval

    public boolean isCancelled = false;
    private volatile boolean mDeviceFound = false;
    private VelveRiaManager.IBluetoothData iBluetoothData;

    private BluetoothAdapter mBluetoothAdapter;
    private boolean isSupported = false;

    //CallBack interface to inform the UI thread about currents status
    public interface BleManagerInterface {
        public void isBleSupported(boolean supported);
        public void isBleEnabled(boolean enabled);
    }
    private BleManagerInterface mBleManagerInterface;

    /**
     * When the device lacks BLE the constructor returns early, so the adapter, scanner, settings
     * and handler stay null and no interface callback is made; the public methods check
     * isSupported before scanning, and stopScan checks the scanner.
     */
    public BleManager(Context context, VelveRiaManager.IBluetoothData iBluetoothData, BleManagerInterface iBleManagerInterface) {
        mContext = context;
        mBleManagerInterface = iBleManagerInterface;
        this.iBluetoothData = iBluetoothData;
        if (mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
            isSupported = true;
        }else{
            return;
        }
        BluetoothManager btManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = btManager.getAdapter();

        mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();

        settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                .setReportDelay(0)
                .build();
        // Created on the constructing thread's Looper, so scan time-outs run on that thread;
        // constructing on a thread without a Looper throws.
        mHandler = new Handler();
        mBleManagerInterface.isBleSupported(true);
        mBleManagerInterface.isBleEnabled(mBluetoothAdapter.isEnabled());
    }

    private void sendCurrentStatus(int status, String data){
        Intent intent = new Intent(Constants.INTENT_ACTION);
        intent.putExtra(Constants.STATUS_CODE, status);
        intent.putExtra(Constants.DATA, data);
        // Request code 0 with FLAG_UPDATE_CURRENT means every status reuses one PendingIntent
        // whose extras are replaced by the latest status and data.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            pendingIntent.send();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("Bluetooth", "Unable to send the broadcast message");
        }
    }


    /* BeginSingleScan, starts scanning for devices immediately; once a VelveRia device is found the scan is stopped.
    The scan stops on its own after SINGLE_SCAN_PERIOD ms.
    */
    public void BeginSingleScan(){
        try {
            if (isSupported) {
                Log.d("Bluetooth","BLE supported by the device");
                if (mBluetoothAdapter.isEnabled()) {
                    Log.d("Bluetooth","BLE is enabled starting to scan devices");
                    //Inform the UI thread that the scanner has been started
                    sendCurrentStatus(Constants.BLE_SCAN_STARTED, null);
                    // This not-found report runs after 30 seconds and is skipped when a device
                    // was found; it is not removed when the scan is stopped earlier.
                    mDeviceFound = false;
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!mDeviceFound) sendCurrentStatus(Constants.BLE_DEVICE_NOT_FOUND, null);
                        }
                    }, 30000); //After 30 sec report the device as not found to the UI
                    // Each call also queues its own stop after scanPeriod ms, here 180000 ms
                    // (three minutes).
                    scanLeDevice(true, SINGLE_SCAN_PERIOD);
                }else{
                    Log.d("Bluetooth","BLE is disabled need to turn it on.");
                    sendCurrentStatus(Constants.BLE_DISABLED, null);
                }
            }else{
                Log.d("Bluetooth","BLE not supported by the device");
            }

        }catch (Exception e){
            Log.d("Bluetooth","Exception while begin single scan");
            e.printStackTrace();
        }
    }

    //LE Monitor, repeats the LE scan until cancelled
    //While not cancelled do the following
    //Run for the CONTINUOUS_SCAN_PERIOD ms
    // Wait for CONTINUOUS_SCAN_INTERVAL ms
    public void BeginMonitoring(){
        // Blocks the calling thread until isCancelled is set, so it must not run on the main
        // thread. Each pass starts a 9000 ms scan and sleeps 10000 ms, so a scan starts every 10 s
        // with a 1 s gap between them.
        while (!isCancelled) {
            try {
                if (isSupported) {
                    scanLeDevice(true, CONTINUOUS_SCAN_PERIOD); // scan for a while, then wait for a while
                    try {
                        Thread.sleep(CONTINUOUS_SCAN_INTERVAL);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.d("Bluetooth","BLE is not supported by this device.");
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    //A function to stop the scanner irrespective of single scan or monitoring
    public void stopScan(){
        Log.d("Bluetooth", "Trying to stop the scan");
        // mLEScanner is null if BLE was unsupported, so it is only stopped when set.
        if (mLEScanner != null) mLEScanner.stopScan(mScanCallback);
        sendCurrentStatus(Constants.BLE_SCAN_STOPPED, null);
    }


    private BluetoothLeScanner mLEScanner;
    private ScanSettings settings;
    private List<ScanFilter> filters = new ArrayList<>();

    /**
     * Every enable call posts a new stop runnable and none is ever cancelled. A stop left over
     * from an earlier call can therefore end a later scan early and send an extra
     * BLE_SCAN_STOPPED.
     */
    private void scanLeDevice(final boolean enable, final long scanPeriod) {
        if (mLEScanner == null) mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
        Runnable stopScanning = new Runnable() {
            @Override
            public void run() {
                mScanning = false;
                Log.d("Bluetooth", "Scan time out, maybe no device was found");
                mLEScanner.stopScan(mScanCallback);
                sendCurrentStatus(Constants.BLE_SCAN_STOPPED, null);
            }
        };
        if (enable) {
            Log.d("Bluetooth", "Running a service to stop scanning after " + scanPeriod + "ms");
            mHandler.postDelayed(stopScanning, scanPeriod);
            mScanning = true;
            Log.d("Bluetooth", "Starting the scan with a callback");
            // An empty filter list means every advertising device is reported, and the name
            // filtering happens in the callback.
            mLEScanner.startScan(filters, settings, mScanCallback);
        } else {
            mScanning = false;
            Log.d("Bluetooth","Stopping the scan. Maybe the device was found");
            mLEScanner.stopScan(mScanCallback);
        }
    }


    /**
     * A legacy-style callback that is never passed to a scan here, so only mScanCallback receives
     * results.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            try {
                if (Looper.myLooper() != Looper.getMainLooper())
                    Looper.getMainLooper();
                BleDeviceFound(device);
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    };

    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            try{
                final BluetoothDevice btDevice = result.getDevice();
                // Every named device reaches the AsyncTask, but BleDeviceFound ignores names that
                // do not start with "VELVERIA".
                if (btDevice.getName() != null) {
                    Log.d("Bluetooth","Device name==="+btDevice.getName());
                    if (btDevice.getName().startsWith("VELVERIA")){
                        Log.d("Bluetooth", "TAI DOC Device===" + btDevice.getName());
                        // TODO Do I really need to stop scan here ?
                        Log.d("Bluetooth", "Stop Scanning as device found");
                        // Stops the scan so the same device is not reported again. The stop
                        // already queued by scanLeDevice still runs later.
                        scanLeDevice(false, 0);

                    }
                    // Hands off to the pool executor so the scan callback thread is not held while
                    // the device is handled.
                    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            Log.d("Bluetooth","Calling BleDeviceFound() to do stuff with the device");
                            BleDeviceFound(btDevice);
                            return null;
                        }
                    };
                    runAsyncTask(task);
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    };

    /*
    This function checks to which company this device belongs. If it is a VelveRia device, the UI is informed
    and a connection to the device is started.
     */
    private void BleDeviceFound(BluetoothDevice btDevice) {
        Log.d("Bluetooth","Inside BleDeviceFound() trying  to check which company's device it is.");
        String BleDeviceName = btDevice.getName();
        if (BleDeviceName!=null){
            if (BleDeviceName.startsWith("VELVERIA")){
                Log.d("Bluetooth","VelveRia device identified");
                mDeviceFound = true;
                sendCurrentStatus(Constants.BLE_DEVICE_FOUND, btDevice.getName());
                getDataVelveRia(btDevice);
            }
        }
    }

    private void getDataVelveRia(final BluetoothDevice btDevice) {
        try {
            Log.d("Bluetooth","Trying to connect to Tai doc device");
            // Each found device gets a new thread and a new VelveRiaManager, and tdMan keeps only
            // the last one. Looper.prepare lets VelveRiaManager create handlers on this thread, but
            // loop() is never called.
            Thread thread=  new Thread(new Runnable() {
                public void run() {
                    Looper.prepare();
                    tdMan = new VelveRiaManager(mContext, iBluetoothData);
                    tdMan.connectDevice(btDevice);
                }
            });
            thread.start();
        }catch (Exception e){
            Log.d("Bluetooth","Exception while trying to connect to Tai doc device");
        }
    }

    public void disconnectDevice(){
        if (tdMan != null){
            tdMan.disconnectDevice();
        }
    }

    /**
     * THREAD_POOL_EXECUTOR runs tasks in parallel; plain execute() would queue them one at a time.
     */
    private AsyncTask<Void,Void, Void> runAsyncTask(AsyncTask<Void,Void, Void> task){
        return task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
