package me.narr8.billing;

import me.narr8.models.BillingResult;
import me.narr8.models.Purchase;
import me.narr8.utils.LoadingListener;

/**
 * Listener that notifies when a purchase finishes. The result object contains
 * details of the operation's success or failure
 */
public interface OnBillingActionFinishedListener {
	/**
	 * result is never null when called from this package. purchase may be null.
	 */
	void onBillingPurchaseFinished(BillingResult result, Purchase purchase);
	OnBillingActionFinishedListener setLoadingListener(LoadingListener loadingListener);
	OnBillingActionFinishedListener setBillingItem(BillingConsts.BillingItem billingItem);
	BillingConsts.BillingItem getBillingItem();
	/**
	 * True while a purchase started through this listener has not finished.
	 */
	boolean isConsuming();
}
