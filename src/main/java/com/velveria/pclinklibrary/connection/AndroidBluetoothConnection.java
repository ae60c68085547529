package com.velveria.pclinklibrary.connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import com.velveria.pclinklibrary.exceptions.ExceedRetryTimesException;
import com.velveria.pclinklibrary.exceptions.NotConnectSerialPortException;
import com.velveria.pclinklibrary.meter.service.MeterCmdService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.UUID;

/**
 * Connection to a Bluetooth meter over an RFCOMM (serial port profile) socket. A reader thread
 * collects the bytes the meter sends; receive takes them in replies of the expected length. For
 * KNV scales (which push their data) the bytes are put into mKNVData instead.
 */
public class AndroidBluetoothConnection extends AbstractConnection {
	private static final String TAG = "AndroidBluetoothConnection";

	/**
	 * Service UUID of the serial port profile; connect opens the RFCOMM socket to this service
	 * record.
	 */
	public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// Constants that indicate the current connection state
	public static final int STATE_CONNECTED = 3;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_NONE = 0;

	/**
	 * Null when built with the no-argument constructor; setState then posts no messages.
	 */
	private final Handler mHandler;
	/**
	 * Guarded by this object's monitor; starts at STATE_NONE and is reset there by disconnect.
	 */
	private int mState;
	private BluetoothDevice mDevice;
	private BluetoothSocket mSocket;
	private OutputStream mOutputStream;
	private ReadThread mReadThread;
	/**
	 * Bytes from the reader thread, each 0-255. Its own monitor guards it and wakes receive, so
	 * the reader never waits on the connection's lock.
	 */
	private final LinkedList<Integer> mRxData = new LinkedList<>();

	public AndroidBluetoothConnection() {
		this(null);
	}

	public AndroidBluetoothConnection(Handler handler) {
		// Defaults: 50 ms per byte, 100 ms after a command, 5 s to wait for a reply, 3 retries.
		setTxOneByteDelayInMillis(50);
		setTxCommandDelayInMillis(100);
		setRxTimeoutInMillis(5000);
		setRetryTimes(3);
		// The reader thread appends to this list, so it is wrapped as synchronized.
		mKNVData = Collections.synchronizedList(new ArrayList<Byte>());
		mHandler = handler;
		mState = STATE_NONE;
	}

	/**
	 * This connection talks over an RFCOMM socket and holds no GATT connection.
	 */
	public static BluetoothGatt getBluetoothGatt() {
		return null;
	}

	/**
	 * Open the socket to the device; blocks until connected.
	 * @throws NotConnectSerialPortException when the socket can not be opened
	 */
	public synchronized void connect(BluetoothDevice device) {
		Log.d(TAG, "connect to " + device.getAddress());
		// Closes any earlier socket and reader first, so at most one socket and one reader thread
		// exist.
		disconnect();
		setState(STATE_CONNECTING);
		try {
			mDevice = device;
			mSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			mSocket.connect();
			mOutputStream = mSocket.getOutputStream();
			String name = device.getName();
			// KNV mode is fixed once per connection from the device name, compared ignoring case.
			// It needs mCanScanV3KNV, and a null name never selects it.
			mV3KNV = mCanScanV3KNV && name != null
					&& (name.equalsIgnoreCase("knv v125") || name.equalsIgnoreCase("diamond balance"));
			// The reader starts only after mV3KNV is set, so its first bytes already go to the
			// right buffer.
			mReadThread = new ReadThread(mSocket.getInputStream());
			mReadThread.start();
		} catch (IOException | SecurityException e) {
			Log.e(TAG, "unable to connect", e);
			// Tears down the half-open socket before throwing, so the state ends at STATE_NONE and
			// never at STATE_CONNECTED.
			disconnect();
			throw new NotConnectSerialPortException();
		}
		setState(STATE_CONNECTED);
	}

