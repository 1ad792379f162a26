/*
 * Checked exception that carries a BillingResult; every constructor passes through the
 * (BillingResult, Exception) one, which uses the result's message.
 */
package me.narr8.billing;

import me.narr8.models.BillingResult;

public class BillingPurchaseException extends Exception {
    /**
     * Returned by getResult.
     */
    BillingResult mResult;

    public BillingPurchaseException(BillingResult r) {
	this(r, null);
    }

    public BillingPurchaseException(int response, String message) {
	this(new BillingResult(response, message));
    }

    public BillingPurchaseException(BillingResult r, Exception cause) {
	super(r.getMessage(), cause);
	mResult = r;
    }

    public BillingPurchaseException(int response, String message, Exception cause) {
	this(new BillingResult(response, message), cause);
    }
    
	public BillingResult getResult() {
		return this.mResult;
	}
}
