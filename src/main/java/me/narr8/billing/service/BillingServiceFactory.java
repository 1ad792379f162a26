/*
 * Singleton that builds the billing backend for the store selected by Constants.PAYMENT_TYPE.
 * getService clears the held service, then under the instance lock runs the init method for that
 * type, and each method reads its keys through ExActivity.getAppSettingValue. It returns whatever
 * the init method stored in the service field, or null when none was stored. GIPAY runs its own
 * setup and then falls through into the OpenIAB setup.
 */
package me.narr8.billing.service;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import me.narr8.android.dev.R;
import me.narr8.extended.classes.ExActivity;
import me.narr8.utils.Constants;
import me.narr8.utils.IGetObjectController;

public class BillingServiceFactory {
	
	/**
	 * Keys of app settings holding per-store credentials and configuration.
	 */
	private static final String PREF_GI_PROJECT_ID = "gi_project_id";
	private static final String PREF_GI_USER_ID = "gi_user_id";
	private static final String PREF_GI_PROJECT_KEY = "gi_project_key";
	private static final String PREF_GI_PUBLIC_KEY = "gi_public_key";
	private static final String PREF_IAB_KEY = "iab_key";
	private static final String PREF_PAYPAL_MERCHANT_NAME_KEY = "paypal_merchant_name";
	private static final String PREF_PAYPAL_FEE_PAY_SENDER_KEY = "paypal_fee_pay_sender";
	private static final String PREF_PAYPAL_RECEIVER_KEY = "paypal_receiver";
	private static final String PREF_PAYPAL_APP_ID_KEY = "paypal_app_id";
	
	private static final String PREF_TSTORE_APP_ID = "tstore_app_id";
    /**
     * Reset at the start of every getService call.
     */
    private BillingService service = null;
		
	private static BillingServiceFactory instance;

	private BillingServiceFactory() {
		
	}
	
	/**
	 * Created on first use; the second check inside the lock stops two threads that both saw null
	 * from creating two instances.
	 */
	public static BillingServiceFactory getInstance(){
		if(instance == null){
			synchronized (BillingServiceFactory.class) {
				if(instance == null){
					instance = new BillingServiceFactory();
				}
			}
		}
		return instance;
	}
	
		
	/**
	 * Runs the init again on each call instead of reusing a prior service.
	 */
	public BillingService getService(Context context){
		service = null;
		synchronized (this) {
			switch (Constants.PAYMENT_TYPE) {
				case GP:
					initGP(context);
					break;
				case AMAZON:
					initAmazon(context);
					break;
				case TSTORE:
				case TSTORE_DEV:
					initTstore(context);
					break;
				case GIPAY:
					// GIPAY continues into the OpenIAB setup
					initGiPay(context);
				case OPENIAB:
					initOpenIAB(context);
					break;
				// Payment types without a case leave service null.
				default:
					break;
			}
			return service;
		}
	}
	
	private void initGP(Context context) {
		// The same iab_key setting is read by initOpenIAB.
		String publicKey = ExActivity.getAppSettingValue(PREF_IAB_KEY);
		service = new GoogleBillingService(context, publicKey);
	}

	private void initAmazon(Context context) {
	}
	
	
	private void initGiPay(Context context) {
		String s_projectId = ExActivity.getAppSettingValue(PREF_GI_PROJECT_ID);
		// Stays 0 when the setting is missing or not a number, because the parse error is
		// swallowed.
		int projectId = 0;
		try {
			projectId = Integer.parseInt(s_projectId);
		} catch (Exception e) {
		}

		String userId = ExActivity.getAppSettingValue(PREF_GI_USER_ID);
		// Falls back to the current user's id when the setting is null or empty.
		if(TextUtils.isEmpty(userId)){
			userId = IGetObjectController.getInstance().getUser().getId();
		}
		Log.d("NARR8", "init payment " + userId);
		
		String projectKey = ExActivity.getAppSettingValue(PREF_GI_PROJECT_KEY);
		String publicKey = ExActivity.getAppSettingValue(PREF_GI_PUBLIC_KEY);
	}
	
	private void initTstore(Context context) {
		
		String appId = ExActivity.getAppSettingValue(PREF_TSTORE_APP_ID);
	}
	
	private void initOpenIAB(Context context) {
		String publicKey = ExActivity.getAppSettingValue(PREF_IAB_KEY);
		Map<String, String> storeKeys = new HashMap<String, String>();
		if(!TextUtils.isEmpty(publicKey)){
		}
	}
	
	
	@Deprecated
	@SuppressWarnings("unused") 
	private void initPayPal(Context context){
		String appId = ExActivity.getAppSettingValue(PREF_PAYPAL_APP_ID_KEY);
		String merchant = ExActivity.getAppSettingValue(PREF_PAYPAL_RECEIVER_KEY);
		String payPalMerchantName = ExActivity.getAppSettingValue(PREF_PAYPAL_MERCHANT_NAME_KEY);
		// True only for "true" in any letter case; any other value, null included, gives false.
		boolean payPalFeePayer = "true".equalsIgnoreCase(ExActivity.getAppSettingValue(PREF_PAYPAL_FEE_PAY_SENDER_KEY));
		return;
	}
	
	
	/**
	 * Currency code comes from string resources, so it can vary by build or locale.
	 */
	public static String getKOCurrency(Context context){
		return context.getString(R.string.KO_CURRENCY);
	}
}
