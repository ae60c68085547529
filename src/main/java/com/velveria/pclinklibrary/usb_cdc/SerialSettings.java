package com.velveria.pclinklibrary.usb_cdc;

import android.content.SharedPreferences;

/**
 * Settings of the USB serial link, kept in the "cdc_settings" preferences.
 */
public class SerialSettings {
	/**
	 * Defaults used when the preferences lack a key; loadPreferences keeps the current value as
	 * the fallback.
	 */
	public int baudRate = 19200;
	public boolean enableFileLogging = false;

	public void loadPreferences(SharedPreferences prefs) {
		baudRate = prefs.getInt("baud_rate", baudRate);
		enableFileLogging = prefs.getBoolean("enable_file_logging", enableFileLogging);
	}

	@Override
	public String toString() {
		return "baudRate=" + baudRate + ", enableFileLogging=" + enableFileLogging;
	}
}
