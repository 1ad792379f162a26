/*
 * Fetches the catalog, user profile, banners, fan books, games, packages, read marks, settings and
 * daily bonus from the server as JSON. Each successful result is stored into CatalogData, the user
 * object or ExActivity fields, and the outcome is then passed to a caller's callback carried as
 * the tag of a TaggedHttpJSONResponse. For store prices, restoreMarketPrices applies prices cached
 * in SharedPreferences and collects the items whose cache is older than a day.
 * loadCatalogMarketPrices then groups those items by price key and queries the billing service on
 * a new thread. The prices it returns are written back onto the items and into preferences.
 * Catalog and package loads start that price refresh once their data is stored.
 */
package me.narr8.android.catalog;

import android.content.SharedPreferences;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import me.narr8.android.TargetManager;
import me.narr8.android.fragment.GlobalMode;
import me.narr8.android.fragments_v2.SerialFragment;
import me.narr8.billing.BillingConsts;
import me.narr8.billing.BillingUtils;
import me.narr8.billing.service.BillingService;
import me.narr8.dialogs.DialogDailyBonus;
import me.narr8.dialogs.DialogTokenUpd;
import me.narr8.extended.classes.ExActivity;
import me.narr8.http.AsyncHttpRequest;
import me.narr8.models.Episode;
import me.narr8.models.NarrMedia;
import me.narr8.models.Serial;
import me.narr8.statistic.DeviceInfoReports;
import me.narr8.utils.Constants;
import me.narr8.utils.IGetObjectController;
import me.narr8.utils.Log;
import me.narr8.utils.Utils;
import me.narr8.utils.freegold.FreeGoldController;

import org.json.JSONException;
import org.json.JSONObject;

public class CatalogNet {

	/**
	 * Relative URL templates: CatalogUtils.fullUrl turns each into a full URL, and String.format
	 * fills %s with the app language.
	 */
	public static final String urlSettings = "application/settings.json?lang=%s";
	private static final String urlGames = "application/games.json?lang=%s";
	private static final String urlBanners = "application/banner.json?lang=%s";
	private static final String urlPacks = "package/list.json?lang=%s";
	private static final String urlReadMarks = "user/read_episodes.json";
	private static final String urlCheckBonus = "user/check_bonus.json?lang=%s";
	
	/**
	 * The %d slots take the video quality and then 1 or 0 for the slow-device and bad-resolution
	 * flags.
	 */
	private static final String urlMySerials = "user/me.json?advanced=1&lang=%s&video_q=%d&slow_device=%d&bad_resolution=%d";
	private static final String urlMyFanBooks = "user/books.json?lang=%s";
	
	/**
	 * Both preference keys are formatted with the item id joined to its price key, so id "12" with
	 * price key "p1" gives "epMarketInfo_12p1" and "epMarketDate_12p1".
	 */
	private static final String PREF_EPISODE_MARKET_INFO = "epMarketInfo_%s";
	private static final String PREF_EPISODE_MARKET_DATE = "epMarketDate_%s";
	/**
	 * 86400 seconds, one day; a cached price younger than this is not requested from the store
	 * again.
	 */
	private static final int ACTUAL_MARKET_RANGE = 60 * 60 * 24;//sec 
	
	/**
	 * When DeviceInfoReports reports that info must be sent for the current authorization state,
	 * the runnable is handed to sendInfo instead of being run here; otherwise it runs at once on
	 * the calling thread.
	 */
	public static void loadDataInRunnable(final Runnable run)
	{
		if(DeviceInfoReports.needSendInfo(ExActivity.AUTHORIZED))
			DeviceInfoReports.sendInfo(run);
		else
			run.run();
	}
	
	/**
	 * silentMode is passed inverted to runNotUI; the caller's callback is reached through
	 * execTagCallback after the data is stored, and on failure too.
	 */
	public static void loadCatalog(boolean silentMode, AsyncHttpRequest.TaggedHttpJSONResponse response)
	{
		AsyncHttpRequest.runNotUI(new AsyncHttpRequest.TaggedHttpJSONResponse(response) {
			@Override
			public void onResponse(boolean succesfull, JSONObject response) {
				if(succesfull)
				{
					// The catalog must be stored first, because restoreMarketPrices walks
					// CatalogData.serialsMap to decide which prices to fetch.
					CatalogData.setCatalogData(response);
					loadCatalogMarketPrices();
				}
				execTagCallback(this, succesfull, response);
			}
		}, getCatalogUrl(), null, !silentMode, true);
	}
	
