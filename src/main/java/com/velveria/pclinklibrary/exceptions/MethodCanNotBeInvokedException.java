/*
 * Unchecked, with a message; GeneralIRTMeter throws it for stored-record reads.
 */
package com.velveria.pclinklibrary.exceptions;

public class MethodCanNotBeInvokedException extends RuntimeException {

	public MethodCanNotBeInvokedException(String message) {
		super(message);
	}
}
