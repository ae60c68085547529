/*
 * Talks to a TD4143 meter over USB by wrapping a UsbUtils instance, whose device callbacks drive
 * the shared connection state and whose gRecvData list is the receive buffer. The constructor sets
 * timing defaults and starts UsbUtils, and onDestroy stops it. connect creates a ConnectThread,
 * but the state becomes connected only when UsbUtils reports it. send clears gRecvData several
 * times before pushing bytes out. receive then polls gRecvData until exactly the expected number
 * of values has arrived or the read timeout passes. Every state change is posted to the optional
 * Handler.
 */
package com.velveria.pclinklibrary.connection;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.velveria.pclinklibrary.exceptions.CommunicationTimeoutException;
import com.velveria.pclinklibrary.exceptions.InterruptSerialPortThreadException;
import com.velveria.pclinklibrary.exceptions.MeterCmdWrongException;
import com.velveria.pclinklibrary.exceptions.NotConnectSerialPortException;
import com.velveria.pclinklibrary.meter.service.MeterCmdService;

import java.util.Iterator;
import java.util.List;

public class TD4143Connection extends AbstractConnection implements IPL2303Connection {
	static final String TAG = "TD4143Connection";						// Debugging
	static final boolean SHOW_LOG = false;

	// Constants that indicate the current connection state
	public static final int STATE_TD4143_NULL_EXCEPTION = 5;
	/**
	 * These values are passed to the Handler as arg1 of each state message.
	 */
	public static final int STATE_CONNECTED_BY_LISTEN_MODE = 4;
	public static final int STATE_CONNECTED = 3;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_NONE = 0;
	public static final int STATE_CENCEL_PERMISSION = 9;
	public static final int TD4143_CONNECT_TIMEOUT = 10000;

	private boolean mInterrupted;
	private final Handler mHandler;
	private final Context mContext;
	/**
	 * Volatile because the polling loops in ConnectThread read it without holding the lock while
	 * UsbUtils callbacks change it.
	 */
	private volatile int mState;
	private UsbUtils mUsbUtils;

	private ConnectThread mConnectThread;


 	// Constructor without handler
	public TD4143Connection(Context context) {
		// With a null handler, state changes are recorded but never posted.
		this(context, null);
	}


	// Constructor with handler
	public TD4143Connection(Context context, Handler handler) {
 		// With these defaults a write spends 3 × 50 + 100 + 100 = 350 ms in sleeps, and a read
 		// gives up after 500 ms.
 		setTxOneByteDelayInMillis(50);
		setTxCommandDelayInMillis(100);
		setRxTimeoutInMillis(500);
		setRetryTimes(3);

		// Maps UsbUtils device events onto this object: attach sets STATE_CONNECTED, detach runs a
		// full disconnect, and a refused permission sets STATE_CENCEL_PERMISSION.
		this.mUsbUtils = new UsbUtils(context, new ITD4143Conn() {

			@Override
			public void didConnect() {
				setState(STATE_CONNECTED);
			}

			@Override
			public void didDisconnect() {
				disconnect();
			}

			@Override
			public void cancelPermission() {
				setState(STATE_CENCEL_PERMISSION);
			}
		});

		this.mContext = context;
		this.mHandler = handler;
		mState = STATE_NONE;

		// Started last, so any callback it delivers later finds mContext and mHandler already set.
		mUsbUtils.start();
	}

	public void onDestroy() {
		if (mUsbUtils != null) {
			mUsbUtils.stop();
		}
	}


	@Override
	public synchronized void connect() {
		Log.d(TAG, "connect");

		// Cancel any thread attempting to make a connection
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}

