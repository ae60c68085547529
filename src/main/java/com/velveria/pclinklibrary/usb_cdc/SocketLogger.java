package com.velveria.pclinklibrary.usb_cdc;

import android.util.Log;

/**
 * Debug log of the USB link.
 */
public class SocketLogger {
	private static final String TAG = "SocketLogger";

	public static void debug(String message) {
		// Writes to logcat only, under the tag "SocketLogger".
		Log.d(TAG, message);
	}
}
