/*
 * An immutable pair of a response code and a message. A code of 0 means success, and toString adds
 * a readable description of the code from BillingUtils.
 */
package me.narr8.models;

import me.narr8.billing.BillingUtils;

/**
 * The outcome of a billing operation: a store response code (0 = OK) or one of the helper codes
 * of -1000 and below, with a message.
 */
public class BillingResult {

	private final int response;
	private final String message;

	public BillingResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}

	public boolean isFailure() {
		// Any code other than 0 is a failure, including the negative helper codes.
		return response != 0;
	}

	/** e.g. "Unable to buy item (response: 3:Billing Unavailable)" */
	@Override
	public String toString() {
		// The description comes from BillingUtils.getResponseDesc, which must handle both store
		// codes and helper codes.
		return message + " (response: " + BillingUtils.getResponseDesc(response) + ")";
	}
}
