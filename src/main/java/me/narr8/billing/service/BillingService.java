/*
 * Contract for a store billing backend, letting callers drive billing without knowing the store:
 * start and stop the connection, check support, query owned purchases and subscriptions, load
 * available products and subscriptions from keyed maps of billing items through a callback, start
 * a purchase, and route activity results and broadcasts back to the backend.
 */
package me.narr8.billing.service;

import android.app.Activity;
import android.content.Intent;

import java.util.Map;

import me.narr8.billing.BillingConsts;
import me.narr8.billing.BillingUtils;
import me.narr8.billing.OnBillingActionFinishedListener;
import me.narr8.billing.StartBillingListener;

public interface BillingService {

	void stopService();

	void startService(StartBillingListener listener);

	boolean isBillingSupported();

	void getPurchases();

	/**
	 * requestCode is kept for the signature but marked deprecated; completion is reported through
	 * listener.
	 */
	void startConsumeRequest(Activity activity, BillingConsts.BillingItem item, @Deprecated int requestCode,
			OnBillingActionFinishedListener listener, String developerPayload);

	void getSubscriptions();

	boolean handleActivityResult(int requestCode, int resultCode, Intent data);

	void getAvailableProducts(Map<String, BillingConsts.BillingItem> requestProduct, BillingUtils.GetAvailableItemsCallback callback);

	void getAvailableSubscripions(Map<String, BillingConsts.BillingItem> requestSubscriptions, BillingUtils.GetAvailableItemsCallback callback);

	void handleBroadcastReceive(int requestCode, int resultCode, Intent data);

}
