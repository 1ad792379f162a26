/*
 * Defines the checked exception that FzudidManager throws when the fzudid is missing or an empty
 * value is set.
 */
package com.elravo.fzmobile.exceptions;

/**
 * The device's fzudid is not known yet or could not be stored.
 */
public class FzudidException extends SdkException {

	private static final long serialVersionUID = 1L;

	public FzudidException(String message) {
		super(message);
	}
}
