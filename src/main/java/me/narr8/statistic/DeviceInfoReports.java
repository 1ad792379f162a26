/*
 * Reports device identifiers, the push token and the public RSA key to the server, sending each
 * only when it is new or changed. Each record has a boolean flag and a stored value under settings
 * keys from getPrefKey, which differ for authorized users and guests. needSendInfo makes a record
 * due when the flag is unset or the value changed, and onResponseImpl sets both after a successful
 * reply. sendInfo sends the UDID request first when the UDID or IMEI is due and lets its reply
 * trigger the push and RSA checks; otherwise it checks those two itself.
 */
package me.narr8.statistic;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import me.narr8.android.TargetManager;
import me.narr8.android.push.PushController;
import me.narr8.extended.classes.ExActivity;
import me.narr8.gpuls.GPlusController;
import me.narr8.http.AsyncHttpRequest;
import me.narr8.utils.Constants;
import me.narr8.utils.CryptoUtils;
import me.narr8.utils.IGetObjectController;
import me.narr8.utils.Log;
import me.narr8.utils.Utils;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public class DeviceInfoReports {

	private final static String TAG = "NARR8";

	private static final DeviceInfoReports inst = new DeviceInfoReports();

	private final static String udidKey = "udid";
	private final static String imeiKey = "imei";
	private final static String pushKey = "push";
	private final static String rsaKey = "rsaSended";

	/**
	 * Holds postActions waiting for a successful UDID reply; the caller adds to it and response
	 * handling, which sendUdid starts on a separate thread, removes from it.
	 */
	private static final List<Runnable> actions = Collections
			.synchronizedList(new LinkedList<Runnable>());

	public static void sendInfo(Runnable postAction) {
		// The UDID request also carries the IMEI, so either record being due (the IMEI only when
		// readable) sends that one request and defers the push and RSA checks to its reply.
		if (inst.needSendInfo(udidKey, ExActivity.AUTHORIZED, Constants.UDID)
				|| (getImei(ExActivity.lastActivity) != null && inst.needSendInfo(imeiKey,
						ExActivity.AUTHORIZED, getImei(ExActivity.lastActivity)))) {
			inst.sendUdid(postAction, ExActivity.AUTHORIZED);
		} else {
			if (inst.needSendInfo(pushKey, ExActivity.AUTHORIZED, TargetManager.getPushID(ExActivity.lastActivity)))
				inst.sendPushRegistration(ExActivity.AUTHORIZED);
			if (inst.needSendInfo(rsaKey, ExActivity.AUTHORIZED, CryptoUtils.getPublicRSAKey()))
				inst.sendRSAPub();

			// postAction runs right away here, before the push and RSA requests have replied.
			if (postAction != null)
				postAction.run();
		}
	}

	public static boolean needSendInfo(boolean isAuthorized) {
		return inst.needSendInfo(udidKey, isAuthorized, Constants.UDID)
				|| inst.needSendInfo(pushKey, isAuthorized, TargetManager.getPushID(ExActivity.lastActivity))
				|| (getImei(ExActivity.lastActivity) != null && inst.needSendInfo(imeiKey,
						isAuthorized, getImei(ExActivity.lastActivity)))
				|| inst.needSendInfo(rsaKey, ExActivity.AUTHORIZED, CryptoUtils.getPublicRSAKey());
	}

	private static String getImei(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// May return null, for example on devices without telephony or without the permission to
		// read it, and callers skip the IMEI record in that case.
		try {
			return tm.getDeviceId();
		} catch (SecurityException e) {
			return null;
		}
	}

	private void sendUdid(final Runnable postAction, final boolean isAuthorized) {

		// postAction is queued so that a successful UDID reply can run it; the URL is built and
		// the request started on a new thread.
		if (postAction != null)
			actions.add(postAction);

		(new Thread(new Runnable() {
			@Override
			public void run() {
				final String udidKey = getPrefKey(isAuthorized, DeviceInfoReports.udidKey);

				// String.format writes a null IMEI as the text null.
				String url = String
						.format("%s%s?udid=%s&real_udid=%s&adid=%s&mac_address=%s&imei=%s",
								Constants.HOST, "application/add_udid.json", Constants.ODIN,
								Constants.UDID, Constants.ADID, Constants.MAC,
								getImei(ExActivity.lastActivity));
				String googleToken = GPlusController.getGoogleToken();
				// A Google token is appended only when it is non-empty and not the literal text
				// null.
				if (googleToken != null && googleToken.length() > 0
						&& !googleToken.equals("null")) {
					url = url.concat("&google_token=" + googleToken);
				}

				AsyncHttpRequest.HttpJSONResponse response = new AsyncHttpRequest.HttpJSONResponse() {

					@Override
					public void onResponse(boolean succesfull,
							JSONObject response) {
						// One reply settles both the IMEI and UDID records, only the UDID one
						// carrying postAction; push and RSA are then checked whatever the outcome.
						if (getImei(ExActivity.lastActivity) != null)
							onResponseImpl(succesfull, response, getPrefKey(isAuthorized, imeiKey), getImei(ExActivity.lastActivity), null);
						onResponseImpl(succesfull, response, udidKey,
								Constants.UDID, postAction);
						if (inst.needSendInfo(DeviceInfoReports.pushKey, ExActivity.AUTHORIZED, TargetManager.getPushID(ExActivity.lastActivity)))
							inst.sendPushRegistration(ExActivity.AUTHORIZED);
						if (inst.needSendInfo(DeviceInfoReports.rsaKey, ExActivity.AUTHORIZED, CryptoUtils.getPublicRSAKey()))
							inst.sendRSAPub();
					}
				};

				AsyncHttpRequest.runNotUI(response, url, null, false, true);
			}
		})).start();
	}

	private void sendPushRegistration(final boolean isAuthorized) {
		if (Constants.PUSH_TOKEN != null) {

			// The endpoint depends on whether ADM is available; with a null PUSH_TOKEN nothing is
			// sent and the record stays due.
			boolean isADM = PushController.isADMAvailable(ExActivity.lastActivity);
			final String settingKey = getPrefKey(isAuthorized, pushKey);

			final String url = String.format("%s%s?device_id=%s&key=%s", Constants.HOST,
					isADM ? "push/amazon.json" : "push/android.json",
					Utils.urlEncode(Constants.ODIN),
					Utils.urlEncode(Constants.PUSH_TOKEN));

			AsyncHttpRequest.HttpJSONResponse jresponse = new AsyncHttpRequest.HttpJSONResponse() {
				@Override
				public void onResponse(final boolean succesfull, JSONObject response) {

					// PUSH_TOKEN is read again when the reply arrives, and that value is what gets
					// recorded.
					final String value = Constants.PUSH_TOKEN;
					if (!TextUtils.isEmpty(value)) {
						onResponseImpl(succesfull, response, settingKey, value, null);
				}
				}
			};
			AsyncHttpRequest.runNotUI(jresponse, url, null, false, true);
		}
	}

	private void sendRSAPub() {
		final String url = Constants.HOST + "user/add_rsa.json";
		
		final String rawKey = CryptoUtils.getPublicRSAKey();
		
		// wrap the raw key into PEM format, 64 characters per line
		final StringBuilder sbKey = new StringBuilder("-----BEGIN PUBLIC KEY-----\n");
		// For a 150-character key this adds lines of 64, 64 and 22 characters.
		for (int i = 0; i < rawKey.length(); i+=64)
			sbKey.append(rawKey.substring(i, Math.min(i+64, rawKey.length()))).append("\n");
		sbKey.append("-----END PUBLIC KEY-----");
		final String key = sbKey.toString();  
		
		// If the body cannot be built, nothing is sent and the record stays due for the next
		// check.
		MultipartEntity mp = new MultipartEntity();
		try{
			mp.addPart("key", new StringBody(key, Charset.forName("UTF-8")));
		} catch (Exception e){  
			Log.e(TAG, e.getMessage(), e);
			return;
		}
		
		AsyncHttpRequest.HttpJSONResponse jresponse = new AsyncHttpRequest.HttpJSONResponse() {
			
			@Override
			public void onResponse(boolean succesfull, JSONObject response) {
				// The raw key, not the PEM text, is stored, since needSendInfo compares against
				// getPublicRSAKey.
				if (!TextUtils.isEmpty(rawKey))
					onResponseImpl(succesfull, response, getPrefKey(ExActivity.AUTHORIZED, rsaKey), rawKey, null);
			}
		};
		AsyncHttpRequest.runNotUI(jresponse, url, mp, false, true);
	}

	private void onResponseImpl(boolean succesfull, JSONObject response,
			String settingKey, String value, final Runnable postAction) {
		try {
			// A record is marked sent only when the request succeeded and the JSON status is true;
			// a missing status throws, is logged and leaves the record due.
			if (succesfull && response.getBoolean("status")) {
				Utils.setSettingByKey(settingKey, true);
				Utils.setSettingStringByKey(settingKey + "_key", value);
				// remove returns true only for the first caller, so a queued postAction runs once,
				// on the UI thread of lastActivity.
				if (postAction != null && actions.remove(postAction)) {
					ExActivity.lastActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							postAction.run();
						}
					});
				}
			}

		} catch (Exception e) {
			Log.e(TAG, "Error: ", e);
		}
	}

	private boolean needSendInfo(String prefKey, boolean isAuthorized,
			String savedValue) {
		final String prefValue = getPrefKey(isAuthorized, prefKey);
		// Due when the flag is unset or the stored value differs, for example stored abc against
		// current abd.
		return !Utils.getSettingByKey(prefValue, false)
				|| !Utils.getSettingStringByKey(prefValue + "_key").equals(
						savedValue);
	}

	private String getPrefKey(boolean isAuthorized, String key) {
		// Authorized records are kept per user, for example udid_registred_7 for user id 7, so
		// each user id has its own flags and stored values; guest keys append DEV_MODE instead.
		return isAuthorized ? key + "_registred_" + IGetObjectController.getInstance().getUser().getId()
				: key + "_unregistred" + ExActivity.DEV_MODE;
	}
}
