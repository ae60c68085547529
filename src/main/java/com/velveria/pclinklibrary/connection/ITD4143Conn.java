package com.velveria.pclinklibrary.connection;

/**
 * USB events that UsbUtils reports to the TD4143 connection.
 */
public interface ITD4143Conn {
	/**
	 * didConnect and didDisconnect report USB attach and detach as UsbUtils sees them.
	 */
	void didConnect();

	void didDisconnect();

	void cancelPermission();
}
