/*
 * Wraps the Google Play in-app billing AIDL service behind BillingService, covering binding,
 * launching purchases, fetching product details, listing owned purchases and consuming them.
 * startService binds to the store, and the connection callback resumes the caller only when
 * billing version 3 is supported. startConsumeRequest binds on demand, launches the buy intent and
 * stores the request code, item and listener in fields that handleActivityResult later reads to
 * match the result and report it. Verified purchases whose SKU contains "narrs" or "certificate"
 * are consumed on a worker thread, with the outcome posted back to the listener. queryPurchases
 * walks the owned purchases page by page and caches, per SKU and per user, which ones were already
 * verified.
 */
package me.narr8.billing.service;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.narr8.android.fragment.GlobalMode;
import me.narr8.billing.BillingConsts;
import me.narr8.billing.BillingPurchaseException;
import me.narr8.billing.BillingUtils;
import me.narr8.billing.OnBillingActionFinishedListener;
import me.narr8.billing.StartBillingListener;
import me.narr8.billing.security.BillingSecurity;
import me.narr8.extended.classes.ExActivity;
import me.narr8.models.BillingResult;
import me.narr8.models.Episode;
import me.narr8.models.Purchase;
import me.narr8.models.Serial;
import me.narr8.statistic.Narr8Stat;
import me.narr8.statistic.StatActions;
import me.narr8.statistic.StatReferers;
import me.narr8.utils.Constants;
import me.narr8.utils.IGetObjectController;
import me.narr8.utils.Log;
import me.narr8.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds at most one pending purchase at a time, because each launched purchase flow overwrites the
 * request code, item, listener and type fields.
 */
@Deprecated
class GoogleBillingService implements BillingService {

	private final static String TAG = "NARR8_IAB";

	private Context			context;
	private ServiceConnection		serviceConn;
	/**
	 * Remote billing stub. It is null until onServiceConnected runs, and null again after a
	 * disconnect or stopService. isServiceValid and isBillingSupported check it before use.
	 */
	private IInAppBillingService	service;
	/**
	 * Set only when version 3 in-app billing is reported as supported. stopService unbinds only
	 * while this is true.
	 */
	private boolean			serviceBound;

	/**
	 * Request code of the last launched buy intent, 0 before any launch. handleActivityResult
	 * ignores results that carry any other code.
	 */
	private int								requestCode;
	/**
	 * Receives the outcomes from handleActivityResult and consumeAsync. It is cleared by
	 * stopService.
	 */
	private OnBillingActionFinishedListener	mPurchaseListener;
	private BillingConsts.BillingItem							item;
	/**
	 * Item type handed to the Purchase parsed in handleActivityResult. It is assigned when a buy
	 * intent is launched.
	 */
	private String							purchasingItemType;
	private String publicKey;

	/**
	 * Nothing is bound here; the context is kept for the package name, the package manager and
	 * binding through its application context.
	 */
	public GoogleBillingService(Context context, String publicKey) {
		this.context = context;
		this.publicKey = publicKey;
	}

