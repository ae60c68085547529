/*
 * connectDevice starts a worker thread that runs readNewestReading. That method connects to the
 * meter, detects its type and rejects anything other than a blood-pressure meter. It then reads
 * the record at the newest storage index for the current user. A blood-pressure record is
 * broadcast and its three values passed to the callback. Each step and each failure goes out as an
 * INTENT_ACTION broadcast, and the connection is closed in finally on every path.
 */
package com.zalvalor.freestate.helpers;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.connection.util.ConnectionManager;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.exceptions.NotConnectSerialPortException;
import com.velveria.pclinklibrary.exceptions.NotSupportMeterException;
import com.velveria.pclinklibrary.meter.AbstractMeter;
import com.velveria.pclinklibrary.meter.GeneralBgmAndBpmMeter;
import com.velveria.pclinklibrary.meter.GeneralBpmMeter;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.BloodPressureRecord;
import com.velveria.pclinklibrary.meter.record.StorageNumberAndNewestIndexRecord;
import com.velveria.pclinklibrary.meter.util.MeterManager;

/**
 * Reads the newest stored blood-pressure reading from a VelveRia meter through the meter library,
 * hands it to IBluetoothData and reports each step as an INTENT_ACTION broadcast.
 * The meter work runs on a thread of its own.
 */
public class VelveRiaManager {

    private Context mContext;
    private IBluetoothData iBluetoothData;
    /**
     * One connection per manager, used both by the worker thread and by disconnectDevice.
     */
    private AndroidBluetoothConnection mConnection;

    //CallBack interface to hand the reading to the UI
    public interface IBluetoothData {
        void bluetoothScanData(int sys, int dia, int pulse);
    }

    public VelveRiaManager(Context context, IBluetoothData iBluetoothData) {
        mContext = context;
        this.iBluetoothData = iBluetoothData;
        mConnection = ConnectionManager.createAndroidBluetoothConnection();
    }

    private void sendCurrentStatus(int status, String data) {
        // Receivers filter on INTENT_ACTION and read STATUS_CODE and DATA; DATA is null for most
        // statuses.
        Intent intent = new Intent(Constants.INTENT_ACTION);
        intent.putExtra(Constants.STATUS_CODE, status);
        intent.putExtra(Constants.DATA, data);
        mContext.sendBroadcast(intent);
    }

    public void connectDevice(final BluetoothDevice btDevice) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // Everything in readNewestReading, including the IBluetoothData callback, runs on
                // this worker thread rather than the main thread, so UI updates in the callback
                // must be posted to the main thread.
                readNewestReading(btDevice);
            }
        });
        thread.start();
    }

    public void disconnectDevice() {
        // The worker's finally block also disconnects after every read, so this is only needed to
        // end a read early.
        mConnection.disconnect();
    }

    private void readNewestReading(BluetoothDevice btDevice) {
        try {
            Log.d("Bluetooth", "Connecting to " + btDevice.getName());
            mConnection.connect(btDevice);
            sendCurrentStatus(Constants.BLE_DEVICE_CONNECTED, btDevice.getName());
            AbstractMeter meter = MeterManager.detectConnectedMeter(mConnection);
            // A meter that is neither GeneralBpmMeter nor GeneralBgmAndBpmMeter is rejected here.
            // A null result also fails both instanceof checks. Either way the catch below
            // broadcasts BLE_DEVICE_NOT_SUPPORTED.
            if (!(meter instanceof GeneralBpmMeter) && !(meter instanceof GeneralBgmAndBpmMeter)) {
                throw new NotSupportMeterException();
            }
            PCLinkLibraryEnum.User user = PCLinkLibraryEnum.User.CurrentUser;
            StorageNumberAndNewestIndexRecord storage = meter.getStorageNumberAndNewestIndex(user);
            AbstractRecord record = null;
            // With a storage count of 0, record stays null, the instanceof check below fails and
            // BLE_DATA_NOT_RECEIVED is sent.
            if (storage.getStorageNumber() > 0) {
                record = meter.getStorageDataRecord(storage.getNewestIndex(), user);
            }
            if (record instanceof BloodPressureRecord) {
                BloodPressureRecord bpRecord = (BloodPressureRecord) record;
                // Broadcasts a readable summary such as "Systolic 120, diastolic 80, pulse 72".
                // BLE_DATA_RECEIVED follows with no data, and then the callback gets the numbers.
                sendCurrentStatus(Constants.BLE_DATA, "Systolic " + bpRecord.getSystolicValue() + ", diastolic "
                        + bpRecord.getDiastolicValue() + ", pulse " + bpRecord.getPulseValue());
                sendCurrentStatus(Constants.BLE_DATA_RECEIVED, null);
                iBluetoothData.bluetoothScanData(bpRecord.getSystolicValue(), bpRecord.getDiastolicValue(),
                        bpRecord.getPulseValue());
            } else {
                sendCurrentStatus(Constants.BLE_DATA_NOT_RECEIVED, null);
            }
            sendCurrentStatus(Constants.BLE_SHUTTING_DOWN_DEVICE, null);
            // The meter is switched off whether or not a reading was found. An exception here
            // lands in the generic catch after BLE_SHUTTING_DOWN_DEVICE has already gone out.
            meter.turnOffMeterOrBluetooth(0);
        } catch (NotSupportMeterException e) {
            Log.d("Bluetooth", "The meter is not supported");
            sendCurrentStatus(Constants.BLE_DEVICE_NOT_SUPPORTED, null);
        } catch (NotConnectSerialPortException e) {
            Log.d("Bluetooth", "Unable to connect to the meter");
            sendCurrentStatus(Constants.BLE_DEVICE_NOT_CONNECTED, null);
            // A failed connection produces two broadcasts in this order: not connected, then
            // unknown error.
            sendCurrentStatus(Constants.BLE_UNKOWN_ERROR, null);
        } catch (Exception e) {
            Log.d("Bluetooth", "Exception while reading the meter");
            e.printStackTrace();
            sendCurrentStatus(Constants.BLE_UNKOWN_ERROR, null);
        } finally {
            mConnection.disconnect();
        }
    }
}