	/**
	 * phone is formatted with %s, so it carries the string form of isCurrentDeviceType's result,
	 * while retina is sent as 1 or 0.
	 */
	public static String getUrlMySerials()
	{
		StringBuilder url = new StringBuilder();
		url.append(String.format(CatalogUtils.fullUrl(urlMySerials), ExActivity.getAppLang(), ExActivity.VIDEO_QUALITY, ExActivity.SLOW_DEVICE ? 1 : 0, ExActivity.BAD_RESOLUTION ? 1 : 0));
		url.append(String.format("&phone=%s&retina=%d", Constants.DeviceType.PHONE.isCurrentDeviceType(), Constants.RETINA ? 1 : 0));
		return url.toString();
	}
	
	/**
	 * The response may wrap the profile in a "user" object; when it does, the inner object is
	 * stored and is also what the caller's callback receives.
	 */
	public static void loadMySerials(boolean silentMode, AsyncHttpRequest.TaggedHttpJSONResponse response)
	{	
		AsyncHttpRequest.runNotUI(new AsyncHttpRequest.TaggedHttpJSONResponse(response) {
			@Override
			public void onResponse(boolean succesfull, JSONObject response) {
				if(succesfull)
					try{
						if(response.has("user"))
							response = response.getJSONObject("user");
						IGetObjectController.getInstance().getUser().setData(response);
						
						// Only responses carrying "updateTokens" go through the token time-out
						// check.
						if(response.has("updateTokens"))
							DialogTokenUpd.checkTokenTimeOut(response);
					}catch (JSONException e) {
						Log.e("NARR8","Error: ",e);
					}
				execTagCallback(this, succesfull, response);
			}
		}, getUrlMySerials(), null, !silentMode, true);
	}
	
