/*
 * Connects the app to VK: it builds the OAuth authorize URL, opens VkDialog for login or for an
 * API method, and posts a link to the user's wall. The public shareVk posts with the token cached
 * in the current user's tokens under PROVIDER_VK. Without one, it opens a login dialog whose
 * onComplete cuts the token and user id out of the redirect, posts, and may register the token
 * with the server through updateVKToken. A reply saying the token was revoked removes it from the
 * cache and starts the flow again.
 */
package me.narr8.social.vk;

import android.content.Context;
import android.widget.Toast;

import me.narr8.android.dev.R;
import me.narr8.dialogs.DialogAddSn;
import me.narr8.extended.classes.ExActivity;
import me.narr8.http.AsyncHttpRequest;
import me.narr8.statistic.Narr8Stat;
import me.narr8.statistic.StatActions;
import me.narr8.statistic.StatReferers;
import me.narr8.utils.IGetObjectController;
import me.narr8.utils.LoadingListener;
import me.narr8.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class VkApp {

	/**
	 * Both this API base and the authorize base below come from the narr8.vk system property when
	 * it is set, each falling back to its own default host.
	 */
	private static final String URL_METHOD = System.getProperty("narr8.vk", "https://api.vk.com/") + "method/";
	public static final String PROVIDER_VK = "vkontakte";

	private static final String OAUTH_AUTHORIZE_URL = System.getProperty("narr8.vk", "http://api.vkontakte.ru/") + "oauth/authorize?client_id=";
	/**
	 * CALLBACK_URL is a compile-time constant, so using it before its declaration still inlines
	 * its value.
	 */
	private static final String OAUTH_BACK_URL = "redirect_uri="
			+ VkApp.CALLBACK_URL
			+ "&display=touch&response_type=token";

	private static String APP_ID = "YOUR_VK_APP_ID";

	public static final String CALLBACK_URL = "http://api.vkontakte.ru/blank.html";

	public static String OAUTH_SCOPE = "offline,wall,photos,friends";

	/**
	 * Appends the client id from getVkId, then the scope and OAUTH_BACK_URL, so scope "wall" gives
	 * ...client_id=<id>&scope=wall&redirect_uri=<callback>&display=touch&response_type=token.
	 */
	private static String getUrl(String scope) {
		StringBuilder urlBuilder = new StringBuilder(OAUTH_AUTHORIZE_URL);
		urlBuilder.append(getVkId());
			urlBuilder.append("&");
			urlBuilder.append("scope=");
			urlBuilder.append(scope);
			urlBuilder.append("&");
			urlBuilder.append(OAUTH_BACK_URL);
		return urlBuilder.toString();
	}

	private VkDialogListener _listener;
	private final Context _context;

	public VkApp(Context context) {
		this._context = context;
	}

	public void setListener(VkDialogListener listener) {
		this._listener = listener;
	}

	/**
	 * The dialog gets the listener held at call time, so setListener must be called first.
	 */
	public void showLoginDialog(String scope) {
		VkDialog dialog = new VkDialog(this._context, getUrl(scope), this._listener);
		dialog.show();
	}

	public static void showVkDialog(Context context, String action, VkDialogListener listener){
		VkDialog dialog = new VkDialog(context, URL_METHOD + action, listener);
		dialog.show();
	}

	/**
	 * Expects a redirect URL with a fragment: for
	 * ...blank.html#access_token=abc&expires_in=0&user_id=5 it returns [access_token=abc,
	 * expires_in=0, user_id=5], and onComplete below reads elements 0 and 2 by position.
	 */
	public String[] getAccessToken(String result) {
		return result.split("#")[1].split("&");
	}
	

	public static void shareVk(final String link, final LoadingListener listener) {
		// A token already cached under PROVIDER_VK is used straight away; otherwise a login dialog
		// obtains one first.
		if (IGetObjectController.getInstance().getUser().getTokens().containsKey(PROVIDER_VK))
			shareVk(link, IGetObjectController.getInstance().getUser().getTokens().get(PROVIDER_VK), listener);
		else {
			final VkApp app = new VkApp(ExActivity.lastActivity);
			app.setListener(new VkDialogListener() {

				@Override
				public void onError(String error) {
				}

				@Override
				public void onComplete(String values) {
					String accessToken = app.getAccessToken(values)[0];
					// Keeps the text after the first '=', so access_token=abc becomes abc; the
					// user id is cut the same way.
					accessToken = accessToken.substring(accessToken
							.indexOf("=") + 1);
					String userId = app.getAccessToken(values)[2];
					userId = userId.substring(userId.indexOf("=") + 1);
					shareVk(link, accessToken, listener);
					// The token goes to the server only for an authorized user whose cached VK
					// token is missing or differs, so an unchanged token is not registered again.
					if (ExActivity.AUTHORIZED
							&& (!IGetObjectController.getInstance().getUser().getTokens()
									.containsKey(PROVIDER_VK) || !IGetObjectController.getInstance()
									.getUser().getTokens().get(PROVIDER_VK)
									.equals(accessToken)))
						app.updateVKToken(PROVIDER_VK, userId, accessToken);
				}
			});
			app.showLoginDialog(getVkScope());
		}
	}

	private static void shareVk(final String link, String accessToken, final LoadingListener listener) {
		String urlVk = String.format(URL_METHOD + "wall.post?attachments=%s&access_token=%s", link, accessToken);
		
		if (listener != null)
			listener.setLoadingInterface(true);
		
		AsyncHttpRequest.HttpStringResponse response = new AsyncHttpRequest.HttpStringResponse() {

			@Override
			public void onResponse(boolean succesfull, String response) {
				// A revoked token is dropped from the cache and the public shareVk runs again,
				// which then finds no token and opens the login dialog.
				if (response != null && response.contains("user revoke access for this token")){
					if (IGetObjectController.getInstance().getUser().getTokens().containsKey(PROVIDER_VK))
						IGetObjectController.getInstance().getUser().getTokens().remove(PROVIDER_VK);
					shareVk(link, listener);	
				} else {
					if (listener != null)
						listener.setLoadingInterface(false);
					// A failed request or an API error reply reports the failure.
					boolean posted = succesfull && !response.contains("\"error\"");
					Toast.makeText(
							ExActivity.lastActivity,
							ExActivity.lastActivity
									.getString(posted ? R.string.USER_SUPPORT_SUCCS : R.string.ERROR_SEND_DATA),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
		AsyncHttpRequest.runWithoutCheck(response, urlVk, null, false, false);
	}

	public static String getVkScope() {
		String scope = ExActivity.getAppSettingValue("vk_scope");
		return scope != null ? scope : OAUTH_SCOPE;
	}

	public void updateVKToken(final String provider, final String userId,
			final String token) {

		// The user id is not part of this request; it is only recorded in the user's social
		// accounts once the server replies successfully.
		String url = String.format(DialogAddSn.urlAddSocial, ExActivity.getAppLang(), provider, token);
		// The cache is updated before the request, so later shares reuse this token even if
		// registration fails.
		IGetObjectController.getInstance().getUser().getTokens().put(PROVIDER_VK, token);
		AsyncHttpRequest.HttpJSONResponseWithPreAction response = new AsyncHttpRequest.HttpJSONResponseWithPreAction() {

			@Override
			public void onPreAction() {

			}

			@Override
			public void onResponse(boolean succesfull, JSONObject response) {
				if (succesfull) {
					Narr8Stat.addEvent(
							StatActions.SOCIAL_ADD.intValue(),
							ExActivity.toStrArr(StatReferers.REFERER_ID, "provider_id"),
							ExActivity.toObjArr(StatReferers.POPUP_REGISTER, provider),
							ExActivity.FIRST_START);
					try {
						// JSONObject.put returns the same object, so this stores the accounts
						// object with the provider entry added.
						IGetObjectController.getInstance().getUser()
								.setSocialAccounts(IGetObjectController.getInstance().getUser().getSocialAccounts()
										.put(provider, userId));
					} catch (JSONException e) {
						Log.e(VkApp.class.getSimpleName(), "Error: ", e);
					}
				}
			}
		};
		AsyncHttpRequest.run(response, url, null, false);
	}

	/**
	 * An app setting named vk_client_id overrides the built-in id, as vk_scope does for the scope
	 * in getVkScope.
	 */
	public static String getVkId() {
		String vkAppId = ExActivity.getAppSettingValue("vk_client_id");
		return  vkAppId != null ? vkAppId : APP_ID;
	}

	public interface VkDialogListener {
		public void onComplete(String values);

		public void onError(String error);
	}

}
