/*
 * Tests the meter library under Robolectric. connect() creates a shadowed Bluetooth device, wires
 * a StandInMeter to its socket's streams, connects the shared AndroidBluetoothConnection and lets
 * MeterManager detect the meter. Each test then calls meter methods and compares the answers with
 * readings given to the StandInMeter, building times with at() so expected and read values are
 * equal. The scale test instead writes bytes into the socket itself and waits for the record
 * callback. tearDown disconnects after every test.
 */
package com.velveria.pclinklibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.connection.util.ConnectionManager;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.User;
import com.velveria.pclinklibrary.exceptions.MeterCmdWrongException;
import com.velveria.pclinklibrary.meter.AbstractMeter;
import com.velveria.pclinklibrary.meter.TD3128;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.BloodPressureRecord;
import com.velveria.pclinklibrary.meter.record.StorageNumberAndNewestIndexRecord;
import com.velveria.pclinklibrary.meter.record.WeightScaleRecord;
import com.velveria.pclinklibrary.meter.util.MeterManager;
import com.zalvalor.freestate.AppDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import meterstandin.StandInMeter;

/**
 * The meter library against the stand-in meter on the other end of the Bluetooth socket.
 */
@RunWith(RobolectricTestRunner.class)
public class MeterManagerTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own connection.
     */
    private AndroidBluetoothConnection connection = ConnectionManager.createAndroidBluetoothConnection();

    private AbstractMeter connect(StandInMeter standIn) throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // The name set here is what getConnectedDeviceName must return in the first test.
        shadowOf(device).setName("VELVERIA BP");
        // The extracted shadow exposes the socket's output sink and input feeder, the two ends the
        // StandInMeter is wired to.
        ShadowBluetoothSocket socket = Shadow.extract(device.createRfcommSocketToServiceRecord(AndroidBluetoothConnection.SPP_UUID));
        // Wired up before connect and detection, so the first bytes the library writes reach the
        // StandInMeter.
        standIn.plugInto(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
        connection.connect(device);
        // Detection returns the meter class matching the model the StandInMeter reports; for
        // "3128" the first test expects TD3128.
        return MeterManager.detectConnectedMeter(connection);
    }

    private static Date at(int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes seconds and milliseconds, so two calls with the same day, hour and minute
        // give equal Dates, which the assertions compare with equals.
        calendar.clear();
        calendar.set(2026, Calendar.DECEMBER, day, hour, minute);
        return calendar.getTime();
    }

    @After
    public void tearDown() {
        // Runs after every test, including failed ones, so the next test starts disconnected.
        connection.disconnect();
    }

    @Test
    public void detectsTheModelAndReadsSerialAndClock() throws Exception {
        AbstractMeter meter = connect(new StandInMeter("3128", "0123456789ABCDEF"));

        assertTrue(meter instanceof TD3128);
        assertEquals("VELVERIA BP", connection.getConnectedDeviceName());
        assertEquals("0123456789ABCDEF", meter.getSerialNumberRecord().getSerialNumber());
        // The clock is set and then read back and compared with the same at() value, so the round
        // trip must keep day, hour and minute.
        assertTrue(meter.setSystemClock(at(2, 9, 15)));
        assertEquals(at(2, 9, 15), meter.getSystemClock().getSystemClockTime());
    }

    @Test
    public void readsTheNewestBloodPressureRecord() throws Exception {
        AbstractMeter meter = connect(new StandInMeter("3128", "0123456789ABCDEF")
                .addReading(at(1, 8, 30), 128, 82, 70)
                .addReading(at(3, 19, 5), 141, 93, 77));

        // Two readings were added, so the count must be 2.
        StorageNumberAndNewestIndexRecord storage = meter.getStorageNumberAndNewestIndex(User.CurrentUser);
        assertEquals(2, storage.getStorageNumber());
        // Reads at the index the meter reports as newest rather than at a fixed position; the
        // expected values are those of the second, later reading.
        BloodPressureRecord record = (BloodPressureRecord) meter.getStorageDataRecord(storage.getNewestIndex(), User.CurrentUser);
        assertEquals(141, record.getSystolicValue());
        assertEquals(93, record.getDiastolicValue());
        assertEquals(77, record.getPulseValue());
        assertEquals(at(3, 19, 5), record.getMeasureTime());
    }

    @Test
    public void knvScaleReadsTheWeightAfterAnEndByte() throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("KNV V125");
        ShadowBluetoothSocket socket = Shadow.extract(device.createRfcommSocketToServiceRecord(AndroidBluetoothConnection.SPP_UUID));
        // No StandInMeter here: the socket is connected bare, and the test writes the meter's
        // bytes itself.
        connection.connect(device);
        // Set by the callback and read by the wait loop, which may run on different threads.
        AtomicReference<AbstractRecord> weighed = new AtomicReference<>();
        // The callback form of detection; null records are skipped, so only a parsed record is
        // kept.
        MeterManager.detectConnectedMeter(connection, record -> {
            if (record != null) {
                weighed.set(record);
            }
        });

        // the end byte, the profile (body type 0, male, 30 years, 175 cm), then 70.0 kg with no other values
        socket.getInputStreamFeeder().write(new byte[] { 0x56, 0x33, 0, 1, 30, (byte) 175, 0x55, 0x02, (byte) 0xBC,
                -1, -1, -1, -1, -1, -1, -1, -1, -1 });
        // waitUntil runs the main looper and sleeps between checks, and fails after 30 seconds if
        // no record arrives.
        AppDriver.waitUntil("the weight", () -> weighed.get() != null);
        assertEquals(70.0, ((WeightScaleRecord) weighed.get()).getWeight(), 0.01);
    }

    @Test(expected = MeterCmdWrongException.class)
    public void badReplyRaisesMeterCmdWrongException() throws Exception {
        StandInMeter standIn = new StandInMeter("3128", "0123456789ABCDEF").addReading(at(1, 8, 30), 128, 82, 70);
        AbstractMeter meter = connect(standIn);

        // Set after connect, so detection gets correct answers and only the following storage
        // query gets the wrong reply.
        standIn.answerNextWrongly();
        meter.getStorageNumberAndNewestIndex(User.CurrentUser);
    }

    @Test
    public void noStoredReading() throws Exception {
        AbstractMeter meter = connect(new StandInMeter("3128", "0123456789ABCDEF"));

        // With no readings the count is 0, and reading all records gives an empty list rather than
        // an error.
        assertEquals(0, meter.getStorageNumberAndNewestIndex(User.CurrentUser).getStorageNumber());
        assertEquals(0, meter.getAllStorageDataRecord(User.CurrentUser).size());
    }
}