	public synchronized void disconnect() {
		if (mReadThread != null) {
			// Interrupt alone does not end a blocked read; closing the socket below makes read
			// throw, which ends the thread.
			mReadThread.interrupt();
			mReadThread = null;
		}
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close socket failed", e);
			}
			mSocket = null;
		}
		mOutputStream = null;
		mV3KNV = false;
		// Posts a message only on a real change, so repeated disconnects send nothing more.
		if (mState != STATE_NONE) {
			setState(STATE_NONE);
		}
	}

	public String getConnectedDeviceName() {
		return mDevice == null ? null : mDevice.getName();
	}

	public synchronized int getState() {
		return mState;
	}

	private synchronized void setState(int state) {
		Log.d(TAG, "setState() " + mState + " -> " + state);
		mState = state;
		// The message has what 1, arg1 the new state and arg2 -1.
		if (mHandler != null)
			mHandler.obtainMessage(1, state, -1).sendToTarget();
	}

	@Override
	public void send(int[] txCmd) {
		// Local copy, since disconnect may null the field from another thread while this send
		// runs.
		OutputStream outputStream = mOutputStream;
		if (outputStream == null) {
			throw new NotConnectSerialPortException();
		}
		synchronized (mRxData) {
			// Drops stale bytes so the next receive sees only the reply to this command.
			mRxData.clear();
		}
		try {
			outputStream.write(MeterCmdService.intArrayToByteArray(txCmd));
			outputStream.flush();
			Log.i(TAG, "Send txCmd: " + MeterCmdService.convertToHexString(txCmd));
			// Gives the meter time to answer before receive starts its own timeout.
			Thread.sleep(getTxCommandDelayInMillis());
		} catch (IOException e) {
			Log.e(TAG, "write failed", e);
			throw new NotConnectSerialPortException();
		} catch (InterruptedException e) {
			// The command was already written; the interrupt flag is kept for the caller.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Wait for len values; null on time-out, or when a reply of another length came.
	 */
	@Override
	public int[] receive(int len) {
		long end = System.currentTimeMillis() + getRxTimeoutInMillis();
		synchronized (mRxData) {
			try {
				// Rechecks after every wake, since the reader notifies on each chunk. Math.max
				// keeps the wait at 1 ms or more, because wait(0) would never time out.
				while (mRxData.size() < len && System.currentTimeMillis() < end) {
					mRxData.wait(Math.max(1, end - System.currentTimeMillis()));
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
			// A short reply's partial bytes are dropped so they cannot prefix the next reply.
			if (mRxData.size() < len) {
				Log.e(TAG, "receive time out, " + mRxData.size() + " of " + len + " values");
				mRxData.clear();
				return null;
			}
			int[] rxCmd = new int[len];
			for (int i = 0; i < len; i++) {
				// Values past len stay queued for the next receive.
				rxCmd[i] = mRxData.removeFirst();
			}
			return rxCmd;
		}
	}

	@Override
	public int[] receive2(int len) {
		return receive(len);
	}

	/**
	 * Wait, without sending, for a reply of len values.
	 * @throws ExceedRetryTimesException when none came in every retry
	 */
	public int[] receiveUtilLength(int len) {
		// A null from ReceiveRxCmd becomes ExceedRetryTimesException, so this method never returns
		// null.
		int[] rxCmd = ReceiveRxCmd(len);
		if (rxCmd == null) {
			throw new ExceedRetryTimesException();
		}
		return rxCmd;
	}

	private class ReadThread extends Thread {
		private final InputStream mInputStream;

		ReadThread(InputStream inputStream) {
			mInputStream = inputStream;
			// A daemon thread, so a read blocked on a dead socket does not keep the process alive.
			setDaemon(true);
		}

		@Override
		public void run() {
			byte[] buffer = new byte[512];
			try {
				int count;
				// read returns -1 at end of stream, which ends the loop.
				while (!isInterrupted() && (count = mInputStream.read(buffer)) >= 0) {
					synchronized (mRxData) {
						for (int i = 0; i < count; i++) {
							if (mV3KNV) {
								// In KNV mode the signed bytes go to mKNVData only, so receive
								// times out.
								mKNVData.add(buffer[i]);
							} else {
								// Masked because byte is signed: 0xA5 reads as -91 and is stored
								// as 165.
								mRxData.add(buffer[i] & 0xFF);
							}
						}
						mRxData.notifyAll();
					}
				}
			} catch (IOException e) {
				Log.d(TAG, "read ended: " + e.getMessage());
			}
		}
	}
}