		// Start the thread to connect with the given device
		mConnectThread = new ConnectThread();
		mConnectThread.start();
	}

	@Override
	public synchronized void disconnect() {
		Log.d(TAG, "disconnect");

		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}

		// Dropping to STATE_NONE makes any read or write loop in progress throw and end on its
		// next check.
		setState(STATE_NONE);
	}

	/**
	 * Set the current state of the connection
	 * @param state  An integer defining the current connection state
	 */
	private synchronized void setState(int state) {
		Log.d(TAG, "setState() " + mState + " -> " + state);
		mState = state;

		// Give the new state to the Handler so the UI Activity can update
		if(mHandler!=null)
		mHandler.obtainMessage(1, state, -1).sendToTarget();

	}

	public synchronized int getState() {
		return mState;
	}

	/**
	 * While this is true, send and receive throw at once, and read and write loops stop at their
	 * next check.
	 */
	public void setInterrupt(boolean isInterrupt) {
		this.mInterrupted = isInterrupt;
		Log.d(TAG, "interrupt() " + mInterrupted + " -> " + isInterrupt);
	}

	public boolean isInterrupted() {
		Log.d(TAG, "interrupt() " + mInterrupted + " -> " + mInterrupted);

		return mInterrupted;
	}

	/**
	 * @param len expected length of the response
	 */
	@Override
	public int[] receive(int len) {
		// The thread reference is copied under the lock, so the slow polling read runs without
		// blocking connect, disconnect or setState.
		ConnectThread mConnectThread;
		synchronized (this) {
			if (mInterrupted) {
				throw new InterruptSerialPortThreadException();
			}
			if (mState != STATE_CONNECTED) {
				throw new NotConnectSerialPortException();
			}
			mConnectThread = this.mConnectThread;
		}
		// Perform the read unsynchronized
		mConnectThread.setContex(mContext);
		// Returns null on timeout, interrupt or disconnect during the read, because read catches
		// those exceptions.
		return mConnectThread.read(len);
	}

	@Override
	public int[] receive2(int len) { return receive(len); }

	@Override
	public void send(int[] txCmd) {
		ConnectThread r;
		synchronized (this) {
			if (mInterrupted) {
				throw new InterruptSerialPortThreadException();
			}
			if (mState != STATE_CONNECTED) {
				throw new NotConnectSerialPortException();
			}
			r = mConnectThread;
			mConnectThread.setContex(mContext);
		}
		// Perform the write unsynchronized
		r.write(txCmd);
	}

	public void showAlertDialog(Context context, String message) {
		new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, null).show();

	}

	/**
	 * This thread runs during a connection with a remote device. It handles all
	 * incoming and outgoing transmissions.
	 */
	private class ConnectThread extends Thread {
		/**
		 * The first non-null context passed to setContex is kept, and later ones are ignored.
		 */
		private Context context;

		public ConnectThread() {
			Log.d(TAG, "create ConnectedThread");
		}

		public void setContex(Context c) {
			if (context == null) {
				context = c;
			}
		}

		/**
		 * read
		 */
		public int[] read(int len) {
			Log.i(TAG, "Start Receive connected InputStream.");

			int[] rxCmd = null;
			try {
				long begin = System.currentTimeMillis();
				while (!mInterrupted) {
					if (mInterrupted) {
						throw new InterruptSerialPortThreadException();
					}
					if (mState != STATE_CONNECTED) {
						throw new NotConnectSerialPortException();
					}

					int lenRead= mUsbUtils.gRecvData.size();

					long end = System.currentTimeMillis();

					if (lenRead==len) {
						// The buffer is not cleared after a successful read, and the next write
						// clears it before sending.
						rxCmd =changeRxCmdListToArray(mUsbUtils.gRecvData);
						break;
					}


					if (end - begin > getRxTimeoutInMillis() ){
						// Clearing stops the stale values from counting toward the length of the
						// next reply.
						mUsbUtils.gRecvData.clear();  // IMPORTANT!!!!! CLEAR THE DATA IF TIMEOUT!!!

						if (mUsbUtils.gRecvData.size()>0 && lenRead!=len) {
							rxCmd = changeRxCmdListToArray(mUsbUtils.gRecvData);
							throw new MeterCmdWrongException("the return command length is not correct, command length: " + mUsbUtils.gRecvData.size() +
									", return rxCmd: " + MeterCmdService.convertToHexString(rxCmd));
						} else {
							throw new CommunicationTimeoutException();
						}
					}
				}

			} catch (InterruptSerialPortThreadException e) {
				Log.e(TAG, "serial object is interrupt", e);
				rxCmd = null;
			} catch (CommunicationTimeoutException e) {
				Log.e(TAG, "receive time out, and retry", e);
				rxCmd = null;
			} catch (NotConnectSerialPortException e) {
				Log.e(TAG, "serial object is null", e);
				rxCmd = null;
			} catch (MeterCmdWrongException e) {
				Log.e(TAG, "the return command length error, and retry", e);
				rxCmd = null;
			}

			return rxCmd;
		}

		/**
		 * Write to the connected OutStream.
		 *
		 * @param txCmd
		 *            The bytes to write
		 */
		public void write(int[] txCmd) {
			try {
				byte[] buffer = MeterCmdService.intArrayToByteArray(txCmd);
				Log.i(TAG, "clean buffer in InputStream before write data.");
				for (int i = 0; i < 3; i++) {
					if (mInterrupted) {
						throw new InterruptSerialPortThreadException();
					}
					if (mState != STATE_CONNECTED) {
						throw new NotConnectSerialPortException();
					}
					mUsbUtils.gRecvData.clear();
					Thread.sleep(getTxOneByteDelayInMillis());
				}

				Thread.sleep(getTxCommandDelayInMillis());

				Log.i(TAG, "Start write data to connected OutStream.");
				mUsbUtils.sendData(buffer);
				Thread.sleep(getTxCommandDelayInMillis());
			} catch (InterruptSerialPortThreadException e) {
				Log.e(TAG, "Serial port is interrupt", e);
			} catch (InterruptedException e) {
			} catch (NotConnectSerialPortException e) {
				Log.e(TAG, "Serial object is null", e);
			}
		}

		public void cancel() {
		}

		/**
		 * The size is captured first, and the array is filled in the list's iteration order.
		 */
		private int[] changeRxCmdListToArray(List<Integer> rxCmdList) {
			int size = rxCmdList.size();
			int[] rxCmd = new int[size];

			Iterator<Integer> iterator = rxCmdList.iterator();
			for (int i = 0; i < size; i++) {
				rxCmd[i] = iterator.next();
			}

			return rxCmd;
		}

		/**
		 * The thread does nothing except wait for STATE_CONNECTED, then ends. read and write are
		 * called on the caller's thread, not from run.
		 */
		public void run() {
			// Busy-wait until the state becomes STATE_CONNECTED
			while (mState!= STATE_CONNECTED){

			}

		}
	}


}
