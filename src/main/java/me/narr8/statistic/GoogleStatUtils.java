/*
 * Reports app activity to Google Analytics, Facebook app events and AppsFlyer, and does nothing
 * while ExActivity.GOD_MODE is set. Every Google Analytics report goes through one lazily created
 * GoogleAnalytics instance and one shared Tracker, both built from ExActivity.lastActivity, so an
 * activity must be recorded there before the first report. Screen reports set the tracker's screen
 * name and then send a screen view hit. Purchases send a transaction hit followed by an item hit
 * under the same order id. Names come from in-app SKUs through getSerialAlias and, in
 * single-serial builds, get a suffix from formatAlias; exceptions are caught and logged rather
 * than passed to the caller.
 */
package me.narr8.statistic;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.facebook.AppEventsConstants;
import com.facebook.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import me.narr8.android.catalog.CatalogData;
import me.narr8.android.catalog.CatalogUtils;
import me.narr8.android.dev.R;
import me.narr8.android.fragments_v2.DialogSerialListFragment;
import me.narr8.android.fragments_v2.SerialFragment;
import me.narr8.billing.BillingConsts;
import me.narr8.billing.BillingUtils;
import me.narr8.extended.classes.ExActivity;
import me.narr8.models.Episode;
import me.narr8.models.NarrMedia;
import me.narr8.models.Purchase;
import me.narr8.models.Serial;
import me.narr8.utils.Constants;
import me.narr8.utils.Log;

public class GoogleStatUtils {
	public static final String TAG = GoogleStatUtils.class.getSimpleName();
	/**
	 * Shared by all callers; getInstance and getTracker create these on first use and nothing
	 * resets them.
	 */
	private static GoogleAnalytics googleAnalytics;
	static Tracker tracker;

	public GoogleStatUtils() {
	}

	public static GoogleAnalytics getInstance() {
		// Log level 0 and a one-second local dispatch period are applied only when the instance is
		// first created.
		if (googleAnalytics == null) {
			googleAnalytics = GoogleAnalytics
					.getInstance(ExActivity.lastActivity.getBaseContext());
			googleAnalytics.getLogger().setLogLevel(0);
			googleAnalytics.setLocalDispatchPeriod(1);
		}
		return googleAnalytics;
	}

	static synchronized Tracker getTracker() {
		// Synchronized so that concurrent first reports build a single tracker; the tracking id
		// comes from the ga_trackingId string resource.
		if (tracker == null) {
			GoogleAnalytics analytics = GoogleStatUtils.getInstance();
			tracker = analytics.newTracker(ExActivity.lastActivity
					.getString(R.string.ga_trackingId));
			tracker.enableAdvertisingIdCollection(true);
		}
		return tracker;

	}

