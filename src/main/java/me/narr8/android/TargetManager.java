/*
 * Gathers build-dependent choices keyed on the target, app type and install type held in
 * Constants. These cover push registration, which activity starts the app, and which payment and
 * social features are on. Every method is static and reads global state in Constants, ExActivity
 * and the object controller, so results change when those globals change.
 */
package me.narr8.android;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import me.narr8.android.fragment.ContainerActivity;
import me.narr8.android.push.PushConfiguration;
import me.narr8.android.push.PushController;
import me.narr8.extended.classes.ExActivity;
import me.narr8.utils.Constants;
import me.narr8.utils.IGetObjectController;
import me.narr8.utils.Log;

public class TargetManager {
	private static final String TAG = "NARR8";
	
	/**
	 * Caches the registration id in Constants.PUSH_TOKEN so later calls skip the push controller.
	 * On failure the value read before the call is returned, and it may be empty.
	 */
	public static String getPushID(Context context) {		
		String ret = Constants.PUSH_TOKEN;
		try {
			if (TextUtils.isEmpty(ret)) {
				ret = PushController.getRegistrationId(context);
				Constants.PUSH_TOKEN = ret;
			} 				
		} catch (Exception e) {
			Log.e(TAG, "Error: ", e);
		}
		return ret;
	}
	
	public static void startAppLevelServices(Application app) {
		// AMAZON registers with a default configuration; GP, PRESTIGIO, ASUS and YA also set the
		// URL scheme first. Any other target registers nothing.
		switch(Constants.TARGET) {				
		case AMAZON:
			try {
				PushController.register(app.getApplicationContext(), new PushConfiguration(app.getApplicationContext()));					
			} catch (Exception e) {
				Log.e(TAG, "Error: ", e);	
			}
			break;
		case GP:
		case PRESTIGIO:
		case ASUS:
		case YA:
			try {
				PushConfiguration pushConfig = new PushConfiguration(app.getApplicationContext());					
				pushConfig.setScheme(Constants.SCHEME);					
				PushController.register(app.getApplicationContext(), pushConfig);					
			} catch (Exception e) {
				Log.e(TAG, "Error: ", e);	
			}
			break;
		default:
			break;
		}	
	}
	
	public static void onCreate(Context context) {
		if (Constants.InstallType.PREINSTALL.isCurrentInstallType()) {
			
		}
	}
	
	public static void onDestroy(Context context) {
		if (Constants.InstallType.PREINSTALL.isCurrentInstallType()) {
			
		}
	}
	
	public static void onUserChange() {
		// For preinstall builds or the GP target, restarts billing so the product list reloads for
		// the new user, then refreshes the VIP button.
		if (Constants.InstallType.PREINSTALL.isCurrentInstallType() || Constants.Target.GP.isCurrentTarget())
			try {					
				ExActivity.billingHelper.stopBillingService();
				ExActivity.billingHelper.startBillingAndLoadProductList();
				ContainerActivity.setVIPButton();
				android.util.Log.d(TAG, "Restart payment system");					
			} catch (Exception e) {
				Log.e(TAG, "Error: ", e);	
			}
	}

	public static boolean isStartActivity(ExActivity activity) {
		// Episode apps treat EpisodePlayerSingle as the start activity; others use the splash
		// class reported by the object controller.
		return Constants.AppType.EPISODE.isCurrentAppType() ? activity instanceof EpisodePlayerSingle : activity.getClass() == IGetObjectController.getInstance().getSplashClass();
	}
	
	public static Class getStartActivity() {
		// On a cold start no splash has installed the object controller yet: FullSplash does.
		if (IGetObjectController.getInstance() == null && !Constants.AppType.EPISODE.isCurrentAppType())
			return FullSplash.class;
		return Constants.AppType.EPISODE.isCurrentAppType() ? EpisodePlayerSingle.class : IGetObjectController.getInstance().getSplashClass();
	}
	
	public static Class getPlayerClass() {
		return EpisodePlayer.class;
	}
	
	public static boolean isLocalPushesEnabled() {
		return !Constants.AppType.EPISODE.isCurrentAppType();
	}
	
	public static boolean isRealPaymentsEnabled() {	
		boolean payments = false;
		// The AMAZON case falls through to default's break, so both AMAZON and GP give true.
		if (Constants.PAYMENT_TYPE != Constants.PaymentType.NONE) {
			switch(Constants.TARGET) {	
			case AMAZON:
			case GP:
				payments = true;
			default:
				break;
			}
		}
		return payments;
	}	
	
	public static boolean isNarrsPaymentsEnabled() {		
		boolean payments = false;
		if (Constants.PAYMENT_TYPE != Constants.PaymentType.NONE) {
			// AMAZON depends only on the narrs flag; every other target also needs a positive
			// balance.
			switch(Constants.TARGET) {				
			case AMAZON:
				payments = Constants.NARRS_ENABLED;
				break;
			default:
				payments = IGetObjectController.getInstance().getUser().getBalance() > 0 && Constants.NARRS_ENABLED;
				break;
			}
		}
		return payments;
	}	
	
	public static boolean isNarrsPaymentsEnabled(int narrs) {		
		boolean payments = false;
		if (Constants.PAYMENT_TYPE != Constants.PaymentType.NONE) {
			switch(Constants.TARGET) {				
			case AMAZON:
				// Only AMAZON checks the amount: it requires authorisation and a balance of at
				// least narrs. Example: balance 5 and narrs 8 gives false on AMAZON but true
				// elsewhere when narrs are enabled.
				payments = ExActivity.AUTHORIZED && IGetObjectController.getInstance().getUser().getBalance() >= narrs && Constants.NARRS_ENABLED;
				break;
			default:
				payments = IGetObjectController.getInstance().getUser().getBalance() > 0 && Constants.NARRS_ENABLED;
				break;
			}
		}
		return payments;
	}	
	
	public static boolean isGPlusEnabled() {
		return Constants.GPLUS_ENABLED;
	}
	
	public static boolean isVKenabled() {
		// VK is on only when the UI language is ru and the app type is not KIDS_DISNEY.
		return ExActivity.getAppLang().equals("ru") && !Constants.isCurrentAppType(Constants.AppType.KIDS_DISNEY);
	}

	public static boolean isTweetsEnabled() {		
		return !Constants.isCurrentAppType(Constants.AppType.KIDS_DISNEY);
	}

}
