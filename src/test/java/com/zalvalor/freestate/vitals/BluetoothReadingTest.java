/*
 * Runs the Bluetooth blood-pressure path from My Vitals, using a simulated LE scan and a
 * StandInMeter connected to the streams of an RFCOMM socket. bluetoothOn prepares an enabled
 * adapter and a named remote device before each test. scan then connects the meter, opens the
 * Bluetooth reading screen and calls advertise, which reports that device to each registered scan
 * callback. The first test follows the meter's last-added reading through New reading into the
 * store and the list. The second checks the message for a meter with no readings, and that Retake
 * scans again without opening New reading.
 */
package com.zalvalor.freestate.vitals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.view.View;

import com.google.gson.JsonObject;
import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.zalvalor.freestate.AppDriver;
import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.BluetoothReadingActivity;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.activities.NewReadingActivity;
import com.zalvalor.freestate.fragments.BloodPressureReadingFragment;
import com.zalvalor.freestate.fragments.MyVitalsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import apiserver.Store;
import meterstandin.StandInMeter;

/**
 * A reading taken by the Bluetooth meter: the scan finds the stand-in meter, the statuses show,
 * the newest reading is saved through New reading; a meter without readings, and Retake.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2500dp")
public class BluetoothReadingTest {

    /**
     * JUnit builds a new instance for each test method, so these initializers run once per test.
     */
    private final JsonObject patient = AppDriver.account("Secret12");
    private final Store store = AppDriver.store();
    /**
     * Both are set in bluetoothOn; device is the only peer the scan reports.
     */
    private BluetoothAdapter adapter;
    private BluetoothDevice device;

    @Before
    public void bluetoothOn() {
        Application app = RuntimeEnvironment.getApplication();
        // Makes the device report Bluetooth LE support and grants fine location before any
        // activity starts.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice("00:11:22:33:44:55");
        // The name set here is the one the status lines later report as found and connected.
        shadowOf(device).setName("VELVERIA BP");
    }

    /*
     * My Vitals, add entry, Bluetooth reading: the scan runs with the meter switched on nearby */
    private BluetoothReadingActivity scan(MainActivity main, StandInMeter meter) throws IOException {
        // Shadow.extract gives the Robolectric shadow of a socket for the SPP UUID of
        // AndroidBluetoothConnection. The meter is plugged into its output sink and input feeder,
        // so bytes written to the socket reach the meter and the meter's replies are fed back as
        // input.
        ShadowBluetoothSocket socket = Shadow.extract(device.createRfcommSocketToServiceRecord(AndroidBluetoothConnection.SPP_UUID));
        meter.plugInto(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
        Vitals.open(main);
        Vitals.tab(main, MyVitalsFragment.class).getView().findViewById(R.id.addentry).performClick();
        // Both must hold: the reading fragment is current and its Bluetooth button exists.
        AppDriver.waitUntil("Add reading", () -> main.mFragment instanceof BloodPressureReadingFragment && main.findViewById(R.id.btnBluetoothReading) != null);
        main.findViewById(R.id.btnBluetoothReading).performClick();
        BluetoothReadingActivity reading = Vitals.started(main, BluetoothReadingActivity.class);
        // advertise waits until the new activity is scanning before it reports the device.
        advertise(reading);
        return reading;
    }

    private void advertise(BluetoothReadingActivity reading) {
        AppDriver.waitForText(reading, "Scanning for devices...");
        AppDriver.waitUntil("the scan", () -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // Iterates over a copy because a callback may stop the scan and unregister itself while
        // the list is walked; callbackType 1 is CALLBACK_TYPE_ALL_MATCHES, and the result has no
        // scan record, an RSSI of -50 and a timestamp of 0.
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(1, new ScanResult(device, null, -50, 0));
        }
    }

    @Test
    public void theMetersNewestReadingIsSavedAndListed() throws IOException {
        MainActivity main = AppDriver.home(patient);
        // Two readings are added in order, and the test expects the second, 135/85/72, rather than
        // 128/82/70.
        StandInMeter meter = new StandInMeter("3128", "0123456789ABCDEF").addReading(new Date(), 128, 82, 70).addReading(new Date(), 135, 85, 72);
        BluetoothReadingActivity scan = scan(main, meter);

        // The scan screen starts New reading with BluetoothInputData as params, and its source is
        // app_ble.
        NewReadingActivity reading = Vitals.started(scan, NewReadingActivity.class);
        assertEquals("app_ble", ((com.zalvalor.freestate.models.BluetoothInputData) reading.getIntent().getSerializableExtra("params")).getSource());
        // The scan screen shows the taken values in a status line before it finishes.
        AppDriver.waitForText(scan, "Systolic 135, diastolic 85, pulse 72");
        // The status lines name the device, first as found and then as connected.
        String statuses = AppDriver.screenText(scan);
        assertTrue(statuses, statuses.contains("VELVERIA BP found.") && statuses.contains("Connected to VELVERIA BP."));
        assertTrue(scan.isFinishing());
        String shown = AppDriver.screenText(reading);
        assertTrue(shown, shown.contains("135") && shown.contains("85") && shown.contains("72") && shown.contains("Bluetooth (App)"));

        // Save writes a vital row; the check joins systolic, diastolic, heart_rate and source into
        // 135/85/72 app_ble.
        reading.findViewById(R.id.btnSave).performClick();
        Vitals.waitForDialog("Blood pressure reading added successfully");
        Vitals.dialog().findViewById(R.id.btnOk).performClick();
        JsonObject row = store.first("vital", "patient_id", Store.s(patient, "id"));
        assertEquals("135/85/72 app_ble", Store.s(row, "systolic") + "/" + Store.s(row, "diastolic") + "/" + Store.s(row, "heart_rate")
                + " " + Store.s(row, "source"));

        // Back on My Vitals, the list is read from the fragment's current view and must show the
        // reading labelled Bluetooth (App).
        main.findViewById(R.id.head_back).performClick();
        Vitals.idleFor(100);
        View readings = Vitals.tab(main, MyVitalsFragment.class).getView();
        AppDriver.waitUntil("the reading listed", () -> Vitals.text(readings).contains("Bluetooth (App)"));
        assertTrue(Vitals.text(readings).contains("135"));
    }

    @Test
    public void aMeterWithoutReadingsShowsNoDataAndRetakeScansAgain() throws IOException {
        MainActivity main = AppDriver.home(patient);
        BluetoothReadingActivity scan = scan(main, new StandInMeter("3128", "0123456789ABCDEF"));

        // With no stored readings, the meter yields this message and the Retake button is shown.
        AppDriver.waitForText(scan, "No readings received. Turn the device off and on and try again.");
        View retake = scan.findViewById(R.id.btnBluetoothReading);
        assertEquals(View.VISIBLE, retake.getVisibility());
        // The empty callback list shows that the first scan was stopped.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        retake.performClick();
        AppDriver.waitUntil("a new scan", () -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        AppDriver.waitForText(scan, "Scanning for devices...");
        assertFalse(AppDriver.screenText(scan).contains("No readings received."));
        // While scanning, Retake is hidden again, and no activity such as New reading has been
        // started.
        assertEquals(View.INVISIBLE, retake.getVisibility());
        assertTrue(shadowOf(scan).peekNextStartedActivity() == null);
    }
}
