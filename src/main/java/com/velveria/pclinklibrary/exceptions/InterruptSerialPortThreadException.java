/*
 * Unchecked exception carrying no message; only the implicit no-argument constructor exists.
 */
package com.velveria.pclinklibrary.exceptions;

public class InterruptSerialPortThreadException extends RuntimeException {
}
