/*
 * Sends a completed store purchase to the server for verification and applies the server's reply
 * to local state. verifyPurchase picks the endpoint and multipart fields from the purchase item
 * type, appends the signed-in account email when known, and runs one asynchronous HTTP request.
 * Its callback reads the product, episode, subscription, user and episodes sections in that order,
 * each guarded on its own so one failing section does not stop the rest, then reports to the
 * caller. With isRestore set, episode and subscription entitlements are still saved, but their
 * payment tracking, dialogs and catalog reloads are skipped.
 */
package me.narr8.billing.security;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import me.narr8.android.catalog.CatalogData;
import me.narr8.android.dev.R;
import me.narr8.android.fragment.ContainerActivity;
import me.narr8.android.fragment.GlobalMode;
import me.narr8.android.fragments_v2.SerialFragment;
import me.narr8.billing.BillingUtils;
import me.narr8.database.DBHelper;
import me.narr8.dialogs.DialogCustom;
import me.narr8.extended.classes.ExActivity;
import me.narr8.external.gicenter.GICenterHelper;
import me.narr8.gpuls.GPlusController;
import me.narr8.http.AsyncHttpRequest;
import me.narr8.models.Episode;
import me.narr8.models.NarrMedia;
import me.narr8.models.Purchase;
import me.narr8.models.Serial;
import me.narr8.statistic.GoogleStatUtils;
import me.narr8.statistic.Narr8Stat;
import me.narr8.statistic.StatActions;
import me.narr8.statistic.StatReferers;
import me.narr8.utils.Constants;
import me.narr8.utils.IGetObjectController;
import me.narr8.utils.Log;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public class BillingSecurity {
	
	public static final String TAG = "NARR8_IAB";
	/**
	 * Seven placeholders filled in order: language, phone flag and restore flag as true/false
	 * text, and the retina, video quality, slow device and bad resolution values as integers (the
	 * three flags become 0 or 1).
	 */
	private static String URL_COMMON = Constants.HOST
			+ "payment/android_check.json?lang=%s&phone=%s&retina=%d&video_q=%d&slow_device=%d&bad_resolution=%d&restore=%s";
	/**
	 * Used for "kindle" purchases; object_id and object_type are appended after formatting.
	 */
	private static String URL_AMAZON = Constants.HOST + "payment/amazon_check.json?lang=%s";
	
	/**
	 * The transaction id is concatenated as is, not formatted.
	 */
	private static String URL_GIPAY = Constants.HOST + "pay/gipay_check.json?transaction_id=";
	
	/**
	 * success is false when purchase data is null or the request fails, and true after any
	 * successful response, even if parsing one of its sections threw.
	 */
	public interface IOnVerifyPurchase {
		public void onVerify(Purchase purchase, boolean success);
	}
	
	/**
	 * Defaults to a new purchase, so dialogs, tracking and catalog refresh run.
	 */
	public static void verifyPurchase(final Purchase purchase, final IOnVerifyPurchase onVerify) {
		verifyPurchase(purchase, onVerify, false);
	}
	
	public static void verifyPurchase(final Purchase purchase, final IOnVerifyPurchase onVerify, final boolean isRestore) {
		Log.i(TAG, "Purchase signature verification started");
		
		// Logged before the null check, so purchases rejected locally are still counted.
		Narr8Stat.addEvent(StatActions.NARRS_PURCHASE_SERVER_VALIDATION.intValue(), StatReferers.REFERER_ID,
				StatReferers.POPUP_BANK, ExActivity.FIRST_START);
		
		// No request is sent here; the caller hears false at once.
		if (purchase.getData() == null) {
			Log.e(TAG, "data is null");
			onVerify.onVerify(purchase, false);
		} else {
			String url;
			// The item type must be non-null at this call.
			if(purchase.getItemType().equals("kindle")){
				url = String.format(URL_AMAZON, ExActivity.getAppLang());
				
				NarrMedia item = (NarrMedia) purchase.getBillingItem().getItem();
				if(item != null){
					// Example: an Episode with id 42 yields "&object_id=42&object_type=episode";
					// any other NarrMedia is sent as "package".
					String objectType = item instanceof Episode? "episode" : "package";
					url = url.concat(String.format("&object_id=%s&object_type=%s", item.getId(), objectType));
				}
				
			} else {
				// Every non-"kindle" type, "gipay" included, starts from this URL; "gipay"
				// replaces it below.
				url = String.format(URL_COMMON, ExActivity.getAppLang(), Constants.DeviceType.PHONE.isCurrentDeviceType(), Constants.RETINA ? 1
						: 0, ExActivity.VIDEO_QUALITY, ExActivity.SLOW_DEVICE ? 1 : 0, ExActivity.BAD_RESOLUTION ? 1 : 0, isRestore);
			}
			
			// Only the fields for the matching item type are added; a type matching none of the
			// checks sends an empty body.
			MultipartEntity entity = new MultipartEntity();
			try {
				Charset charset = Charset.defaultCharset();
				String itemType = purchase.getItemType();
				// For "kindle", purchase data holds the user id and the signature holds the
				// receipt id.
				if("kindle".equals(itemType)) {
					entity.addPart("user_id", new StringBody(purchase.getData(), charset));
					entity.addPart("receipt_id", new StringBody(purchase.getSignature(), charset));
				}
				if("inapp".equals(itemType)){
					entity.addPart("store", new StringBody("google", charset));
					entity.addPart("data", new StringBody(purchase.getData(), charset));
					entity.addPart("signature", new StringBody(purchase.getSignature(), charset));
				}
				if("openiab".equals(itemType)){
					entity.addPart("store", new StringBody("openiab", charset));
					entity.addPart("data", new StringBody(purchase.getData(), charset));
					entity.addPart("signature", new StringBody(purchase.getSignature(), charset));
				}
				
				if("tstore".equals(itemType)){
					entity.addPart("store", new StringBody("tstore", charset));
					entity.addPart("txid", new StringBody(purchase.getData(), charset));
					// "tstore" sends the token as the receipt, and sandbox is "1" unless
					// ExActivity.PUBLISH is set.
					entity.addPart("receipt", new StringBody(purchase.getToken(), charset));
					entity.addPart("sandbox", new StringBody(ExActivity.PUBLISH? "0" : "1", charset));
					}
				
				if("gipay".equals(itemType)){
					// GiPay is checked by transaction id only, without a request body
					url = URL_GIPAY + purchase.getData();
					entity = null;
				}
				
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "Error: ", e);
			}
			// Appended with "&", which fits every URL built above since each already has a query
			// string.
			String google_email = GPlusController.getGoogleEmail();
			if (google_email != null) {
				url = String.format("%s&google_email=%s", url, google_email);
			}
			AsyncHttpRequest.run(new AsyncHttpRequest.HttpJSONResponse() {
				
				@Override
				public void onResponse(boolean succesfull, JSONObject response) {
					
					// A failed request changes no local state.
					if (!succesfull) {
						onVerify.onVerify(purchase, succesfull);
					} else {
						// isNull is true both when the key is absent and when it holds JSON null.
						if (!response.isNull("product")) {
							try {
								JSONObject product = response.getJSONObject("product");
								if (product.has("cost")) {
									GICenterHelper.savePayment(purchase.getSku(), "USD", (Double) product.get("cost"),
											"narrs", 1d);
								}
								// Shown on restore as well, unlike the episode and subscription
								// dialogs.
								DialogCustom.showMoneyDialog(ExActivity.lastActivity,
										getString(R.string.IAB_PURCHASE_SUCCESSFULL),
										product.getString("name"));
							} catch (Exception e) {
								Log.e(TAG, "Error: ", e);
							}
						}
						if (!response.isNull("episode")) {
							try {
								JSONObject ep = response.getJSONObject("episode");
								String id = ep.getString("id");
								// serial_id is optional; null is passed to the lookup when it is
								// absent.
								String serialId = ep.optString("serial_id", null);
								// An episode not found in the local catalog leaves everything
								// unchanged and shows no dialog.
								Episode episode = CatalogData.getEpisodeByIds(id, serialId);
								if (episode != null) {
									episode.setData(response.getJSONObject("episode"));
									// Ownership, subscription flag and database rows are updated
									// on restore as well, so restored purchases become usable.
									IGetObjectController.getInstance().getUser().addEpisode(episode);
									episode.getSerial().setSubscribed(true);
									DBHelper.updateEpisode(episode);
									DBHelper.updateSerial(episode.getSerial());
									
									if (!isRestore) {
										GoogleStatUtils.addToFacebook_BuyEpisode(ExActivity.lastActivity, episode);
										GoogleStatUtils.addToFlyer_BuyEpisode(ExActivity.lastActivity, episode);
										
										// Tracked price comes from the locally loaded store info,
										// not from the response.
										GICenterHelper.savePayment(purchase.getSku(), "USD",
												episode.getIabInfo().getPrice(), "episode", 1d);
										DialogCustom.showMoneyDialog(ExActivity.lastActivity,
												getString(R.string.IAB_PURCHASE_SUCCESSFULL),
												episode.getName());
										GlobalMode.getCatalog().getOnItemBoughtListener().onItemAction(episode);
									}
								}
							} catch (Exception e) {
								Log.e(TAG, "Error: ", e);
							}
						}
						if (!response.isNull("subscription")) {
							try {
								JSONObject sub = response.getJSONObject("subscription");
								// A serial_id marks a single-serial subscription; without it the
								// subscription is treated as VIP.
								if (sub.has("serial_id")) {
									Serial serial = CatalogData.serialsMap.get(sub.getString("serial_id"));
									if (serial != null) {
										if (!isRestore) {
											GICenterHelper.savePayment(purchase.getSku(), "USD",
													serial.getIabInfo().getPrice(), "subscription_1_month", 1d);
											DialogCustom.showMoneyDialog(ExActivity.lastActivity, serial.getName(),
													getString(R.string.IAB_SUBSCR_RECIEVED));
										}
									}
								} else {
									// Stored even on restore, so VIP status is recovered with
									// restored purchases.
									ExActivity.appDataPreference.setValue("vip", true);
									ContainerActivity.setVIPButton();
									if (!isRestore) {
										GICenterHelper.savePayment(purchase.getSku(), "USD",
												BillingUtils.getVIPsubscriptionPrice(), "subscription_1_month", 1d);
										DialogCustom.showMoneyDialog(ExActivity.lastActivity,
												getString(R.string.IAB_GOLD_USER),
												getString(R.string.IAB_GOLD_USER_RECIEVED));
									}
								}
								
								// The catalog reload after a subscription runs only for new
								// purchases.
								if (!isRestore) {
									SerialFragment.setProgressVisible(true);
									GlobalMode.getCatalog().interfaceController.loadData();
								}
							} catch (Exception e) {
								Log.e(TAG, "Error: ", e);
							}
						}
						if (!response.isNull("user")) {
							try {
								IGetObjectController.getInstance().getUser().setData(response.getJSONObject("user"));
							} catch (Exception e) {
								Log.e(TAG, "Error: ", e);
							}
						}
						// The whole response is passed, not just its "episodes" value.
						if (!response.isNull("episodes")) {
							CatalogData.setEpisodesData(response);
						}
						// Reached after every section has been tried, whatever each one threw.
						onVerify.onVerify(purchase, succesfull);
					}
				}
			}, url, entity);
		}
	}
	
	/**
	 * Needs ExActivity.lastActivity to be set when the server reply is handled.
	 */
	private static String getString(int resId){
		return ExActivity.lastActivity.getString(resId);
	}
}