	public static void addToGA_FragmentStart(Fragment fragment) {
		if (!ExActivity.GOD_MODE) {
			try {
			// SerialFragment and DialogSerialListFragment are not reported here. The alias drops
			// every "Fragment" and then every "Dialog", so SettingsDialogFragment becomes
			// "Settings".
			if (!(fragment instanceof SerialFragment) && !(fragment instanceof DialogSerialListFragment)) {
				Tracker ourTracker = getTracker();
				String alias = fragment.getClass().getSimpleName()
						.replaceAll("Fragment", "").replaceAll("Dialog", "");
				Log.w(TAG, "GoogleAnalitics event: activity_start "
						+ formatAlias(alias));
				// The screen name stays on the shared tracker, so it also applies to later hits
				// until another report replaces it.
				ourTracker.setScreenName(formatAlias(alias));
				ourTracker.send(new HitBuilders.ScreenViewBuilder().build());

			}}catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}}
	}
	public static void addToGA_Event(String eventName) {
		if (!ExActivity.GOD_MODE) {
			try {

				Log.w(TAG, "GoogleAnalitics event: "
						+ formatAlias(eventName));
				Tracker ourTracker = getTracker();
				// The given name, after formatAlias, is sent as a screen view.
				ourTracker.setScreenName(formatAlias(eventName));
				ourTracker.send(new HitBuilders.ScreenViewBuilder().build());
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}			

	public static void addToGA_CatalogModeChanged(CatalogUtils catalogUtils) {
		if (!ExActivity.GOD_MODE) {
			try {

				Log.w(TAG, "GoogleAnalitics event: catalog_mode_changed "
						+ formatAlias(catalogUtils.getStatString()));
				Tracker ourTracker = getTracker();
				// The catalog's stat string, after formatAlias, is used as the screen name.
				ourTracker.setScreenName(formatAlias(catalogUtils
						.getStatString()));
				ourTracker.send(new HitBuilders.ScreenViewBuilder().build());
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	public static void addToGA_SerialPopupPageSelected(SerialFragment serialFragment,
			NarrMedia narrMedia) {
		if (!ExActivity.GOD_MODE) {
			try {
				String serialAlias = "";
				// Media other than Episode or Serial returns without sending anything.
				if (narrMedia instanceof Episode) {
					serialAlias = getSerialAlias((Episode)narrMedia);
				} else if (narrMedia instanceof Serial) {
					serialAlias = getSerialAlias((Serial)narrMedia);
				} else
					return;
				// This name skips formatAlias; for example, SerialFragment with alias story gives
				// "Serial : story".
				serialAlias = serialFragment.getClass().getSimpleName()
						.replaceAll("Fragment", "")
						+ " : " + serialAlias;
				Tracker ourTracker = getTracker();
				Log.w(TAG, "GoogleAnalitics event: serial_popup_page_selected "
						+ serialAlias);
				ourTracker.setScreenName(serialAlias);
				ourTracker.send(new HitBuilders.ScreenViewBuilder().build());
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}

	}

	private static String formatAlias(String alias) {
		// The serial's alias is appended only in the SERIAL app type with exactly one serial in
		// CatalogData.serialsMap, so "Settings" becomes "Settings : story"; otherwise the alias is
		// returned unchanged.
		if (Constants.AppType.SERIAL.isCurrentAppType()
				&& CatalogData.serialsMap.size() == 1) {
			alias += " : "
					+ getSerialAlias((Serial) CatalogData.serialsMap.values()
							.toArray()[0]);
		}
		return alias;
	}

	private static String getSerialAlias(Serial serial) {
		// Strips the BUNDLE prefix and the monthly subscription suffix from the SKU, so
		// BUNDLE.story.subscription_1_month gives story; both patterns are treated as regular
		// expressions.
		String sku = serial.getIabInfo().getSku();
		return sku.replaceAll(Constants.BUNDLE + ".", "").replaceAll(
				".subscription_1_month", "");
	}

	private static String getSerialAlias(Episode narrMedia) {
		// The SKU is used only when the episode belongs to a serial that is not fake; otherwise
		// the episode name goes through the same stripping.
		String sku = (narrMedia.getSerial() != null  && !narrMedia.getSerial().isFake() ? narrMedia.getIabInfo().getSku() : narrMedia.getName());
		return sku.replaceAll(Constants.BUNDLE + ".", "").replaceAll(
				".subscription_1_month", "");
	}

	public static void addToGA_EpisodeStart(Activity activity, Episode episode) {
		if (!ExActivity.GOD_MODE) {
			try {
				String episodeName = (episode.getSerial() != null  && !episode.getSerial().isFake() ? episode.getIabInfo().getSku() : episode.getName());
				Tracker ourTracker = getTracker();
				// Only the BUNDLE prefix is removed here, so a subscription suffix would stay in
				// the screen name, which reads "ActivityClass : name".
				episodeName = episodeName.replaceAll(Constants.BUNDLE + ".", "");
				Log.w(TAG, "GoogleAnalitics event: episode_start "
						+ activity.getClass().getSimpleName() + " : "
						+ episodeName);
				ourTracker.setScreenName(activity.getClass().getSimpleName()
						+ " : " + episodeName);
				ourTracker.send(new HitBuilders.ScreenViewBuilder().build());
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	public static void addToGA_Transaction(Purchase purchase, BillingConsts.BillingItem billingItem) {
		// Returns silently when either argument is null.
		if (ExActivity.GOD_MODE || purchase == null || billingItem == null)
			return;

		try {
			String itemId = "";
			String itemName = "";
			double price = 0;
			if (billingItem.getItem() instanceof Episode) {
				Episode ep = (Episode) billingItem.getItem();
				price = ep.getIabInfo().getPrice();
				itemId = "inapp";
				// Alias story and episode 3 give the item name "story.#3"; every item type shares
				// the category "inapp".
				itemName = getSerialAlias(ep) + ".#" + ep.getEpisodeNumber();
			} else if (billingItem.getItem() instanceof me.narr8.models.Package) {
				me.narr8.models.Package pack = (me.narr8.models.Package) billingItem.getItem();
				price = pack.getIabInfo().getPrice();
				itemId = "inapp";
				itemName = pack.getIabInfo().getSku().replaceAll(Constants.BUNDLE, "");
			} else if (billingItem.getItem() instanceof Serial) {
				itemId = "inapp";
				Serial s = (Serial) billingItem.getItem();
				// A serial without in-app info is reported as the VIP subscription, priced by
				// BillingUtils.
				if (s.getIabInfo() == null) {
					price = BillingUtils.getVIPsubscriptionPrice();
					itemName = "VIP";
				} else {
					price = s.getIabInfo().getPrice();
					itemName = "subscription." + getSerialAlias(s);
				}
			} else
				return;

			Log.w(TAG,
					"GoogleAnalitics event: transaction id="
							+ (purchase.getOrderId() == null ? "null" : purchase.getOrderId())
							+ " Order revenue=" + price);

			final Tracker ourTracker = getTracker();
			// Both hits carry the same order id, or the literal text "null" when it is missing, so
			// the item belongs to the transaction. Tax is always 0.4 times the price, so 2.00
			// gives 0.80, and the currency is fixed at USD.
			ourTracker.send(new HitBuilders.TransactionBuilder()
					.setTransactionId(purchase.getOrderId() == null ? "null" : purchase.getOrderId())
					.setAffiliation(Constants.TARGET.toString()).setRevenue(price)
					.setTax(price * 0.4).setShipping(0).setCurrencyCode("USD")
					.build());

			ourTracker.send(new HitBuilders.ItemBuilder()
					.setTransactionId(purchase.getOrderId() == null ? "null" : purchase.getOrderId())
					.setName(itemName).setSku(purchase.getSku()).setCategory(itemId)
					.setPrice(price).setQuantity(1).setCurrencyCode("USD")
					.build());
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	public static void addToFacebook_BuyEpisode(Context context, Episode episode) {
		if (!ExActivity.GOD_MODE) {
			try {
				// The log line comes before the null check, so a null episode still appears in the
				// log as id=null.
				Log.w(TAG,
						"Facebook event: buy_episode id="
								+ (episode == null ? "null" : episode.getId()));
				if (episode == null || episode.getIabInfo() == null)
					return;
				AppEventsLogger logger = AppEventsLogger.newLogger(context);

				Bundle parameters = new Bundle();
			    parameters.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, "USD");
			    parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "episode");
			    parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, episode.getIabInfo().getSku());
			    parameters.putString(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, "1");
			    // The purchased event carries the episode price as its value and the SKU as the
			    // content id.
			    logger.logEvent(AppEventsConstants.EVENT_NAME_PURCHASED, episode.getIabInfo().getPrice(), parameters);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}
	
	public static void addToFlyer_BuyEpisode(Context context, Episode episode) {
		if (!ExActivity.GOD_MODE) {
			try {
				// Only the first episode purchase is sent, as tracked by the firstEpisodeBought
				// preference. The flag is stored before the episode is checked, so a call with a
				// null episode or no in-app info also uses up the first-purchase slot.
				boolean firstEpisodeBought = ExActivity.appDataPreference.getBoolean("firstEpisodeBought", false);
				if (!firstEpisodeBought) {
					ExActivity.appDataPreference.setValue("firstEpisodeBought", true);
					
					Log.w(TAG,
							"AppsFlyer event: first_buy_episode id="
									+ (episode == null ? "null" : episode.getId()));
					AppsFlyerLib.setCurrencyCode("USD");
					if (episode == null || episode.getIabInfo() == null)
						return;
					 
					// The price is sent as its decimal string, so 0.99 becomes "0.99".
					AppsFlyerLib.sendTrackingWithEvent(context.getApplicationContext(), "purchase", String.valueOf(episode.getIabInfo().getPrice()));
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

}