	/**
	 * Binds to the first service that resolves the billing bind action, made explicit by setting
	 * that service's package. The listener fires only from onServiceConnected and only when
	 * isBillingSupported returns 0. On any other response, on a RemoteException, or when no
	 * service resolves, it is never called and only a log entry is written.
	 */
	@Override
	public void startService(final StartBillingListener onServiceStartedListener) {
		serviceConn = new ServiceConnection() {

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Dropping the stub makes startConsumeRequest bind again on its next call.
				service = null;
				serviceBound = false;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder servicei) {
				service = IInAppBillingService.Stub.asInterface(servicei);

				String packageName = context.getPackageName();
				try {
					// Verify correct billing version is available.
					int response = service.isBillingSupported(3, packageName, "inapp");
					// 0 is the success response. Only then is the service marked bound and the
					// waiting caller resumed.
					if (response == 0) {
						Log.d(TAG, "In-app billing version 3 supported for " + packageName);
						serviceBound = true;
						onServiceStartedListener.callback();
					}
				} catch (RemoteException e) {
					Log.e(TAG, "Error: ", e);
				}
			}

		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Resolves the implicit action so that an explicit package can be set below. When several
		// services match, the first one is used.
		List<ResolveInfo> stores = context.getPackageManager().queryIntentServices(serviceIntent, 0);
		if (!stores.isEmpty()) {
			// service available to handle that Intent; a service is bound by an explicit intent
			serviceIntent.setPackage(stores.get(0).serviceInfo.packageName);
			// Binding goes through the application context, and stopService unbinds through the
			// same context.
			context.getApplicationContext().bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE);
		} else {
			// no service available to handle that Intent
			Log.e(TAG, "Service unavailable.");
		}
	}

	/**
	 * Launches the store purchase UI for the item. The work is wrapped in a StartBillingListener,
	 * so it runs at once when a stub exists or after binding otherwise. Failures to get or send
	 * the buy intent are reported to the listener with a null purchase. Consumption happens later,
	 * in handleActivityResult, not here.
	 */
	@Override
	public void startConsumeRequest(final Activity activity, final BillingConsts.BillingItem item, final int requestCode,
			final OnBillingActionFinishedListener listener, final String extraData) {
		StartBillingListener startBillingListener = new StartBillingListener() {

			@Override
			public void callback() {
				try {
					String inappType = "inapp";
					// Example: an item wrapping a Serial is requested as "subs". An item wrapping
					// anything else, or nothing, is requested as "inapp".
					if (item.getItem() != null && item.getItem() instanceof Serial)
						inappType = "subs";
					Log.w(TAG, String.format(
							"getBuyIntent: \ncode = %d; \npackage = %s;\nsku = %s;\ninappType = %s\nextra = %s;", 3,
							context.getPackageName(), item.getMarketId(), inappType, extraData));
					Bundle buyIntentBundle = service.getBuyIntent(3, context.getPackageName(), item.getMarketId(),
							inappType, extraData);
					int response = BillingUtils.getResponseCodeFromBundle(buyIntentBundle);
					if (response != 0) {
						Log.e(TAG, "Unable to buy item, Error response: " + BillingUtils.getResponseDesc(response));
						BillingResult result = new BillingResult(response,
								"Unable to buy item");
						// For response 3 on a device with no accounts, the result becomes -1005
						// "User canceled." and the full-app market link is opened. If that link is
						// empty, the method returns before notifying the listener.
						if (response == 3) {
							if (AccountManager.get(context).getAccounts().length == 0) {
								result = new BillingResult(-1005, "User canceled.");
								// open browser to download full version
								if (ExActivity.MARKET_LINK_FULL_APP.length() == 0)
									return;

								Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
										.parse(ExActivity.MARKET_LINK_FULL_APP));
								// The browser is started from ExActivity.lastActivity, not from
								// the activity argument.
								ExActivity.lastActivity.startActivity(browserIntent);
							}
						}
						if (listener != null)
							listener.onBillingPurchaseFinished(result, null);
					} else {
						PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
						Log.d(TAG, "Launching buy intent for " + item.getMarketId() + ". Request code: " + requestCode);
						// These fields must be stored before launching. The purchase result
						// arrives later through handleActivityResult, which matches on requestCode
						// and reports to mPurchaseListener.
						GoogleBillingService.this.requestCode = requestCode;
						GoogleBillingService.this.item = item;
						GoogleBillingService.this.mPurchaseListener = listener;
						GoogleBillingService.this.purchasingItemType = "inapp";
						// Uses an empty fill-in Intent and zero flag values. The store's answer
						// reaches that activity's onActivityResult under this requestCode.
						activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(),
								Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
					}
				} catch (IntentSender.SendIntentException e) {
					Log.e(TAG, "SendIntentException while launching purchase flow for sku " + item.getMarketId());
					Log.e(TAG, "Error: ", e);
					// A failed launch is reported as -1004. A failed remote call is reported as
					// -1001 below.
					BillingResult result = new BillingResult(-1004, "Failed to send intent.");
					if (listener != null)
						listener.onBillingPurchaseFinished(result, null);
				} catch (RemoteException e) {
					Log.e(TAG, "RemoteException while launching purchase flow for sku " + item.getMarketId());
					Log.e(TAG, "Error: ", e);
					BillingResult result = new BillingResult(-1001,
							"Remote exception while starting purchase flow");
					if (listener != null)
						listener.onBillingPurchaseFinished(result, null);
				}
			}
		};
		// When no stub exists, binding starts and the purchase runs from the connection callback.
		// If billing turns out unsupported, that callback never fires and the listener hears
		// nothing.
		if (service == null)
			startService(startBillingListener);
		else
			startBillingListener.callback();
	}

	/**
	 * One-time products. The subscription variant below differs only in passing "subs".
	 */
	@Override
	public void getAvailableProducts(Map<String, BillingConsts.BillingItem> items, BillingUtils.GetAvailableItemsCallback callback) {
		getAvailableProducts("inapp", items, callback);
	}

	@Override
	public void getAvailableSubscripions(Map<String, BillingConsts.BillingItem> items, BillingUtils.GetAvailableItemsCallback callback) {
		getAvailableProducts("subs", items, callback);
	}

	/**
	 * Fetches store details for the keys of items, 20 SKUs per getSkuDetails call, synchronously
	 * on the calling thread. Each returned JSON object is written into the matching BillingItem,
	 * and the item is collected in insertion order. The callback gets that map, or null when
	 * nothing matched.
	 */
	public void getAvailableProducts(String innappype, Map<String, BillingConsts.BillingItem> items, BillingUtils.GetAvailableItemsCallback callback) {
		if (innappype == null || innappype.equals(""))
			innappype = "inapp";
		BillingConsts.BillingItem iabItem;
		JSONObject details;
		String sku;

		Map<String, BillingConsts.BillingItem> pList = new LinkedHashMap<String, BillingConsts.BillingItem>();
		ArrayList<String> skuList = new ArrayList<String>();
		skuList.addAll(items.keySet());

		int PAGE_SIZE = 20, page;
		// Ceiling division, for example 45 SKUs: 45/20 = 2, and 2*20 = 40 < 45, so there are 3
		// pages of 20, 20 and 5. With no SKUs there are no pages, and the callback gets null.
		int pices = skuList.size() / PAGE_SIZE;
		if (pices * PAGE_SIZE < skuList.size())
			pices++;

		for (page = 0; page < pices; page++) {
			ArrayList<String> skuPiceList = new ArrayList<String>(PAGE_SIZE);

			for (int i = 0; i < PAGE_SIZE; i++) {
				int index = i + page * PAGE_SIZE;
				// Ends the last, partial page once the flat list runs out.
				if (index >= skuList.size())
					break;
				skuPiceList.add(skuList.get(index));
			}
			Bundle querySkus = new Bundle();
			querySkus.putStringArrayList("ITEM_ID_LIST", skuPiceList);
			try {
				Bundle skuDetails = service.getSkuDetails(3, context.getPackageName(), innappype, querySkus);
				// A missing RESPONSE_CODE counts as 0, and any other code is only logged.
				int response = getResponseCodeFromBundle(skuDetails);
				Log.i(TAG, String.format("Get product list[" + innappype + "] page %d / %d; Response = %d (0 - Succesfuul, other - error)", page + 1, pices, response));
				// Details are read whenever DETAILS_LIST is present, whatever the response code
				// was.
				if (skuDetails.containsKey("DETAILS_LIST")) {
					ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
					if (responseList == null)
						continue;
					for (String thisResponse : responseList) {
						try {
							details = new JSONObject(thisResponse);
							sku = details.getString("productId");
							// Entries for SKUs not in items are dropped. The BillingItem objects
							// passed in are mutated in place.
							if (items.containsKey(sku)) {
								iabItem = items.get(sku);
								iabItem.setData(details);
								if (iabItem.isSaveRawData())
									iabItem.setRawData(details);
								pList.put(sku, iabItem);
							}
						} catch (JSONException e) {
							Log.e(TAG, "Error: ", e);
						}
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Get billing items erorr; page : " + (page + 1), e);
			}
		}

		// An empty result is passed on as null rather than as an empty map.
		if (pList.size() > 0)
			callback.onCallback(pList);
		else
			callback.onCallback(null);
	}

	/**
	 * Synchronous check. It returns false when the service or context is missing, when the remote
	 * call throws, or when the response does not map to RESULT_OK.
	 */
	@Override
	public boolean isBillingSupported() {
		boolean toReturn = false;
		if (this.isServiceValid())
			if (service != null) {
				try {
					int response = service.isBillingSupported(3, context.getPackageName(), "inapp");
					Log.i(TAG, "isBillingSupported response was: " + response);
					toReturn = BillingConsts.ResponseCode.valueOf(response).equals(BillingConsts.ResponseCode.RESULT_OK);
				} catch (RemoteException e) {
					Log.e(TAG, "isBillingSupported response was: RemoteException", e);
				}
			} else
				Log.i(TAG, "isBillingSupported response was: service = null");
		return toReturn;
	}

	/**
	 * Runs consume on a new thread because it makes a remote call. The one outcome is carried in
	 * results to a Runnable posted through a Handler bound to the calling thread.
	 * mPurchaseListener is read when the worker finishes, not when consumption starts.
	 */
	private void consumeAsync(final Purchase purchase) {
		Log.d(TAG, "consumeAsync " + purchase.getSku());
		final List<BillingResult> results = new ArrayList<BillingResult>();
		// new Handler() needs a Looper on the current thread and throws without one. The listener
		// callback therefore runs on the thread that called consumeAsync.
		final Handler handler = new Handler();
		// consume() makes a remote service call, so it runs on a separate
		// thread and the result is posted back through the handler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					consume(purchase);
					results.add(new BillingResult(0, "Successful consume of sku "
							+ purchase.getSku()));
					Log.d(TAG, "consumeAsync " + purchase.getSku() + " succesfull");
				} catch (BillingPurchaseException ex) {
					ex.printStackTrace();
					// A failed consume is reported with the code carried by the exception. The
					// purchase object is passed either way.
					results.add(ex.getResult());
				}
				if (mPurchaseListener != null)
					handler.post(new Runnable() {

						@Override
						public void run() {
							mPurchaseListener.onBillingPurchaseFinished(results.get(0), purchase);
						}
					});
			}
		}).start();
	}

	/**
	 * Synchronous consumption of one purchase. Failures surface as BillingPurchaseException: -1011
	 * when no service is present, -1010 for a type other than "inapp", -1007 for a missing token,
	 * the store's own code when the response is nonzero, and -1001 for a RemoteException.
	 */
	private void consume(Purchase itemInfo) throws BillingPurchaseException {
		if (!this.isServiceValid()) {
			Log.e(TAG, "Service is not available.");
			throw new BillingPurchaseException(-1011, "Service is not available.");
		}
		if (!itemInfo.getItemType().equals("inapp"))
			throw new BillingPurchaseException(-1010, "Items of type '" + itemInfo.getItemType()
					+ "' can't be consumed.");
		try {
			String token = itemInfo.getToken();
			String sku = itemInfo.getSku();
			if (token == null || token.equals("")) {
				Log.e(TAG, "Can't consume " + sku + ". No token.");
				throw new BillingPurchaseException(-1007, "PurchaseInfo is missing token for sku: " + sku
						+ " " + itemInfo);
			}

			Log.e(TAG, "Consuming sku: " + sku);
			// The purchase token, not the SKU, identifies what is consumed.
			int response = service.consumePurchase(3, context.getPackageName(), token);
			if (response == 0)
				Log.d(TAG, "Successfully consumed sku: " + sku);
			else {
				Log.d(TAG, "Error consuming consuming sku " + sku + ". " + BillingUtils.getResponseDesc(response));
				throw new BillingPurchaseException(response, "Error consuming sku " + sku);
			}
		} catch (RemoteException e) {
			throw new BillingPurchaseException(-1001, "Remote exception while consuming. PurchaseInfo: "
					+ itemInfo, e);
		}
	}

	/**
	 * Returns false only for a foreign request code, so other handlers can take it, and true
	 * otherwise. Outcomes: null data gives -1002. An OK result with response 0 goes to signature
	 * verification. An OK result with any other response gives that response. A cancel gives
	 * -1005, and anything else gives -1006. On the verification path the listener is told from the
	 * callback.
	 */
	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != this.requestCode)
			return false;
		if (data == null) {
			Log.e(TAG, "Null data in BillingService activity result.");
			BillingResult result = new BillingResult(-1002, "Null data in BillingService result");
			if (mPurchaseListener != null)
				mPurchaseListener.onBillingPurchaseFinished(result, null);
			return true;
		}
		int responseCode = BillingUtils.getResponseCodeFromIntent(data);
		String purchaseData = data
				.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		Log.w(TAG, String.format(
				"CODE: %d; DATA= %s; SIGN= %s",requestCode,purchaseData,dataSignature));
		if (resultCode == Activity.RESULT_OK && responseCode == 0) {
			// Both strings are needed to build a Purchase, so a missing one is reported as -1008.
			if (purchaseData == null || dataSignature == null) {
				Log.e(TAG, "BUG: either purchaseData or dataSignature is null.");
				BillingResult result = new BillingResult(-1008,
						"IAB returned null purchaseData or dataSignature");
				if (mPurchaseListener != null)
					mPurchaseListener.onBillingPurchaseFinished(result, null);
				return true;
			}
			Purchase purchase = null;
			try {
				// Malformed purchase JSON makes this throw, which is reported below as -1002.
				purchase = new Purchase(purchasingItemType, purchaseData, dataSignature);

				BillingSecurity.verifyPurchase(purchase, new BillingSecurity.IOnVerifyPurchase() {

					@Override
					public void onVerify(Purchase purchase, boolean status) {
						if (!status) {
							String sku = purchase.getSku();
							Log.e(TAG, "Purchase signature verification FAILED for sku " + sku);
							// A failed verification is recorded as a statistics event before -1003
							// is reported with a null purchase.
							Narr8Stat.addEvent(StatActions.NARRS_PURCHASE_SERVER_VALIDATION_FAILED.intValue(), StatReferers.REFERER_ID, StatReferers.POPUP_BANK, ExActivity.FIRST_START);
							BillingResult result = new BillingResult(-1003, "Signature verification failed for sku " + sku);
							if (mPurchaseListener != null)
								mPurchaseListener.onBillingPurchaseFinished(result, null);
						} else {
							Log.d(TAG, "Purchase signature successfully verified.");
							// SKUs containing "narrs" or "certificate" are consumed so they can be
							// bought again. Their success is reported by consumeAsync after the
							// remote call completes.
							if (purchase.getSku().contains("narrs") || purchase.getSku().contains("certificate")) {
								consumeAsync(purchase);
								// On the Amazon target, a certificate whose listener item wraps an
								// Episode also calls buyEpisodeForReal right away, without waiting
								// for consumption.
								if ((purchase.getSku().contains("certificate")) && Constants.Target.AMAZON.isCurrentTarget() && mPurchaseListener != null && mPurchaseListener.getBillingItem().getItem() instanceof Episode)
									GlobalMode.getCatalog().buyEpisodeForReal((Episode)mPurchaseListener.getBillingItem().getItem());
							}else {
								// Any other SKU is reported as success with code 0 and the
								// purchase object, and it stays unconsumed.
								if (mPurchaseListener != null) {
									BillingResult result = new BillingResult(0,
											"Succesfully finished without consuming");
									mPurchaseListener.onBillingPurchaseFinished(result, purchase);
								}
							}
						}
					}
				});
			} catch (JSONException e) {
				Log.e(TAG, "Failed to parse purchase data.");
				Log.e(TAG, "Error: ", e);
				BillingResult result = new BillingResult(-1002, "Failed to parse purchase data.");
				if (mPurchaseListener != null)
					mPurchaseListener.onBillingPurchaseFinished(result, null);
				return true;
			}
		} else if (resultCode == Activity.RESULT_OK) {
			Log.d(TAG, "Result code was OK but in-app billing response was not OK: " + BillingUtils.getResponseDesc(responseCode));
			BillingResult result = new BillingResult(responseCode, "Problem purchashing item.");
			if (mPurchaseListener != null)
				mPurchaseListener.onBillingPurchaseFinished(result, null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			// A cancel is recorded as a statistics event before -1005 is reported.
			Narr8Stat.addEvent(StatActions.NARRS_PURCHASE_CANCELED.intValue(), StatReferers.REFERER_ID, StatReferers.POPUP_BANK, ExActivity.FIRST_START);
			Log.d(TAG, "Purchase canceled - Response: " + BillingUtils.getResponseDesc(responseCode));
			BillingResult result = new BillingResult(-1005, "User canceled.");
			if (mPurchaseListener != null)
				mPurchaseListener.onBillingPurchaseFinished(result, null);
		} else {
			Log.e(TAG, String.format("Purchase failed. Result code: %d. Response: %s",resultCode,BillingUtils.getResponseDesc(responseCode)));
			BillingResult result = new BillingResult(-1006, "Unknown purchase response.");
			if (mPurchaseListener != null)
				mPurchaseListener.onBillingPurchaseFinished(result, null);
		}
		return true;
	}

	@Override
	public void handleBroadcastReceive(int requestCode, int resultCode, Intent data) {

	}

	/**
	 * True only when both the stub and the context are non-null. Both values are logged on every
	 * call.
	 */
	private boolean isServiceValid() {
		boolean toReturn = true;
		Log.d(TAG, String.format("Check service: service = %s; context = %s;", service, context));
		if (service == null || context == null) {
			Log.e(TAG, "BillingService not fully instantiated");
			toReturn = false;
		}
		return toReturn;
	}

	/**
	 * Does nothing unless binding earlier succeeded. Clearing the listener means a purchase result
	 * that arrives afterwards reaches no one.
	 */
	@Override
	public void stopService() {
		if (serviceBound && serviceConn != null) {
			if (context != null)
				context.getApplicationContext().unbindService(serviceConn);
			serviceConn = null;
			service = null;
			mPurchaseListener = null;
			Log.i(TAG, "Stopping Service");
		}
	}

	/**
	 * Handles type inconsistencies of RESPONSE_CODE: the value may arrive as
	 * an Integer or a Long.
	 * 
	 * @param b
	 *            the bundle
	 * @return the response code
	 */
	int getResponseCodeFromBundle(Bundle b) {
		Object o = b.get("RESPONSE_CODE");
		// A missing code is treated as 0, the success value. An unexpected type throws
		// RuntimeException, which callers here catch.
		if (o == null)
			return 0;

		if (o instanceof Integer)
			return ((Integer) o).intValue();

		else if (o instanceof Long)
			return (int) ((Long) o).longValue();

		else
			throw new RuntimeException("Unexpected type for bundle response code: " + o.getClass().getName());

	}

	/**
	 * Queries "inapp" purchases. Any exception, including one from a null stub, is logged and
	 * swallowed, and the int result is discarded.
	 */
	@Override
	public void getPurchases() {
		try {
			queryPurchases(null);
		} catch (Exception e) {
			Log.e(TAG, "Error: ", e);
		}
	}

	@Override
	public void getSubscriptions() {
		try {
			queryPurchases("subs");
		} catch (Exception e) {
			Log.e(TAG, "Error: ", e);
		}
	}

	/**
	 * Requests owned purchases of the given type synchronously, following INAPP_CONTINUATION_TOKEN
	 * until it is null or empty. Each purchase not yet verified for the current user goes to
	 * verifyPurchase, and the callback caches successes and consumes "narrs" and "certificate"
	 * SKUs. Returns the first nonzero store response, -1002 when required lists are missing,
	 * otherwise 0.
	 */
	int queryPurchases(String inappType) throws JSONException, RemoteException {
		// Query purchases
		boolean verificationFailed = false;
		String continueToken = null;

		if (inappType == null)
			inappType = "inapp";
		do {
			Log.w(TAG, String.format(
					"getPurchases: service = %s; code = %d; package = %s; inappType = %s; continue token = %s;", service, 3,
					context.getPackageName(), inappType, continueToken));

			Bundle ownedItems = service.getPurchases(3, context.getPackageName(), inappType, continueToken);

			int response = getResponseCodeFromBundle(ownedItems);
			Log.d(TAG, "Owned items response: " + String.valueOf(response));
			if (response != 0) {
				Log.d(TAG, "getPurchases() failed: " + BillingUtils.getResponseDesc(response));
				return response;
			}
			if (!ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST")
					|| !ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST")
					|| !ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
				Log.e(TAG, "Bundle returned from getPurchases() doesn't contain required fields.");
				return -1002;
			}

			ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

			// The three lists are read in parallel by index, bounded by the size of the data list.
			for (int i = 0; i < purchaseDataList.size(); ++i) {
				String purchaseData = purchaseDataList.get(i);
				String signature = signatureList.get(i);
				String sku = ownedSkus.get(i);
				Log.w(TAG, String.format("PURCHASES: ID=%s; DATA= %s; SIGN= %s",sku,purchaseData,signature));
				// A cache hit means this SKU was verified while the same user id was current.
				// Signing in as another user forces verification again.
				boolean verified = isPurchaseVerifiedOnServer(sku);
				if (sku.contains(".package") && !IGetObjectController.getInstance().getUser().isPackagePurchased(sku))
					verified = false; // package not on the user's account; verify again
				if (!verified) {
					Purchase purchase = new Purchase("inapp", purchaseData, signature);
					BillingSecurity.verifyPurchase(purchase, new BillingSecurity.IOnVerifyPurchase() {

						@Override
						public void onVerify(Purchase purchase, boolean status) {
							if (status) {
								// Only successful verifications are cached, so a failed one is
								// retried on the next query.
								markPurchaseAsVerifiedOnserver(purchase.getSku());
								if (purchase.getSku().contains("narrs") || purchase.getSku().contains("certificate")) {
									// consume purchaes
									consumeAsync(purchase);
								}
							}
						}
					}, true);
				}
			}
			// An absent token ends the loop after this page.
			continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
			Log.d(TAG, "Continuation token: " + continueToken);
		} while (!TextUtils.isEmpty(continueToken));

		return verificationFailed ? -1002 : 0;
	}

	/**
	 * A SKU counts as verified only when the id stored under "isVerified_" plus the SKU equals the
	 * current user id.
	 */
	private boolean isPurchaseVerifiedOnServer(String sku) {
		String lastUid = Utils.getSettingStringByKey("isVerified_" + sku, "");
		return lastUid.equals(getCurrentUserId());

	}
	/**
	 * Overwrites any earlier id, so each SKU remembers only the last user who verified it.
	 * Example: user A verifies X, then user B verifies X, and when A signs back in X is verified
	 * again.
	 */
	private void markPurchaseAsVerifiedOnserver(String sku) {
		String uid = getCurrentUserId();
		String key = "isVerified_" + sku;
		
		Utils.setSettingStringByKey(key, uid);
	}

	/**
	 * Every signed-out session shares the fixed id "unathorized", so verifications made while
	 * signed out are reused by any later signed-out session.
	 */
	private String getCurrentUserId() {
		return ExActivity.AUTHORIZED ? 
						 IGetObjectController.getInstance().getUser().getId():
						 "unathorized";				
	}

}
