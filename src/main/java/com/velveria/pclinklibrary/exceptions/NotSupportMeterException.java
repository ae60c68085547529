/*
 * Unchecked exception with no message, fields or constructors of its own.
 */
package com.velveria.pclinklibrary.exceptions;

public class NotSupportMeterException extends RuntimeException {
}
