/*
 * Connects to a meter over a USB serial adapter through PL2303Driver and moves command bytes for
 * the retry loops inherited from AbstractConnection. The constructors open the driver and throw
 * NotConnectSerialPortException when no device enumerates. connect() then starts a ConnectThread
 * that waits for the port, sets the baud rate and reports STATE_CONNECTED. send() and receive()
 * check the interrupt flag and the port under the object lock, then write or read through that
 * thread's methods on the caller's own thread. Both need connect() to have run first, since they
 * use the ConnectThread it creates.
 */
package com.velveria.pclinklibrary.connection;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;

import com.velveria.pclinklibrary.exceptions.CommunicationTimeoutException;
import com.velveria.pclinklibrary.exceptions.InterruptSerialPortThreadException;
import com.velveria.pclinklibrary.exceptions.MeterCmdWrongException;
import com.velveria.pclinklibrary.exceptions.NotConnectSerialPortException;
import com.velveria.pclinklibrary.meter.service.MeterCmdService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tw.com.prolific.driver.pl2303.PL2303Driver;

public class PL2303Connection extends AbstractConnection implements IPL2303Connection {
	private static final String TAG = "PL2303Connection";

	// Constants that indicate the current connection state
	public static final int STATE_PL2303_NULL_EXCEPTION = 5;
	/**
	 * These state values reach the optional Handler as arg1 of a message with what 1.
	 */
	public static final int STATE_CONNECTED_BY_LISTEN_MODE = 4;
	public static final int STATE_CONNECTED = 3; // now connected to a remote
													// device
	public static final int STATE_CONNECTING = 2; // now initiating an outgoing
													// connection
	public static final int STATE_LISTEN = 1; // now listening for incoming
												// connections
	public static final int STATE_NONE = 0; // we're doing nothing

	/**
	 * The driver uses this action string for its USB permission request.
	 */
	private static final String ACTION_USB_PERMISSION = "com.velveria.pclinklibrary.USB_PERMISSION";
	private ConnectThread mConnectThread;
	private int mState;
	private final Handler mHandler;
	private final Context mContext;
	private boolean mInterrupted;
	private String mBaudRate;
	private PL2303Driver mSerial;
	public static final int PL2303_CONNECT_TIMEOUT = 10000;

	/**
	 * With these defaults, sendAndReceive tries at most 4 times, because its loop runs from 0
	 * through mRetryTimes inclusive. Each read waits up to 5000 ms.
	 */
	public PL2303Connection(Context context) {
		setTxOneByteDelayInMillis(50);
		setTxCommandDelayInMillis(100);
		setRxTimeoutInMillis(5000);
		setRetryTimes(3);

		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		mSerial = new PL2303Driver(usbManager, context, ACTION_USB_PERMISSION);
		if (mSerial.isConnected()) {
			// if so, then we're good to go
		} else {
			// Enumeration runs only when the driver is not already connected. If it finds no
			// device, construction fails.
			if (!mSerial.enumerate()) {
				throw new NotConnectSerialPortException();
			}
		}

		if (mSerial.isConnected()) {
			PL2303Driver.BaudRate baud = PL2303Driver.BaudRate.B9600;
			// A null rate selects 9600, and "19200" selects B19200. Any other number, such as
			// "38400", falls back to B9600. A non-numeric string makes Integer.valueOf throw
			// NumberFormatException.
			switch (mBaudRate == null ? 9600 : Integer.valueOf(mBaudRate)) {
				case 9600: baud = PL2303Driver.BaudRate.B9600;break;
				case 19200: baud = PL2303Driver.BaudRate.B19200;break;
				case 115200: baud = PL2303Driver.BaudRate.B115200;break;
				default: baud = PL2303Driver.BaudRate.B9600;
			}
			mSerial.InitByBaudRate(baud);
		}

		this.mContext=context;
		// Without a Handler, setState only logs and records the state.
		this.mHandler=null;
		mState = STATE_NONE;
	}
	/**
	 * Takes the same defaults as the other constructor, but sets no baud rate here;
	 * ConnectThread.run applies it after connect().
	 */
	public PL2303Connection(Context context, Handler handler) {
		setTxOneByteDelayInMillis(50);
		setTxCommandDelayInMillis(100);
		setRxTimeoutInMillis(5000);
		setRetryTimes(3);
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		mSerial = new PL2303Driver(usbManager, context, ACTION_USB_PERMISSION);
		if (mSerial.isConnected()) {
			// if so, then we're good to go
		} else {
			if (!mSerial.enumerate()) {
				throw new NotConnectSerialPortException();
			}
		}

		this.mContext=context;
		this.mHandler=handler;
		mState = STATE_NONE;
	}


