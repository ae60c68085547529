/*
 * Unchecked; MeterCmdService throws it, with the reply in hex, for malformed replies.
 */
package com.velveria.pclinklibrary.exceptions;

public class MeterCmdWrongException extends RuntimeException {

	public MeterCmdWrongException(String message) {
		super(message);
	}
}
