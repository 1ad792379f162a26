/*
 * Purchase is built from the store's raw purchase JSON and signature. The constructor parses the
 * JSON once and keeps orderId, sku and token as separate fields, while getData still returns the
 * original text unchanged. Every field is final except billingItem.
 */
package me.narr8.models;

import me.narr8.billing.BillingConsts;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store purchase: its item type ("inapp", "subs", ...), the purchase JSON the store returned
 * and the store's signature of it. The JSON text is kept as it came, because the server checks
 * the signature against exactly that text.
 */
public class Purchase {

	private final String itemType;
	private final String data;
	private final String signature;

	/**
	 * Derived from the JSON in the constructor; each one is null when its key is missing.
	 */
	private final String orderId;
	private final String sku;
	private final String token;

	/** The item a store flow attached to its purchase; no flow of this build attaches one, so it stays null. */
	private BillingConsts.BillingItem billingItem;

	/**
	 * @throws JSONException when the purchase data is not a JSON object
	 */
	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		this.itemType = itemType;
		this.data = jsonPurchaseInfo;
		this.signature = signature;
		// A malformed string throws here, after the first three fields were assigned, so no
		// Purchase is ever returned for it.
		JSONObject json = new JSONObject(jsonPurchaseInfo);
		// optString with a null fallback gives null, not "", for a missing key.
		this.orderId = json.optString("orderId", null);
		this.sku = json.optString("productId", null);
		// "purchaseToken" is the store's key; "token" is its older name.
		this.token = json.optString("purchaseToken", json.optString("token", null));
	}

	public String getItemType() {
		return itemType;
	}

	public String getData() {
		return data;
	}

	public String getSignature() {
		return signature;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getSku() {
		return sku;
	}

	public String getToken() {
		return token;
	}

	public BillingConsts.BillingItem getBillingItem() {
		return billingItem;
	}

	@Override
	public String toString() {
		// Includes the full purchase JSON, so anything that logs this prints the whole record.
		return "Purchase(type:" + itemType + "):" + data;
	}
}