	@Override
	public synchronized void connect() {
		Log.d(TAG, "connect");
		// Cancel any thread attempting to make a connection
		if (mConnectThread != null) {
			// cancel() only interrupts the old thread, which ends its wait loop in run(); the
			// mInterrupted flag is left alone.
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

		// The port is ended and the driver cleared before the thread is cancelled, so any later
		// send or receive throws NotConnectSerialPortException.
		if (mSerial != null) {
			if (mSerial.isConnected()) {
				mSerial.end();
			}
			mSerial = null;
		}
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		
		setState(STATE_NONE);
	}

	/**
	 * Takes a decimal string. ConnectThread.run reads it, so it must be set before connect() to
	 * take effect there.
	 */
	public void setBaudRate(String baud) {
		mBaudRate =  baud;
	}


	/**
	 * Set the current state of the connection
	 * @param state  An integer defining the current connection state
	 */
	private synchronized void setState(int state) {
		// The Handler message carries the new state as arg1, with arg2 always -1.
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
	 * While this flag is true, send and receive throw InterruptSerialPortThreadException, read's
	 * loop ends and write stops before its next byte.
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
		ConnectThread mConnectThread;
		synchronized (this) {
			if (mInterrupted) {
				throw new InterruptSerialPortThreadException();
			}
			if (mSerial == null) {
				throw new NotConnectSerialPortException();
			}
			if (!mSerial.isConnected()) {
				throw new NotConnectSerialPortException();
			}
			// The thread reference is copied under the lock, so the read, which can last up to the
			// receive timeout, runs without holding it. This leaves disconnect and getState free
			// meanwhile.
			mConnectThread = this.mConnectThread;
		}
		// Perform the read unsynchronized
		mConnectThread.setContex(mContext);
		return mConnectThread.read(len);
	}

	@Override
	public int[] receive2(int len) {
		// receive2 is the same as receive, so sendAndReceive2 behaves like sendAndReceive.
		return receive(len);
	}

	@Override
	public void send(int[] txCmd) {
		ConnectThread r;
		synchronized (this) {
			if (mInterrupted) {
				throw new InterruptSerialPortThreadException();
			}
			if (mSerial == null) {
				throw new NotConnectSerialPortException();
			}
			if (!mSerial.isConnected()) {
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

			// Each byte is stored as an unsigned int through & 0xff; for example, byte -1 becomes
			// 255.
			List<Integer> rxCmdList = new ArrayList<>();
			int[] rxCmd = null;
			try {
				long begin = System.currentTimeMillis();
				// If the flag is set or the port disappears between polls, the loop ends with
				// rxCmd still null and no exception.
				while (!mInterrupted) {
					if (mSerial == null) {
						break;
					}
					if (!mSerial.isConnected()) {
						break;
					}
					byte[] buffer = new byte[512];

					if (mInterrupted) {
						throw new InterruptSerialPortThreadException();
					}
					if (mSerial == null) {
						throw new NotConnectSerialPortException();
					}
					if (!mSerial.isConnected()) {
						throw new NotConnectSerialPortException();
					}

					int bytesRead = mSerial.read(buffer);
					for (int i=0; i<bytesRead; i++) {
						rxCmdList.add(buffer[i]& 0xff);
					}

					long end = System.currentTimeMillis();
					// Success needs exactly len bytes. With len 8, eight bytes return at once, but
					// nine keep the loop running until the timeout, then throw
					// MeterCmdWrongException. With len 0, success is impossible, so the call
					// always waits for the timeout.
					if (rxCmdList.size() > 0 && rxCmdList.size() == len) {
						rxCmd = changeRxCmdListToArray(rxCmdList);
						break;
					} else if (end - begin > getRxTimeoutInMillis()) {
						if (rxCmdList.size() > 0 && rxCmdList.size() != len) {
							rxCmd = changeRxCmdListToArray(rxCmdList);
							throw new MeterCmdWrongException("the return command length is not correct, command length: " + rxCmdList.size() +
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
				byte[] buf = new byte[1];

				Log.i(TAG, "clean buffer in InputStream before write data.");
				// Three reads discard stale input, with a per-byte delay after each, so the reply
				// read later is not mixed with older bytes.
				for (int i = 0; i < 3; i++) {
					if (mInterrupted) {
						throw new InterruptSerialPortThreadException();
					}
					if (mSerial == null) {
						throw new NotConnectSerialPortException();
					}
					if (!mSerial.isConnected()) {
						throw new NotConnectSerialPortException();
					}
					byte[] cleanBuffer = new byte[512];
					mSerial.read(cleanBuffer);
					Thread.sleep(getTxOneByteDelayInMillis());
				}

				// With the defaults, a 5-byte command takes at least 3×50 + 100 + 5×50 + 100 = 600
				// ms before the reply is read.
				Thread.sleep(getTxCommandDelayInMillis());

				Log.i(TAG, "Start write data to connected OutStream.");
				for (int i=0; i<buffer.length; i++) {

					buf[0] = buffer[i];

					if (mInterrupted) {
						throw new InterruptSerialPortThreadException();
					}
					if (mSerial == null) {
						throw new NotConnectSerialPortException();
					}
					if (!mSerial.isConnected()) {
						throw new NotConnectSerialPortException();
					}
					// Bytes go out one at a time, paced by the per-byte delay.
					mSerial.write(buf);
					Thread.sleep(getTxOneByteDelayInMillis());
				}

				Log.i(TAG, "Send txCmd: " + MeterCmdService.convertToHexString(buffer));

				Thread.sleep(getTxCommandDelayInMillis());
			} catch (InterruptSerialPortThreadException e) {
				Log.e(TAG, "Serial port is interrupt", e);
			} catch (InterruptedException e) {
				Log.e(TAG, "Exception during thread sleep", e);
			} catch (NotConnectSerialPortException e) {
				Log.e(TAG, "Serial object is null", e);
			}
		}

		public void cancel() {
			interrupt();
		}

		/**
		 * The list is copied in order into a plain int array of the same size.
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
		 * Polls at the per-byte delay until the port reports connected. It returns without
		 * changing state if interrupted or if disconnect clears the driver.
		 */
		public void run() {
			// Wait until the serial port is connected
			PL2303Driver serial;
			while ((serial = mSerial) != null && !serial.isConnected()) {
				try {
					Thread.sleep(getTxOneByteDelayInMillis());
				} catch (InterruptedException e) {
					return;
				}
			}
			if (serial == null) {
				return;
			}

			PL2303Driver.BaudRate baud = PL2303Driver.BaudRate.B9600;
			switch (mBaudRate == null ? 9600 : Integer.valueOf(mBaudRate)) {
				case 9600: baud = PL2303Driver.BaudRate.B9600;break;
				case 19200: baud = PL2303Driver.BaudRate.B19200;break;
				case 115200: baud = PL2303Driver.BaudRate.B115200;break;
				default: baud = PL2303Driver.BaudRate.B9600;
			}
			serial.InitByBaudRate(baud);
			// STATE_CONNECTED is set only here, once the baud rate has been applied.
			setState(STATE_CONNECTED);

		}
	}

}
