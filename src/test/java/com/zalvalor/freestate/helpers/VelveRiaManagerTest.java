/*
 * Connects VelveRiaManager to a StandInMeter through Robolectric's Bluetooth socket, then checks
 * the status broadcasts it sends and the reading it passes to its callback. setUp registers a
 * receiver that records each broadcast's status code and data into two lists. readFrom wires the
 * meter into a socket's streams, connects, and pumps the main looper until a given final status
 * appears. The tests cover three cases: two stored readings, where only the newest is passed on
 * and the meter is turned off; no readings; and a meter the manager rejects.
 */
package com.zalvalor.freestate.helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import meterstandin.StandInMeter;

@RunWith(RobolectricTestRunner.class)
public class VelveRiaManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in broadcast order by the receiver; JUnit makes a new instance per test, so each test
     * starts with empty lists and a null reading.
     */
    private final List<Integer> statuses = new ArrayList<>();
    private final List<String> data = new ArrayList<>();
    private int[] reading;

    @Before
    public void setUp() {
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without a status extra would be recorded as 0.
                statuses.add(intent.getIntExtra(Constants.STATUS_CODE, 0));
                data.add(intent.getStringExtra(Constants.DATA));
            }
        }, new IntentFilter(Constants.INTENT_ACTION));
    }

    private void readFrom(StandInMeter standIn, int lastStatus) throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("VELVERIA BP");
        ShadowBluetoothSocket socket = Shadow.extract(device.createRfcommSocketToServiceRecord(AndroidBluetoothConnection.SPP_UUID));
        // The meter is attached to the socket's streams before connectDevice is called.
        standIn.plugInto(socket.getOutputStreamSink(), socket.getInputStreamFeeder());

        new VelveRiaManager(app, (sys, dia, pulse) -> reading = new int[] {sys, dia, pulse}).connectDevice(device);
        long end = System.currentTimeMillis() + 20000;
        // Broadcasts are delivered on the main looper, so it is idled every 20 ms; after 20
        // seconds the loop simply stops, and the assertions report whatever arrived.
        while (!statuses.contains(lastStatus) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void handsTheNewestReadingToBluetoothScanData() throws Exception {
        StandInMeter standIn = new StandInMeter("3128", "0123456789ABCDEF")
                .addReading(new Date(), 128, 82, 70)
                .addReading(new Date(), 135, 85, 72);

        readFrom(standIn, Constants.BLE_SHUTTING_DOWN_DEVICE);

        assertEquals(Arrays.asList(Constants.BLE_DEVICE_CONNECTED, Constants.BLE_DATA, Constants.BLE_DATA_RECEIVED,
                Constants.BLE_SHUTTING_DOWN_DEVICE), statuses);
        assertEquals("VELVERIA BP", data.get(0));
        assertEquals("Systolic 135, diastolic 85, pulse 72", data.get(1));
        assertArrayEquals(new int[] {135, 85, 72}, reading);
        // A short pause lets the turn-off reach the meter after the shutdown status has already
        // been seen.
        Thread.sleep(300);
        assertTrue(standIn.isTurnedOff());
    }

    @Test
    public void noStoredReadingIsReported() throws Exception {
        readFrom(new StandInMeter("3128", "0123456789ABCDEF"), Constants.BLE_SHUTTING_DOWN_DEVICE);

        assertEquals(Arrays.asList(Constants.BLE_DEVICE_CONNECTED, Constants.BLE_DATA_NOT_RECEIVED,
                Constants.BLE_SHUTTING_DOWN_DEVICE), statuses);
        assertNull(reading);
    }

    @Test
    public void aMeterOtherThanBloodPressureIsNotSupported() throws Exception {
        // Only the first constructor argument differs from the other tests; the manager stops with
        // not supported and never sends the shutdown status.
        readFrom(new StandInMeter("4283", "0123456789ABCDEF"), Constants.BLE_DEVICE_NOT_SUPPORTED);

        assertEquals(Arrays.asList(Constants.BLE_DEVICE_CONNECTED, Constants.BLE_DEVICE_NOT_SUPPORTED), statuses);
        assertNull(reading);
    }
}
