/*
 * Unchecked exception with no message or fields, so callers need not declare it.
 */
package com.velveria.pclinklibrary.exceptions;

public class CommunicationTimeoutException extends RuntimeException {
}
