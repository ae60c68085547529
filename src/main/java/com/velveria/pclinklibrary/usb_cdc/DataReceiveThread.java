/*
 * Polls on its own thread: each recv blocks for up to the manager's one-second timeout, so an
 * interrupt is noticed within about that long, and any exception, such as recv after close, ends
 * the thread.
 */
package com.velveria.pclinklibrary.usb_cdc;

import android.content.Context;

import com.velveria.pclinklibrary.constant.PCLinkLibraryConstant;
import com.velveria.pclinklibrary.meter.service.MeterCmdService;

/**
 * Reads the device's input reports until interrupted and hands each one to the device
 * manager's handler as a MESSAGE_TOAST (5) message.
 */
public class DataReceiveThread extends Thread {
	private final CDCUSBDeviceManager mDeviceManager;
	private final boolean mEnableFileLogging;

	public DataReceiveThread(Context context, CDCUSBDeviceManager deviceManager, boolean enableFileLogging) {
		mDeviceManager = deviceManager;
		mEnableFileLogging = enableFileLogging;
	}

	@Override
	public void run() {
		while (!isInterrupted()) {
			try {
				byte[] data = mDeviceManager.recv();
				// An empty array means the read timed out with no report, so nothing is posted.
				if (data.length > 0) {
					if (mEnableFileLogging) {
						SocketLogger.debug("recv: " + MeterCmdService.convertToHexString(data));
					}
					mDeviceManager.getHandler().obtainMessage(PCLinkLibraryConstant.MESSAGE_TOAST, data).sendToTarget();
				}
			} catch (USBTerminalException e) {
				SocketLogger.debug("receive stopped: " + e.getMessage());
				return;
			}
		}
	}
}