	/**
	 * Uses the same URL as loadMySerials but with a null tag, so execTagCallback does nothing and
	 * results reach only the offer listener and the serial screen.
	 */
	public static void updateUserData(boolean silentMode, final FreeGoldController.OfferCompleteListener offerCompleteListener)
	{
		AsyncHttpRequest.runNotUI(new AsyncHttpRequest.TaggedHttpJSONResponse(null) {
			@Override
			public void onResponse(boolean succesfull, JSONObject response) {
				if(succesfull)
				{
					try{
						if(response.has("user"))
							response = response.getJSONObject("user");
						IGetObjectController.getInstance().getUser().setData(response);
						// The listener is called only after setData returns without a
						// JSONException.
						if(offerCompleteListener != null)
							offerCompleteListener.onComplete();
						
						// The serial fragment is refreshed only while it is the current mode, and
						// the refresh is posted to the last activity's UI thread.
						if(GlobalMode.FRAGMENT_SERIAL.isCurrentMode())
							ExActivity.lastActivity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {	
									SerialFragment.notifyDataSetChanged();
								}
							});
						
						
					}catch (JSONException e) {
						Log.e("NARR8","Error: ",e);

					}
				}
				execTagCallback(this, succesfull, response);
			}
		}, getUrlMySerials(), null, !silentMode, true);
	}
	
	public static void loadBanners(boolean silentMode, AsyncHttpRequest.TaggedHttpJSONResponse response)
	{
		AsyncHttpRequest.runNotUI(new AsyncHttpRequest.TaggedHttpJSONResponse(response) {
			@Override
			public void onResponse(boolean succesfull, JSONObject response) {
				if(succesfull)
					CatalogData.setBannerData(response);
				execTagCallback(this, succesfull, response);
			}
		}, String.format(CatalogUtils.fullUrl(urlBanners), ExActivity.getAppLang()), null, !silentMode, true);
	}
	
	/**
	 * Without authorization no request is made and the caller's callback is never invoked;
	 * loadReadMarks and checkBonus behave the same way.
	 */
	public static void loadMyFanBooks(boolean silentMode, AsyncHttpRequest.TaggedHttpJSONResponse response)
	{	
		if(ExActivity.AUTHORIZED)
			AsyncHttpRequest.runNotUI(new AsyncHttpRequest.TaggedHttpJSONResponse(response) {
				@Override
				public void onResponse(boolean succesfull, JSONObject response) {
					if(succesfull)
						CatalogData.setMyFanBooksData(response);
					execTagCallback(this, succesfull, response);
				}
			}, String.format(CatalogUtils.fullUrl(urlMyFanBooks), ExActivity.getAppLang()), null, !silentMode, true);
	}

	/**
	 * Unlike the runNotUI loaders, this one uses run with four arguments and no silent-mode flag.
	 */
	public static void loadGames(AsyncHttpRequest.TaggedHttpJSONResponse response)
	{
		AsyncHttpRequest.run(new AsyncHttpRequest.TaggedHttpJSONResponse(response) {
			@Override
			public void onResponse(boolean succesfull, JSONObject response) {
				if(succesfull) 
				{
					CatalogData.setGamesData(response);
				}
				execTagCallback(this, succesfull, response);
			}
		}, String.format(CatalogUtils.fullUrl(urlGames), ExActivity.getAppLang()), null, false);
	}
	
	public static void loadPacks(AsyncHttpRequest.TaggedHttpJSONResponse response)
	{
		AsyncHttpRequest.run(new AsyncHttpRequest.TaggedHttpJSONResponse(response) {
			@Override
			public void onResponse(boolean succesfull, JSONObject response) {
				if(succesfull) 
				{
					CatalogData.setPacksData(response);
					// the packages are new objects: they take their store prices again
					loadCatalogMarketPrices();
				}
				execTagCallback(this, succesfull, response);
			}
		}, String.format(CatalogUtils.fullUrl(urlPacks), ExActivity.getAppLang()), null, false);
	}
	
	public static void loadReadMarks(AsyncHttpRequest.TaggedHttpJSONResponse response)
	{
		if(ExActivity.AUTHORIZED)
			AsyncHttpRequest.run(new AsyncHttpRequest.TaggedHttpJSONResponse(response) {
				@Override
				public void onResponse(boolean succesfull, JSONObject response) {
					if(succesfull) 
					{
						CatalogData.setEpisodeMarks(response, false);
					}
					execTagCallback(this, succesfull, response);
				}
			}, CatalogUtils.fullUrl(urlReadMarks), null, false);
	}

	/**
	 * The caller's callback runs before the settings are applied, so it sees ExActivity.SETTINGS
	 * as it was before this response.
	 */
	public static void loadSettings(AsyncHttpRequest.TaggedHttpJSONResponse response)
	{
		AsyncHttpRequest.runNotUI(new AsyncHttpRequest.TaggedHttpJSONResponse(response) {
			
			@Override
			public void onResponse(boolean succesfull, JSONObject response) {
				execTagCallback(this, succesfull, response);
				// On failure, the config saved by an earlier successful load under "appConfig" is
				// parsed and used for the update check and local notifications.
				if(!succesfull)
				{
					try {
						String settings = ExActivity.appDataPreference.getString("appConfig");
						if(!settings.equals(""))
						{
							JSONObject data = new JSONObject(settings);
							CatalogUtils.checkAppUpdate(data);
							ExActivity.lastActivity.startLocalNotificationsService(data);
						}
					} catch (Exception e1) {
						Log.e("NARR8","Error: ",e1);

					}
					
				}
				else
				{
					try {
						
						// SETTINGS and the saved config are set first, so they keep the new
						// response even if a later line in this block throws.
						ExActivity.SETTINGS = response;
						ExActivity.appDataPreference.setValue("appConfig", response.toString());
						// The match is a substring test on the lower-cased device name. For a list
						// "abc,xyz", devices named "xyz" and "xy" both count as slow.
						ExActivity.SLOW_DEVICE = response.getString("bad_html_devices").contains(Build.DEVICE.toLowerCase());
						// A missing "bad_html_devices" throws in the line above, which skips this
						// link, restoreEngines, the update check and notifications.
						ExActivity.MARKET_LINK_FULL_APP = response.has("market_link_fullapp") ? response.getString("market_link_fullapp") :  "market://details?id=me.narr8.android";
						ExActivity.restoreEngines();
						CatalogUtils.checkAppUpdate(response);
						ExActivity.lastActivity.startLocalNotificationsService(response);
						
					} catch (Exception e) {
						Log.e("NARR8","Error: ",e);
					}
					// These two calls sit outside the try, so they run even when applying the
					// response failed.
					CatalogData.readSettingsFlags();
					ExActivity.downloadEngines();
				}
			}
		}, String.format(CatalogUtils.fullUrl(urlSettings), ExActivity.getAppLang()), null, false, true);
	}
	
	public static void checkBonus()
	{
		if(ExActivity.AUTHORIZED)
			AsyncHttpRequest.run(new AsyncHttpRequest.HttpJSONResponse() {
				
				@Override
				public void onResponse(boolean succesfull, JSONObject response) {
					// The daily bonus dialog is built only when narrs are enabled, and it is shown
					// only when it reports a bonus is available.
					if(succesfull && Constants.NARRS_ENABLED)
					{
						DialogDailyBonus bonus = new DialogDailyBonus(ExActivity.lastActivity ,response);
						if (bonus.isBonusAvialable()) bonus.show();						
					}
					
				}
			}, String.format(CatalogUtils.fullUrl(urlCheckBonus), ExActivity.getAppLang()), null, false);
	}
	
	
	/**
	 * The tag must be an HttpJSONResponse, or the cast throws ClassCastException; a null tag is
	 * skipped.
	 */
	private static void execTagCallback(AsyncHttpRequest.TaggedHttpJSONResponse onResponse, boolean succesfull, JSONObject response)
	{
		if(onResponse.tag != null)
			((AsyncHttpRequest.HttpJSONResponse) onResponse.tag).onResponse(succesfull, response);
	}
	
	private static String getCatalogUrl()
	{
		StringBuilder url = new StringBuilder();
		// GOD_MODE switches to the content_list endpoint; Constants.HOST is prefixed directly here
		// instead of going through CatalogUtils.fullUrl.
		url.append(String.format("%s%s?lang=%s&video_q=%d&slow_device=%d&bad_resolution=%d", Constants.HOST, ExActivity.GOD_MODE ? "content/content_list.json" : "content/list.json", ExActivity.getAppLang(), ExActivity.VIDEO_QUALITY, ExActivity.SLOW_DEVICE ? 1 : 0, ExActivity.BAD_RESOLUTION ? 1 : 0));
		url.append(String.format("&phone=%s&retina=%d", Constants.DeviceType.PHONE.isCurrentDeviceType(), Constants.RETINA ? 1 : 0));
		return url.toString();
	}
	
	public static void loadCatalogMarketPrices()
	{
		
		final Map<String, NarrMedia> itemsForLoad = restoreMarketPrices(); 
		// Nothing is fetched when real payments are disabled (null), when every cached price is
		// still fresh (empty), or when no billing service exists yet.
		if(itemsForLoad == null || itemsForLoad.size() == 0)
			return;
		if(ExActivity.billingHelper.getBillingService() == null)
			return;
		final Map<String, ArrayList<NarrMedia>> pricesMap = new LinkedHashMap<String, ArrayList<NarrMedia>>();
		final Map<String, BillingConsts.BillingItem> billingProductsItems = new LinkedHashMap<String, BillingConsts.BillingItem>();
		final Map<String, BillingConsts.BillingItem> billingSubsItems = new LinkedHashMap<String, BillingConsts.BillingItem>();
		final ArrayList<String> priceMapItems = new ArrayList<String>();
		final HashMap<String, Serial> subsForLoad = new HashMap<String, Serial>();
		// First pass: serials are queried as subscriptions, one billing item per SKU, and kept in
		// subsForLoad for the subscription callback.
		for(String sku : itemsForLoad.keySet())
		{
			NarrMedia item = itemsForLoad.get(sku);
			if(item instanceof Serial)
				try{
					BillingConsts.BillingItem billingItem = new BillingConsts.BillingItem(null);
					billingItem.setSku(sku);
					billingItem.setSaveRawData(true);
					billingSubsItems.put(sku, billingItem);
					subsForLoad.put(sku, (Serial)item);
				}catch (Exception e) {
					Log.e("NARR8", "Billing subs init erorr", e);
				}
		}
		
		// Second pass: the remaining items are grouped by price key, and only the first SKU seen
		// for each key is queried. With episodes A and B sharing key "tier1", A's SKU is requested
		// and B is only added to the "tier1" list.
		for(String sku : itemsForLoad.keySet())
		{
			NarrMedia item = itemsForLoad.get(sku);
			if(item instanceof Serial)
				continue;
			String priceKey = item.getIabInfo().getPriceKey();
			boolean addItem = !pricesMap.containsKey(priceKey);
			// A key already in pricesMap is queried again for an Episode or Package only if an
			// earlier billing item for it failed to build and so never reached priceMapItems.
			if(!addItem)
			{
				if(item instanceof Episode)
					addItem = !priceMapItems.contains(priceKey);
				if(item instanceof me.narr8.models.Package)
					addItem = !priceMapItems.contains(priceKey);
			}
			if(addItem)
			{
				Log.w("NARR8", String.format("Add price key %s for; Episode %s", priceKey, sku));
				
				if(!pricesMap.containsKey(priceKey))
					pricesMap.put(priceKey, new ArrayList<NarrMedia>());
				
				try{
					BillingConsts.BillingItem billingItem = new BillingConsts.BillingItem(null);
					
					billingItem.setSku(sku);
					billingItem.setSaveRawData(true);
					billingProductsItems.put(sku, billingItem);
					priceMapItems.add(priceKey);
				}catch (Exception e) {
					Log.e("NARR8", "Billing item init erorr", e);				
				}
			}
			// Every non-serial item joins its price-key group, whether or not its own SKU is
			// queried.
			pricesMap.get(priceKey).add(item);
		}
		
		// The billing queries run off the calling thread; both callbacks read the maps built
		// above, which are not changed after this point.
		new Thread(new Runnable() {
			
			private BillingUtils.GetAvailableItemsCallback subsCallback = new BillingUtils.GetAvailableItemsCallback() {
				@Override
				public void onCallback(Map<String, BillingConsts.BillingItem> items) {
					Log.w("NARR8", "billing items " + items);
					if(items == null)
						return;
					SharedPreferences.Editor editor = Utils.getSharedPreferecesEditor();
					try{
						for(String sku : items.keySet())
						{
							try{
								if(items.containsKey(sku) && subsForLoad.containsKey(sku))
								{
									NarrMedia item = subsForLoad.get(sku);
									// The price comes from the "price" field of the item's raw
									// store data, which the setSaveRawData(true) calls above ask
									// billing to keep.
									setMarketPrice(item, items.get(sku).getRawData().optString("price"), editor);
								}
							}catch (Exception e) {
								Log.e("NARR8", "Billing setup serial price error", e);
							}
						}
					}catch (Exception e) {
						Log.e("NARR8", "Billing setup serials price error", e);
					}
					finally{
						// Committing in finally keeps the prices already applied even when a later
						// SKU fails.
						editor.commit();
					}
					
					
				}
			};
			
			private BillingUtils.GetAvailableItemsCallback productsCallback = new BillingUtils.GetAvailableItemsCallback() {
				@Override
				public void onCallback(Map<String, BillingConsts.BillingItem> items) {
					Log.w("NARR8", "billing items " + items);
					if(items == null)
						return;
					SharedPreferences.Editor editor = Utils.getSharedPreferecesEditor();
					try{
						for(String sku : items.keySet())
						{
							try{
								if(items.containsKey(sku))
								{
									// The returned SKU leads to its price key, and the one store
									// price is copied to every item in that group. In the example
									// above, A's price is set and cached for both A and B.
									NarrMedia mainItem = itemsForLoad.get(sku);
									
									String pricekey = mainItem.getIabInfo().getPriceKey();
									if(pricesMap.containsKey(pricekey))
									{
										JSONObject raw = items.get(sku).getRawData();
										for(NarrMedia narrMedia : pricesMap.get(pricekey))
											setMarketPrice(narrMedia, raw.optString("price"), editor);
									}
								}
							}catch (Exception e) {
								Log.e("NARR8", "Billing setup episode price error", e);
							}
						}
					}catch (Exception e) {
						Log.e("NARR8", "Billing setup episodes price error", e);
					}
					finally{
						editor.commit();
					}
					
				}
			};
			@Override
			public void run() {
				// Products are requested before subscriptions; each request reports through its
				// own callback.
				BillingService billing = ExActivity.billingHelper.getBillingService();
				billing.getAvailableProducts(billingProductsItems, productsCallback);
				billing.getAvailableSubscripions(billingSubsItems, subsCallback);
			}
		}).start();
	}
	
	/**
	 * Returns null when real payments are disabled. Otherwise it applies cached prices to serials,
	 * paid episodes and packages, and returns the stale ones in catalog order keyed by SKU. A
	 * repeated SKU keeps the last item put.
	 */
	public static Map<String, NarrMedia> restoreMarketPrices()
	{
		if(!TargetManager.isRealPaymentsEnabled())
			return null;
		Log.w("NARR8", "Loading market prices");
		final Map<String, NarrMedia> items = new LinkedHashMap<String, NarrMedia>();
		final SharedPreferences pref = Utils.getSharedPrefereces();
		for(Serial serial : CatalogData.serialsMap.values())
		{
			// Called before the billing-info check because it tests for missing billing info
			// itself.
			setupMarketPriceFromLocalData(serial, pref);
			
			if(serial.getIabInfo() != null && !checkMarketPriceActual(serial, pref))	
				items.put(serial.getIabInfo().getSku(), serial);
			
			for(Episode episode : serial.getEpisodes())
			{
				// Episodes with no billing info or a price of 0 are skipped; serials and packages
				// are skipped only without billing info.
				if(episode.getIabInfo() == null || episode.getIabInfo().getPrice() == 0)
					continue;
				setupMarketPriceFromLocalData(episode, pref);
				
				if(!checkMarketPriceActual(episode, pref))	
					items.put(episode.getIabInfo().getSku(), episode);
			}
		}
		// Serial packages and standalone packages are walked in one loop through a raw array of
		// the two value collections.
		for(Collection<me.narr8.models.Package> packs : new Collection[] 
				{CatalogData.serialsPackagesMap.values(), CatalogData.packagesMap.values()})
			for(me.narr8.models.Package pack : packs)
			{
				setupMarketPriceFromLocalData(pack, pref);
				
				if(pack.getIabInfo() != null && !checkMarketPriceActual(pack, pref))	
					items.put(pack.getIabInfo().getSku(), pack);
			}
		
		return items; 
	}
	
	private static void setupMarketPriceFromLocalData(NarrMedia ep, SharedPreferences pref)
	{
		if(ep != null && ep.getId() != null && ep.getIabInfo() != null)
		{
			// The same id-plus-price-key composition as in checkMarketPriceActual and
			// setMarketPrice, so all three read and write the same entries.
			String epPricekey = ep.getId() + ep.getIabInfo().getPriceKey();
			final String price = pref.getString(String.format(PREF_EPISODE_MARKET_INFO, epPricekey), null);
			if(price != null)
				ep.getIabInfo().setCustomPrice(price);
		}
	}
	
	private static boolean checkMarketPriceActual(NarrMedia item, SharedPreferences pref)
	{
		// Epoch seconds as an int, matching the int stored by setMarketPrice.
		final int current = (int) (System.currentTimeMillis() / 1000);
		String epPricekey = item.getId() + item.getIabInfo().getPriceKey();
		int lastUpdate = pref.getInt(String.format(PREF_EPISODE_MARKET_DATE, epPricekey), 0);
		// Stored at 1000 gives actual through 1000+86399 and stale from 1000+86400; with no stored
		// date the default 0 makes the price stale.
		return current - lastUpdate < ACTUAL_MARKET_RANGE;
	}

	
	private static void setMarketPrice(NarrMedia epOrSerial, String price, SharedPreferences.Editor editor)
	{
		// A null price leaves the item and preferences untouched.
		if(price != null)
		{
			price = price.trim();
			Log.w("NARR8", String.format("Episode: %s; market price: %s ;", epOrSerial.toString(), price));
			final int current = (int) (System.currentTimeMillis() / 1000);
			// The price is set on the item and both preference entries are queued on the editor;
			// the caller's commit writes them.
			epOrSerial.getIabInfo().setCustomPrice(price);
			String epPricekey = epOrSerial.getId() + epOrSerial.getIabInfo().getPriceKey();
			editor.putString(String.format(PREF_EPISODE_MARKET_INFO, epPricekey), price);
			editor.putInt(String.format(PREF_EPISODE_MARKET_DATE, epPricekey), current);
		}
	}

}
