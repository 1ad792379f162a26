/*
 * Static helpers for the billing flow: they turn response codes into text, read codes from Bundles
 * and Intents, choose a price label, verify purchases through BillingSecurity and read the VIP
 * subscription setting. verifyPurchase reports through the same OnBillingActionFinishedListener
 * that the purchase flow uses.
 */
package me.narr8.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Map;

import me.narr8.billing.BillingConsts.BillingItem;
import me.narr8.billing.security.BillingSecurity;
import me.narr8.billing.service.BillingService;
import me.narr8.extended.classes.ExActivity;
import me.narr8.models.BillingResult;
import me.narr8.models.Purchase;
import me.narr8.statistic.Narr8Stat;
import me.narr8.statistic.StatActions;
import me.narr8.statistic.StatReferers;
import me.narr8.utils.Constants;
import me.narr8.utils.Log;

public class BillingUtils {

	public static String getPackageName(Context context) {
		return context != null ? context.getPackageName() : null;
	}

	/**
	 * Codes at or below -1000 index the helper table by -1000 minus the code; other codes index
	 * the store table directly. For example, -1005 gives index 5, which is -1005:User cancelled,
	 * and 3 gives 3:Billing Unavailable. -1012 falls past the 12 entries and gives -1012:Unknown
	 * Billing Error, and -999 gives -999:Unknown.
	 */
	public static String getResponseDesc(int code) {
		String[] iab_msgs = ("0:OK/1:User Canceled/2:Unknown/" +
				"3:Billing Unavailable/4:Item unavailable/" +
				"5:Developer Error/6:Error/7:Item Already Owned/" +
				"8:Item not owned").split("/");
		String[] iabhelper_msgs = ("0:OK/-1001:Remote exception during initialization/" +
				"-1002:Bad response received/" +
				"-1003:Purchase signature verification failed/" +
				"-1004:Send intent failed/" +
				"-1005:User cancelled/" +
				"-1006:Unknown purchase response/" +
				"-1007:Missing token/" +
				"-1008:Unknown error/" +
				"-1009:Subscriptions not available/" +
				"-1010:Invalid consumption attempt/" +
				"-1011:Service not available").split("/");

		if (code <= -1000) {
			int index = -1000 - code;
			return (0 <= index && index < iabhelper_msgs.length) ? iabhelper_msgs[index] : (String.valueOf(code) + ":Unknown Billing Error");
		} else {
			return (0 <= code && code < iab_msgs.length) ? iab_msgs[code] : (String.valueOf(code) + ":Unknown");
		}
	}

	/**
	 * A missing code counts as 0, which the table above calls OK. A Long is narrowed to int, and
	 * any other type throws.
	 */
	public static int getResponseCodeFromBundle(Bundle b){
		Object o = b.get("RESPONSE_CODE");
		if (o == null) {
			return 0;
		}
		else if (o instanceof Integer) return ((Integer)o).intValue();
		else if (o instanceof Long) return (int)((Long)o).longValue();
		else {
			throw new RuntimeException("Unexpected type for bundle response code: " + o.getClass().getName());
		}
	}

	/**
	 * Follows the same rules as the Bundle version, and an Intent with no extras also gives 0.
	 */
	public static int getResponseCodeFromIntent(Intent i) {
		final Bundle extras = i.getExtras();
		Object o = extras != null ? extras.get("RESPONSE_CODE") : null;
		if (o == null) {
			return 0;
		}
		else if (o instanceof Integer) return (Integer)o;
		else if (o instanceof Long) return (int)(long)(Long) o;
		else {
			throw new RuntimeException("Unexpected type for intent response code: " + o.getClass().getName());
		}
	}

	public static boolean isSandboxPayments() {
		return ExActivity.DEV_MODE;
	}

	/**
	 * Helper methods to define proper item prize. If we have prize from service it has higher priority.
	 * If we have problems to get it from service we will use stored prize for this narr prize
	 * @param item for which prize we will get
	 * @return resulting prize for item
	 */
	public static String getPriceLabel(BillingService billing, BillingItem item) {
		
		// The store price takes priority and the server narr price is the fallback; the result
		// stays empty or null if neither is set.
		String ret = item.getPrice();
		if(TextUtils.isEmpty(ret)) {
			if(item.getNarrPrice()!=null) {
				ret = String.valueOf(item.getNarrPrice());
			}
		}
		
		return ret;
	}	

	public interface GetAvailableItemsCallback {
		void onCallback(Map<String, BillingItem> items);
	}

	/**
	 * Verifies the signature of a purchase and notifies the listener about the result.
	 */
	public static void verifyPurchase(Purchase purchase, OnBillingActionFinishedListener mPurchaseListener, Runnable consumeAction) {
		// On failure the listener gets -1003 with a null purchase, and consumeAction is skipped.
		// On success consumeAction runs first, then the listener gets 0, also with a null
		// purchase.
		BillingSecurity.verifyPurchase(purchase, new BillingSecurity.IOnVerifyPurchase() {
			@Override
			public void onVerify(Purchase purchase, boolean status) {
				if (!status) {
					Log.e("NARR8_IAB", "Purchase signature verification FAILED");
					Narr8Stat.addEvent(StatActions.NARRS_PURCHASE_SERVER_VALIDATION_FAILED.intValue(),
							StatReferers.REFERER_ID,
							StatReferers.POPUP_BANK,
							ExActivity.FIRST_START);

					// execute the listener if we have them
					BillingResult result = new BillingResult(-1003,
							"Signature verification failed");
					if (mPurchaseListener != null) {
						mPurchaseListener.onBillingPurchaseFinished(result, null);
					}
				} else {
					Log.d("NARR8_IAB", "Purchase signature successfully verified.");

					if (consumeAction != null) {
						consumeAction.run();
					}

					if (mPurchaseListener != null) {
						BillingResult result = new BillingResult(0, "Success");
						mPurchaseListener.onBillingPurchaseFinished(result, null);
					}
				}
			}
		});
	}



	// get VIP subscription params from app settings
	public static String getVIPsubscriptionBundle() {
		// The setting has the form name;price, and the default gives Constants.BUNDLE plus
		// .subscription_1_month. Without a semicolon the whole value is the name.
		String postfix = ExActivity.SETTINGS.optString("vip_subscription", "subscription_1_month;10");
		if (postfix.contains(";")) postfix = postfix.split(";")[0];
		return Constants.BUNDLE.concat(".").concat(postfix);
	}

	/**
	 * Parses the text after the semicolon and accepts a decimal comma, so 4,99 becomes 4.99. A
	 * value with no semicolon is parsed whole, and anything that cannot be parsed becomes 10.0.
	 */
	public static Double getVIPsubscriptionPrice() {
		String postfix = ExActivity.SETTINGS.optString("vip_subscription", "subscription_1_month;10");
		Double d;
		try {
			if (postfix.contains(";")) postfix = postfix.split(";")[1];
			d = Double.parseDouble(postfix.replace(",","."));
		} catch (Exception e) {
			d = 10.0;
		}
		return d;
	}
}
