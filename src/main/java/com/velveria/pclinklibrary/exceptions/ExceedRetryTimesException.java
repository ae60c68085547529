/*
 * Unchecked and message-less; AndroidBluetoothConnection.receiveUtilLength throws it when
 * ReceiveRxCmd yields null.
 */
package com.velveria.pclinklibrary.exceptions;

public class ExceedRetryTimesException extends RuntimeException {
}
