/*
 * Unchecked; the Bluetooth connection throws it when it cannot connect or write.
 */
package com.velveria.pclinklibrary.exceptions;

public class NotConnectSerialPortException extends RuntimeException {
}
