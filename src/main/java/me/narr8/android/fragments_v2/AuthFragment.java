/*
 * Base class for sign-in and sign-up screens that log a user in through a social provider and
 * store the resulting session. authorizeWithSocialNetwork starts a provider-specific helper, and
 * every helper reports back through IGetUserFormSocial. The callback saves the provider, id, token
 * and info in fields, and registerWithSocialNetwork then posts them to the social login endpoint.
 * A reply carrying a user stores the session and switches to the featured catalog. A reply listing
 * form elements, or a failure with code 500, instead shows the post-registration form prefilled
 * from info. loadingListener is created in onStart, and every callback that toggles it relies on
 * that.
 */
package me.narr8.android.fragments_v2;

import android.view.View;
import android.widget.TextView;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.narr8.android.TargetManager;
import me.narr8.android.dev.R;
import me.narr8.android.fragment.GlobalMode;
import me.narr8.extended.classes.ExActivity;
import me.narr8.gpuls.GPlusController;
import me.narr8.http.AsyncHttpRequest;
import me.narr8.social.tweet.Tweet;
import me.narr8.social.vk.VkApp;
import me.narr8.statistic.Narr8Stat;
import me.narr8.statistic.StatActions;
import me.narr8.statistic.StatReferers;
import me.narr8.utils.Constants;
import me.narr8.utils.FacebookController;
import me.narr8.utils.IGetObjectController;
import me.narr8.utils.LoadingListener;
import me.narr8.utils.Log;
import me.narr8.utils.Utils;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public abstract class AuthFragment extends ExFragment {
	public static enum AuthType {
		NORMAL, VK, FB,TW,GP
	}

	/**
	 * The %s in both endpoint formats is filled with the app language, as
	 * registerWithSocialNetwork does with ExActivity.getAppLang().
	 */
	protected static final String url = Constants.HOST
			+ "user/login.json?lang=%s";
	protected static final String urlSocial = Constants.HOST
			+ "login/app.json?lang=%s";

	protected boolean flSkipClick = false;

	/**
	 * authorizeWithSocialNetwork sets this before the request is sent. registerWithSocialNetwork
	 * reads it to add token_secret for TW, and setUserDataAndClose reads it to skip the extra GP
	 * sign-in after a GP login.
	 */
	protected AuthType authType = AuthType.NORMAL;
	/**
	 * These hold the values from the latest social callback. registerWithSocialNetwork and
	 * showPostRegisterForm cast info to JSONObject, and for TW it must also carry "secret".
	 */
	protected String provider_id, account_id, token;
	protected Object info;

	protected LoadingListener loadingListener;

	@Override
	public void onPause() {
		hideSofInput();
		super.onPause();
	}

	protected abstract void hideSofInput();

	/**
	 * Nothing happens unless the response has both "user" and "token". The session is stored
	 * first, then the mode switches and loading is hidden. The follow-up GP sign-in passes empty
	 * callbacks, so its outcome is not acted on here. Any exception, such as a missing user or
	 * social accounts object, is only logged.
	 */
	protected void setUserDataAndClose(JSONObject response) {
		try {
			if (response.has("user") && response.has("token")) {
				ExActivity.storeUserData(response.getString("token"),
						response.getJSONObject("user"));
				GlobalMode.setMode(GlobalMode.CATALOG_FEATURED);
				loadingListener.setLoadingInterface(false);
				// Also sign in to Google+ when the account has it linked
				if(TargetManager.isGPlusEnabled()&&authType!=AuthType.GP&&IGetObjectController.getInstance().getUser().getSocialAccounts().has("google")){
					 getAccountDataGP(new IGetUserFormSocial() {
						@Override
						public void onInfoRetrieved(String provider, String userId,
								String token, Object info) {
							
						}
						@Override
						public void onError(String provider, String descriprion) {
							
						}
					},loadingListener); 
				}
			}
		} catch (Exception e) {
			Log.e("NARR8", "Error: ", e);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// A fresh listener is made on every start and bound to the last active activity. The same
		// field ids appear in both the sign-in and sign-up containers, so each clear is scoped by
		// its container.
		loadingListener = new LoadingListener(ExActivity.lastActivity);
		setText("", R.id.txt_email, R.id.ll_signin);
		setText("", R.id.txt_password, R.id.ll_signin);

		setText("", R.id.txt_email, R.id.ll_signup);
		setText("", R.id.txt_nick, R.id.ll_signup);
		setText("", R.id.txt_passConfirm, R.id.ll_signup);
		setText("", R.id.txt_password, R.id.ll_signup);
		setText("", R.id.txt_name, R.id.ll_signup);
	}

	/**
	 * The view is looked up only inside the given container. A missing container or view is
	 * silently skipped, and a view that is not a TextView makes the cast fail, which is swallowed.
	 */
	protected void setText(String text, int viewId, Integer containerId) {
		try {
			if (findViewById(containerId) != null) {
				View v = findViewById(containerId).findViewById(viewId);
				if (v != null) {
					((TextView) v).setText(text);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Both app settings must be present, otherwise Constants.FB_PERMISSIONS is returned. Write
	 * scopes come before read scopes, and each is split on commas without trimming. For example,
	 * write "a,b" and read "c" give [a, b, c], while "a, b" would keep the leading space in " b".
	 */
	public static String[] getFBPermissions() {
		String separator=",";
		List<String> permissions = new ArrayList<String>();
		String fbScopeWrite=ExActivity
				.getAppSettingValue("fb_scope_write"),fbScopeRead=ExActivity
				.getAppSettingValue("fb_scope_read");
		if(fbScopeRead!=null&&fbScopeWrite!=null){
			permissions.addAll(Arrays.asList(fbScopeWrite.split(separator)));
			permissions.addAll(Arrays.asList(fbScopeRead.split(separator)));
		}
		else{
			return Constants.FB_PERMISSIONS;
		}
		return  permissions.toArray(new String[permissions.size()]);
	}

	/**
	 * reason must be non-null. By default the result is "field:reason", so ("email","blank") gives
	 * "email:blank". "uniq" fills ERROR_UNIQ with the field's localized name, and "email" returns
	 * the fixed email format message.
	 */
	protected String getError(String field, String reason) {
		String text = field + ":" + reason;

		if (reason.equals("uniq")) {
			text = String.format(
					ExActivity.lastActivity.getString(R.string.ERROR_UNIQ),
					getFieldName(field));
		} else if (reason.equals("email")) {
			text = ExActivity.lastActivity.getString(R.string.ERROR_FORMAT_EMAIL);
		}
		return text;
	}

	/**
	 * The resource name is built from the field. For example, "nick name" becomes
	 * "FORM_NICK_NAME". getIdentifier returns 0 when there is no such string, and then the raw
	 * field text is used.
	 */
	private String getFieldName(String field) {
		int stringId = ExActivity.lastActivity
				.getResources()
				.getIdentifier(
						("FORM_" + field.replace(" ", "_")).toUpperCase(),
						"string", ExActivity.lastActivity.getPackageName());
		return stringId != 0 ? ExActivity.lastActivity.getString(stringId)
				: field;
	}

	public static void getAccountDataTW(final IGetUserFormSocial onGetUserInfo,
			LoadingListener listener) {
		Tweet.getAccountInfo(onGetUserInfo, listener);
	}

	public static void getAccountDataGP(final IGetUserFormSocial onGetUserInfo,
			LoadingListener listener) {
		GPlusController.login(ExActivity.lastActivity,onGetUserInfo, listener);
	}

	/**
	 * Callback for social account lookups. provider is the provider key, for example "vkontakte",
	 * and info carries provider-specific profile data.
	 */
	public interface IGetUserFormSocial {
		public void onInfoRetrieved(final String provider, final String userId,
				final String token, final Object info);
		public void onError(final String provider, final String descriprion);
	}

	/**
	 * Elements 0 and 2 from getAccessToken are each "key=value" pieces, and only the text after
	 * the first '=' is kept, so "access_token=abc" yields "abc". The profile request base URL can
	 * be overridden through the narr8.vk system property. If the reply cannot be parsed, info
	 * stays null but onInfoRetrieved is still called.
	 */
	public static void getAccountDataVK(final IGetUserFormSocial onGetUserInfo) {
		final VkApp app = new VkApp(ExActivity.lastActivity);
		app.setListener(new VkApp.VkDialogListener() {

			@Override
			public void onError(String description) {
				onGetUserInfo.onError("vkontakte",description);
			}

			@Override
			public void onComplete(String url) {
				String access_token = app.getAccessToken(url)[0];
				final String token = access_token.substring(access_token
						.indexOf("=") + 1);
				String account_id = app.getAccessToken(url)[2];
				final String user_id = account_id.substring(account_id
						.indexOf("=") + 1);
				String urlVk = String
						.format(System.getProperty("narr8.vk", "https://api.vk.com/") + "method/users.get?udids=%s&fields=nickname&access_token=%s",
								user_id, token);
				AsyncHttpRequest.runWithoutCheck(
						new AsyncHttpRequest.HttpStringResponse() {
							@Override
							public void onResponse(boolean succesfull,
									String response) {
								JSONObject info = null;
								try {
									info = new JSONObject(response)
											.getJSONArray("response")
											.getJSONObject(0);
								} catch (Exception e) {
								}
								onGetUserInfo.onInfoRetrieved("vkontakte",
										user_id, token, info);
							}
						}, urlVk, null, false, false);

			}
		});
		// The listener is attached before the dialog opens, so completion and errors reach the
		// callback.
		app.showLoginDialog(VkApp.getVkScope());
	}

	public void initializeStartState() {
		Utils.fixBackgroundRepeat(findViewById(R.id.rl_wrapper));
	}

	/**
	 * authType is set before any helper starts so that registerWithSocialNetwork and
	 * setUserDataAndClose see the chosen provider. FB, VK and TW turn the loading indicator on
	 * after starting. GP and unknown types return before that line. An error from any provider
	 * hides the loading indicator.
	 */
	protected void authorizeWithSocialNetwork(final AuthType provider) {
		authType = provider;
		IGetUserFormSocial onGetUserInfo = new IGetUserFormSocial() {

			@Override
			public void onInfoRetrieved(String provider, String userId,
					String token, Object info) {
				provider_id = provider;
				AuthFragment.this.token = token;
				account_id = userId;
				AuthFragment.this.info = info;
				registerWithSocialNetwork(provider, userId, token);				
			}

			@Override
			public void onError(String provider, String descriprion) {
				loadingListener.setLoadingInterface(false);
			}
		};

		switch (provider) {
		case FB:
			FacebookController.getInstance().getAccountDataFB(onGetUserInfo, new LoadingListener(ExActivity.lastActivity));
			break;
		case VK:
			getAccountDataVK(onGetUserInfo);
			break;
		case TW:
			getAccountDataTW(onGetUserInfo, new LoadingListener(ExActivity.lastActivity));
			break;
		case GP:
			getAccountDataGP(onGetUserInfo, new LoadingListener(ExActivity.lastActivity));
			return;
		default:
			return;
		}
		loadingListener.setLoadingInterface(true);
	}

	/**
	 * Every part is sent as UTF-8, and TW adds token_secret from info. If building a part throws,
	 * the error is logged and the request still goes out with the parts added so far.
	 */
	private void registerWithSocialNetwork(final String providerId, String userId, String token) {
		MultipartEntity entity = new MultipartEntity();
		try {
			entity.addPart("provider_id", new StringBody(providerId,
					Charset.forName("UTF-8")));
			entity.addPart("token",
					new StringBody(token, Charset.forName("UTF-8")));
			entity.addPart("account_id",
					new StringBody(userId, Charset.forName("UTF-8")));
			if (authType == AuthType.TW) {
				entity.addPart("token_secret",
						new StringBody(((JSONObject) info).getString("secret"),
								Charset.forName("UTF-8")));
			}
		} catch (Exception e) {
			Log.e("NARR8", "Error: ", e);
		}

		AsyncHttpRequest.run(new AsyncHttpRequest.HttpJSONResponseWithPreAction() {
			@Override
			public void onResponse(boolean succesfull, JSONObject response) {
				// On failure, loading is hidden and only code 500 opens the post-registration
				// form. On success, "elements" is checked before "user", so a reply with both
				// shows the form.
				if (!succesfull) {
					loadingListener.setLoadingInterface(false);
					try {
						if (response.has("code")&&response.getInt("code") == 500) {
							showPostRegisterForm();
						}
					} catch (Exception e) {
						Log.e("NARR8", "Error: ", e);
					}
				} else {
					if (response.has("elements")) {
						showPostRegisterForm();
					} else if(response.has("user")){
						Narr8Stat.addEvent(
								StatActions.AUTH_SOCIAL.intValue(),
								ExActivity.toStrArr(
										StatReferers.REFERER_ID,
										"provider_id"),
								ExActivity.toObjArr(StatReferers.POPUP_REGISTER,providerId),
								ExActivity.FIRST_START);
						setUserDataAndClose(response);
					}
				}
			}

			@Override
			public void onPreAction() {
				// Runs before the request is sent, so the loading indicator shows during the call.
				loadingListener.setLoadingInterface(true);
			}
		}, String.format(urlSocial, ExActivity.getAppLang()), entity, false);
	}

	/**
	 * Switches the UI from the social sign-up panel to the post-registration panel, then prefills
	 * it from info. nickname wins over username. The name is first_name plus a space and
	 * last_name: only a last name gives " Smith", and neither gives "". A null or non-JSON info
	 * throws, which is logged, and loading is hidden either way.
	 */
	private void showPostRegisterForm() {
		updateUserInterface();
		if (findViewById(R.id.ll_signup_social) != null)
			findViewById(R.id.ll_signup_social).setVisibility(View.GONE);
		if (findViewById(R.id.ll_postregister) != null)
			findViewById(R.id.ll_postregister).setVisibility(View.VISIBLE);
		try {
			JSONObject data = (JSONObject) info;
			if (data.has("email")) {
				setText(data.getString("email"), R.id.txt_email, R.id.ll_signup);
			}
			if (data.has("nickname")) {
				setText(data.getString("nickname"), R.id.txt_nick,
						R.id.ll_signup);
			} else if (data.has("username")) {
				setText(data.getString("username"), R.id.txt_nick,
						R.id.ll_signup);
			}
			String name = "";
			if (data.has("first_name")) {
				name = data.getString("first_name");
			}
			if (data.has("last_name")) {
				name += " " + data.getString("last_name");
			}
			setText(name, R.id.txt_name, R.id.ll_signup);
		} catch (Exception e) {
			Log.e("NARR8", "Error: ", e);
		}
		loadingListener.setLoadingInterface(false);
	}

}
