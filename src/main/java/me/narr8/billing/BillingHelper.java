/*
 * Runs in-app purchases: it starts and stops the billing service, loads the product catalog from
 * the server and adds store details to it, and launches narr pack purchases. startBillingService
 * creates the service held in billing. loadProductList then needs that service and a network to
 * fill billingItems, which getNear reads. One shared listener holds the item being bought, so this
 * helper lets only one purchase run at a time; startConsumeRequest arms it, and the result clears
 * it and turns into analytics events, screen refreshes or error dialogs.
 */
package me.narr8.billing;

import java.util.LinkedHashMap;
import java.util.Map;

import me.narr8.android.TargetManager;
import me.narr8.android.fragment.GlobalMode;
import me.narr8.android.fragments_v2.DialogSerialListFragment;
import me.narr8.android.fragments_v2.SerialFragment;
import me.narr8.billing.BillingConsts.BillingItem;
import me.narr8.billing.service.BillingService;
import me.narr8.billing.service.BillingServiceFactory;
import me.narr8.dialogs.DialogCustom;
import me.narr8.extended.classes.ExActivity;
import me.narr8.http.AsyncHttpRequest;
import me.narr8.models.BillingResult;
import me.narr8.models.Purchase;
import me.narr8.statistic.GoogleStatUtils;
import me.narr8.statistic.Narr8Stat;
import me.narr8.statistic.StatActions;
import me.narr8.statistic.StatReferers;
import me.narr8.utils.Constants;
import me.narr8.utils.LoadingListener;
import me.narr8.utils.Log;
import me.narr8.utils.NetUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class BillingHelper {

	/**
	 * Created lazily by startBillingService and set back to null by stopBillingService;
	 * getPurchases assumes it is set.
	 */
	private BillingService billing;
	/**
	 * Products keyed by SKU in server order; null until a store lookup returns items.
	 */
	private Map<String, BillingItem> billingItems = null;

	/**
	 * IAB Listener for purchases made through the IAB API
	 */
	private OnBillingActionFinishedListener mBillingActionFinishedListener
			= new OnBillingActionFinishedListener() {

		// Also acts as the in-progress flag: it is non-null from startConsumeRequest until
		// onBillingPurchaseFinished clears it, and isConsuming blocks a second purchase meanwhile.
		private BillingItem billingItem;
		private LoadingListener loadingListener;

		// Both setters return this, so startConsumeRequest can arm the listener and pass it in one
		// expression.
		@Override
		public OnBillingActionFinishedListener setLoadingListener(LoadingListener loadingListener) {
			this.loadingListener = loadingListener;
			return this;
		}

		@Override
		public OnBillingActionFinishedListener setBillingItem(BillingItem item) {
			this.billingItem = item;
			return this;
		}

		@Override
		public BillingItem getBillingItem() {
			return billingItem;
		}

		@Override
		public boolean isConsuming() {
			return this.billingItem != null;
		}

		@Override
		public void onBillingPurchaseFinished(BillingResult result, Purchase purchase) {
			Log.d("NARR8", "Purchase finished: " + result + ", purchase: " + purchase);
			// stop loading
			if (loadingListener != null) {
				loadingListener.setLoadingInterface(false);
			}

			// update serial
			if (GlobalMode.FRAGMENT_SERIAL.isCurrentMode()) {
				SerialFragment.notifyDataSetChanged();
			}
			if (GlobalMode.FRAGMENT_SERIAL_LIST.isCurrentMode()) {
				DialogSerialListFragment.notifyDataSetChanged();
			}

			// The item is kept for the analytics calls below and cleared before the branching, so
			// the next purchase is unblocked even if a later step throws.
			final BillingItem b = this.billingItem;
			this.billingItem = null;

			// Per getResponseDesc these are unknown error, send intent failed, bad response and
			// unknown purchase response, and they show a dialog. The order of the branches
			// matters: 0 is success, -1005 and -1003 count as cancelled with no dialog, any other
			// isFailure result gets the generic error, and every remaining code is treated as
			// success.
			if (result.getResponse() == -1008
					|| result.getResponse() == -1004
					|| result.getResponse() == -1002
					|| result.getResponse() == -1006) {
				Narr8Stat.addEvent(StatActions.NARRS_PURCHASE_FAILED.intValue(),
						StatReferers.REFERER_ID,
						StatReferers.POPUP_BANK,
						ExActivity.FIRST_START);
				DialogCustom.showErrorDialog(ExActivity.lastActivity, "Error purchasing: " + result);
			} else if (result.getResponse() == 0) {
				GoogleStatUtils.addToGA_Transaction(purchase, b);
				Narr8Stat.addEvent(StatActions.NARRS_PURCHASE_COMPLETED.intValue(),
						StatReferers.REFERER_ID,
						StatReferers.POPUP_BANK,
						ExActivity.FIRST_START);
				Log.d("NARR8", "Purchase successful.");
			} else if (result.getResponse() == -1005
					|| result.getResponse() == -1003) {
				Narr8Stat.addEvent(StatActions.NARRS_PURCHASE_CANCELED.intValue(),
						StatReferers.REFERER_ID,
						StatReferers.POPUP_BANK,
						ExActivity.FIRST_START);
				Log.d("NARR8", "Purchase cancelled.");
			} else if (result.isFailure()) {
				Narr8Stat.addEvent(StatActions.NARRS_PURCHASE_FAILED.intValue(),
						StatReferers.REFERER_ID,
						StatReferers.POPUP_BANK,
						ExActivity.FIRST_START);
				DialogCustom.showErrorDialog(ExActivity.lastActivity, "Error purchasing: " + result);
			} else {
				// billing success
				GoogleStatUtils.addToGA_Transaction(purchase, b);
				Narr8Stat.addEvent(StatActions.NARRS_PURCHASE_COMPLETED.intValue(),
						StatReferers.REFERER_ID,
						StatReferers.POPUP_BANK,
						ExActivity.FIRST_START);
				Log.d("NARR8", "Purchase successful.");
			}
		}
	};

	/**
	 * Returns false when the iab_enabled setting is the string false or when setup throws, and
	 * true once a start was requested. Under OpenIAB the cached service is restarted with the
	 * listener on every call. For other types the service is created and started only on the first
	 * call.
	 */
	public boolean startBillingService(final StartBillingListener listener) {
		boolean result = false;
		try {
			String value = ExActivity.getAppSettingValue("iab_enabled");
			if (value != null && value.equals("false")) {
				// disable billing
			} else {
				if (Constants.PaymentType.OPENIAB.isCurrentPaymentType()) {
					if (this.billing == null) {
						this.billing = BillingServiceFactory.
								getInstance().
								getService(ExActivity.lastActivity.getApplicationContext());
					}
					billing.startService(listener);

					result = true;
				} else {
					if (this.billing == null) {
						this.billing = BillingServiceFactory.getInstance().getService(ExActivity.lastActivity.getApplicationContext());
						this.billing.startService(listener);
					}

					// payment types other than OpenIAB and GP: notify the listener right away
					if (listener != null && !Constants.PaymentType.OPENIAB.isCurrentPaymentType() && !Constants.PaymentType.GP.isCurrentPaymentType()) {
						listener.callback();
					}

					result = true;
				}
			}
		} catch (Exception e) {
			Log.e("NARR8", e.getMessage());
		}
		return result;
	}

	/**
	 * Drops both the service and the cached products, so the next startBillingService builds a
	 * fresh service and the catalog must load again.
	 */
	public void stopBillingService() {
		try {
			if (this.billing != null) {
				this.billing.stopService();
				this.billingItems = null;
				this.billing = null;
			}
		} catch (Exception e) {
			Log.e("NARR8", "Error: " + e.getMessage(), e);
		}
	}

	public void startBillingAndLoadProductList() {
		startBillingService(new StartBillingListener() {
			// Guards against the start callback firing more than once, so the product list loads
			// only once per start.
			private boolean handled = false;
			@Override
			public void callback() {
				if (!handled) {
					handled = true;
					loadProductList(null, null);
				}
			}
		});
	}

	public BillingService getBillingService() {
		return billing;
	}

	public Map<String, BillingItem> getBillingItems() {
		return this.billingItems;
	}

	/**
	 * Returns without doing anything when billing is null or there is no network. onPreExecute
	 * runs only when the server list is fetched. onPostExecute runs after the store lookup, or at
	 * once for unauthorized users.
	 */
	public void loadProductList(final Runnable onPreExecute, final Runnable onPostExecute) {
		if (billing == null || !NetUtils.isNetworkAvailable()) {
			Log.w("NARR8", "SKIP Load product list: billing = " + billing + " isNetworkAvailable = " + NetUtils.isNetworkAvailable());
			return;
		}
		// Unauthorized users get no catalog fetch, but with real payments enabled their existing
		// purchases are still restored.
		boolean flSkipLoading = !ExActivity.AUTHORIZED;
		boolean flRestorePurchases = TargetManager.isRealPaymentsEnabled();
		Log.w("NARR8", "Load product list flSkipLoading = " + flSkipLoading + " flRestorePurchases = " + flRestorePurchases);
		if (flSkipLoading) {
			if (flRestorePurchases) {
				getPurchases();
			}
			if (onPostExecute != null) onPostExecute.run();
		} else {
			if (onPreExecute != null) onPreExecute.run();

			AsyncHttpRequest.HttpJSONResponse callback = new AsyncHttpRequest.HttpJSONResponse() {

				@Override
				public void onResponse(boolean succesfull, JSONObject response) {
					final Map<String, BillingItem> billingItems = succesfull ? getNarrProductList(response) : null;

					// get store details for the NARR8 packages
					Runnable getStoreItems = new Runnable() {
						public void run() {
							try {
								BillingUtils.GetAvailableItemsCallback callback = new BillingUtils.GetAvailableItemsCallback() {
									@Override
									public void onCallback(Map<String, BillingItem> items) {
										if (items != null) {
											BillingHelper.this.billingItems = items;
										}
										// restore purchases
										getPurchases();
										if(onPostExecute!=null) onPostExecute.run();
									}
								};
								if (billingItems != null) {
									billing.getAvailableProducts(billingItems, callback);
								} else {
									getPurchases();
								}
							}catch (Exception e){Log.e("NARR8",e.getMessage(),e);}
						}
					};

					ExActivity.lastActivity.runOnUiThread(getStoreItems);
				}
			};

			AsyncHttpRequest.runNotUI(
					callback,
					Constants.HOST + String.format(urlProducts, ExActivity.getAppLang()),
					null,
					true,
					true
			);
		}
	}

	private static final String urlProducts = "pay/products_list.json?lang=%s";

	/**
	 * Each SKU is Constants.BUNDLE, a dot and the product's bundle field, so bundle narrs_100
	 * gives BUNDLE.narrs_100. A malformed product is logged and skipped on its own. A missing
	 * products array gives an empty map. A repeated SKU replaces the earlier item but keeps its
	 * position.
	 */
	private Map<String, BillingItem> getNarrProductList(JSONObject response) {
		Map<String, BillingItem> billingItems = new LinkedHashMap<>();
		try {
			JSONArray products = response.getJSONArray("products");
			for (int i = 0; i < products.length(); ++i) {
				try {
					String sku = String.format("%s.%s", Constants.BUNDLE, products.getJSONObject(i).getString("bundle"));
					BillingItem billingItem = new BillingItem(products.getJSONObject(i));
					billingItem.setSku(sku);
					billingItems.put(sku, billingItem);
				} catch (Exception e) {
					Log.e("NARR8", "Error: ", e);
				}
			}
		} catch (Exception e) {
			Log.e("NARR8", "Error: " + e.getMessage(), e);
		}
		return billingItems;
	}

	/**
	 * Picks the item with the fewest narrs that still has at least the requested count. If nothing
	 * qualifies, or there is no catalog, it returns null. For example, packs of 50, 100 and 200
	 * with a request of 80 give 100, and a request of 300 gives null. When two items have equal
	 * counts the earlier one wins, because the comparison is strict.
	 */
	public BillingItem getNear(int narrs) {
		if (this.billingItems == null)
			return null;
		BillingItem result = null;
		for (BillingItem billingItem : this.billingItems.values()) {
			if (billingItem.getNarrs() >= narrs) {
				// item with narrs >= narrs
				if (result == null || result.getNarrs() > billingItem.getNarrs()) {
					// this item first, or another with less narrs
					result = billingItem;
				}
			}
		}
		return result;
	}

	/**
	 * Requires billing to be set; restores both one-time purchases and subscriptions.
	 */
	public void getPurchases() {
		Log.w("NARR8", "Restore purchases and subscriptions");
		this.billing.getPurchases();
		this.billing.getSubscriptions();
	}

	/**
	 * Does nothing while a purchase is in progress, so a double tap cannot launch two flows.
	 * Otherwise it shows loading, logs the attempt and arms the shared listener with this item.
	 * The listener turns loading off when the result arrives.
	 */
	public void startConsumeRequest(BillingItem item, LoadingListener loadingListener) {
		if (!mBillingActionFinishedListener.isConsuming()) {
			if (loadingListener != null) {
				loadingListener.setLoadingInterface(true);
			}

			Log.d("NARR8", "Launching purchase flow for NARRS.");
			Narr8Stat.addEvent(StatActions.NARRS_PURCHASE_ATTEMPT.intValue(),
					StatReferers.REFERER_ID,
					StatReferers.POPUP_BANK,
					ExActivity.FIRST_START);

			getBillingService().startConsumeRequest(
					ExActivity.lastActivity,
					item,
					10004,
					mBillingActionFinishedListener.setLoadingListener(loadingListener).setBillingItem(item),
					""
			);
		}
	}

}
