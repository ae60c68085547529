package com.velveria.pclinklibrary.usb_cdc;

/**
 * A USB device could not be opened or a transfer to it failed.
 */
public class USBTerminalException extends Exception {

	/**
	 * Checked, so every call that opens or transfers must handle it.
	 */
	public USBTerminalException(String message) {
		super(message);
	}
}
