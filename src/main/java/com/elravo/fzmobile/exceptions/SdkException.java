/*
 * Defines the SDK's base checked exception, which carries only a message.
 */
package com.elravo.fzmobile.exceptions;

/**
 * A GI center SDK call could not be completed.
 */
public class SdkException extends Exception {

	private static final long serialVersionUID = 1L;

	public SdkException(String message) {
		super(message);
	}
}
