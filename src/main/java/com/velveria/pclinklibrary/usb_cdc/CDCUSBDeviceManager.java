package com.velveria.pclinklibrary.usb_cdc;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import java.util.Arrays;

/**
 * Talks to a HID USB-to-serial bridge: reports carry a count byte (counting itself) and then the
 * serial bytes; the line coding is set with a HID feature report.
 */
public class CDCUSBDeviceManager {
	private static final int TIMEOUT = 1000;
	private static final int HID_SET_REPORT = 0x09;
	/**
	 * wValue of a HID SET_REPORT carries the report type in its high byte (3 = feature) and the
	 * report id, here 0, in its low byte.
	 */
	private static final int FEATURE_REPORT = 0x0300;

	private final Handler mHandler;
	private UsbDeviceConnection mConnection;
	private UsbInterface mInterface;
	private UsbEndpoint mInEndpoint;
	private UsbEndpoint mOutEndpoint;
	private byte[] mLineCoding = new byte[8];

	public CDCUSBDeviceManager(Context context, Handler handler, UsbManager usbManager) {
		mHandler = handler;
	}

	public Handler getHandler() {
		return mHandler;
	}

	public UsbInterface findHIDInterface(UsbDevice device) {
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_HID) {
				return device.getInterface(i);
			}
		}
		return null;
	}

	/**
	 * Open the device and claim its HID interface; false when it has no interrupt in and out
	 * endpoints.
	 */
	public boolean initDevice(Context context, UsbManager usbManager, UsbDevice device, SerialSettings settings)
			throws USBTerminalException {
		mInterface = findHIDInterface(device);
		if (mInterface == null) {
			return false;
		}
		// Endpoints are sorted by direction only; when several share a direction, the last one
		// found is kept.
		for (int i = 0; i < mInterface.getEndpointCount(); i++) {
			UsbEndpoint endpoint = mInterface.getEndpoint(i);
			if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
				mInEndpoint = endpoint;
			} else {
				mOutEndpoint = endpoint;
			}
		}
		if (mInEndpoint == null || mOutEndpoint == null) {
			return false;
		}
		mConnection = usbManager.openDevice(device);
		// With force set to true, a kernel driver holding the interface is detached so the claim
		// can succeed.
		if (mConnection == null || !mConnection.claimInterface(mInterface, true)) {
			throw new USBTerminalException("can not open " + device.getDeviceName());
		}
		return true;
	}

	/**
	 * Keep the line coding (baud rate, stop bits, parity, data bits) for SetFeatureReport.
	 */
	public void MakeLineControl(byte[] lineCoding) {
		// A copy, so later changes to the caller's array don't alter what SetFeatureReport sends.
		mLineCoding = Arrays.copyOf(lineCoding, lineCoding.length);
	}

	public void SetFeatureReport() throws USBTerminalException {
		// Class request, host to device, recipient interface (0x01), which is why wIndex carries
		// the interface id.
		int sent = mConnection.controlTransfer(UsbConstants.USB_TYPE_CLASS | UsbConstants.USB_DIR_OUT | 0x01,
				HID_SET_REPORT, FEATURE_REPORT, mInterface.getId(), mLineCoding, mLineCoding.length, TIMEOUT);
		if (sent < 0) {
			throw new USBTerminalException("feature report failed");
		}
	}

	public void send(byte[] data) throws USBTerminalException {
		byte[] report = new byte[mOutEndpoint.getMaxPacketSize()];
		// Each report holds at most maxPacketSize - 1 serial bytes after its count byte. With
		// 8-byte packets, 10 bytes go as 7 then 3, with count bytes 8 and 4. Empty data sends no
		// report.
		for (int offset = 0; offset < data.length; offset += report.length - 1) {
			int count = Math.min(report.length - 1, data.length - offset);
			report[0] = (byte) (count + 1);
			System.arraycopy(data, offset, report, 1, count);
			if (mConnection.bulkTransfer(mOutEndpoint, report, report.length, TIMEOUT) < 0) {
				throw new USBTerminalException("send failed");
			}
		}
	}

	/**
	 * One input report, or an empty array when none came in time.
	 */
	public byte[] recv() throws USBTerminalException {
		if (mConnection == null) {
			throw new USBTerminalException("device is closed");
		}
		byte[] report = new byte[mInEndpoint.getMaxPacketSize()];
		int count = mConnection.bulkTransfer(mInEndpoint, report, report.length, TIMEOUT);
		// A timeout and a transfer error both give an empty array, so callers cannot tell them
		// apart.
		return count > 0 ? Arrays.copyOf(report, count) : new byte[0];
	}

	public void close() {
		if (mConnection != null) {
			mConnection.releaseInterface(mInterface);
			mConnection.close();
			// Null marks the device closed; recv then throws, which ends the receive thread.
			// Calling close twice does nothing.
			mConnection = null;
		}
	}
}
