/*
 * Full-screen dialog that offers a button for each social network not yet linked to the current
 * user's social-accounts JSON. A tap shows the loading overlay and asks a provider helper for
 * account data. The onGetUserFromSocial callback then passes that data to the static addSn, which
 * calls the add-social-account URL. On success, addSn records a stat event, adds the provider to
 * the user's accounts and calls back to refresh the buttons. Once every offered provider is
 * linked, the dialog closes itself through onBackPressed.
 */
package me.narr8.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import me.narr8.android.TargetManager;
import me.narr8.android.dev.R;
import me.narr8.android.fragments_v2.AuthFragment;
import me.narr8.extended.classes.ExActivity;
import me.narr8.http.AsyncHttpRequest;
import me.narr8.statistic.Narr8Stat;
import me.narr8.statistic.StatActions;
import me.narr8.statistic.StatReferers;
import me.narr8.utils.Constants;
import me.narr8.utils.FacebookController;
import me.narr8.utils.IGetObjectController;
import me.narr8.utils.LoadingListener;
import me.narr8.utils.Log;
import me.narr8.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogAddSn extends Dialog {

	private static final String TAG = "NARR8";
	/**
	 * The placeholders are filled in this order by String.format in addSn: app language, provider
	 * id, token.
	 */
	public static final String urlAddSocial = Constants.HOST + "user/add_social_account.json?lang=%s&provider_id=%s&token=%s";
	
	/**
	 * addSn calls this only after the server reports success, so the caller can redraw its
	 * provider buttons.
	 */
	public interface ButtonStateListener {
		public void callback();
	}
	
	public DialogAddSn(Context context) {
        super(context);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.dialog_add_sn);
		
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		initializeListeners();
		initializeStartState();
	}
	
	public void initializeStartState() {
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		initilizeButtonsState();
		Utils.fixBackgroundRepeat(findViewById(R.id.rl_wrapper));
	}
	
	private void initilizeButtonsState() {
		JSONObject sn = IGetObjectController.getInstance().getUser().getSocialAccounts();
		
		// Starts true and is ANDed with each provider check. Example: facebook and google linked,
		// twitter not, gives false and the dialog stays open. VK counts only when
		// TargetManager.isVKenabled(); otherwise its button is hidden and does not block closing.
		boolean allConnected = true;
		
		allConnected &= sn.has("facebook");
		if(sn.has("facebook")) {
			findViewById(R.id.btn_connectFb).setVisibility(View.GONE);
		} else {
			findViewById(R.id.btn_connectFb).setVisibility(View.VISIBLE);
		}
		
		allConnected &= sn.has("google");
		if(sn.has("google")) {
			findViewById(R.id.btn_connectGP).setVisibility(View.GONE);
		} else {
			findViewById(R.id.btn_connectGP).setVisibility(View.VISIBLE);
		}
		
		allConnected &= sn.has("twitter");
		if(sn.has("twitter")) {
			findViewById(R.id.btn_connectTW).setVisibility(View.GONE);
		} else {
			findViewById(R.id.btn_connectTW).setVisibility(View.VISIBLE);
		}
		
		if(TargetManager.isVKenabled()) {
			allConnected &= sn.has("vkontakte");
			if(sn.has("vkontakte")) {
				findViewById(R.id.btn_connectVK).setVisibility(View.GONE);
			} else {
				findViewById(R.id.btn_connectVK).setVisibility(View.VISIBLE);
			}
		} else {
			findViewById(R.id.btn_connectVK).setVisibility(View.GONE);
		}
		// Runs on first display and again after each successful link through the
		// ButtonStateListener, so linking the last missing provider closes the dialog.
		if(allConnected)
			onBackPressed();
	}
	
	private View.OnClickListener onClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int id = v.getId();
			
			if(id == R.id.btn_close) {
				cancel();
			} else if(id == R.id.btn_connectFb) {
				// The overlay is hidden again either by onError below or by the LoadingListener
				// that addSn gets when the server responds.
				setLoadingInterface(true);
				FacebookController.getInstance().getAccountDataFB(onGetUserFromSocial, new LoadingListener(DialogAddSn.this));
			} else if(id == R.id.btn_connectTW) {
				setLoadingInterface(true);
				AuthFragment.getAccountDataTW(onGetUserFromSocial, new LoadingListener(DialogAddSn.this));
			} else if(id == R.id.btn_connectVK) {
				setLoadingInterface(true);
				AuthFragment.getAccountDataVK(onGetUserFromSocial);
			} else if(id == R.id.btn_connectGP) {
				setLoadingInterface(true);
				AuthFragment.getAccountDataGP(onGetUserFromSocial, new LoadingListener(DialogAddSn.this));
			} else if(id == R.id.btn_remind) {
				// Stores the current Unix time in whole seconds, cast to int, under "remindAddSn"
				// before closing.
				Utils.setSettingByKey("remindAddSn", (int)(System.currentTimeMillis() / 1000));
				cancel();
			} else if(id == R.id.dialog_bg) {
				cancel();
			}
		}
	};
	
	private AuthFragment.IGetUserFormSocial onGetUserFromSocial = new AuthFragment.IGetUserFormSocial() {

		@Override
		public void onInfoRetrieved(String provider, String userId, String token, Object info) {
			// The ButtonStateListener re-runs the visibility check, which hides the newly linked
			// provider's button and may close the dialog.
			DialogAddSn.addSn(provider, userId, token, info, new LoadingListener(DialogAddSn.this), new ButtonStateListener() {
				
				@Override
				public void callback() {
					initilizeButtonsState();
				}
			});
		}

		@Override
		public void onError(String provider, String descriprion) {
			// A provider failure only removes the overlay; the buttons and the user's accounts
			// stay unchanged.
			setLoadingInterface(false);
		}
	};
	
	public void initializeListeners() {
		int[] ids = new int[] {
			R.id.btn_close, 
			R.id.btn_connectFb, 
			R.id.btn_connectTW, 
			R.id.btn_connectVK, 
			R.id.btn_connectGP, 
			R.id.btn_remind,
			R.id.dialog_bg
		};
		
		// The null check lets a layout that lacks some of these ids still load without a
		// NullPointerException.
		for(int i : ids) {
			if(findViewById(i) != null)
				findViewById(i).setOnClickListener(onClick);
		}
	}
	
	private void setLoadingInterface(boolean isLoading) {
		findViewById(R.id.il_loading).setVisibility(isLoading ? View.VISIBLE : View.GONE);
	}
	
	public static void addSn(final String provider, final String userId, String token, Object info, final LoadingListener loadingListener, final ButtonStateListener buttonStateListener) {
		
		String url = String.format(urlAddSocial, ExActivity.getAppLang(), provider, token);
		try {
			// Twitter also needs the token secret, read from the "secret" key of info. If info is
			// not a JSONObject or lacks that key, the exception is logged and the request is sent
			// without token_secret.
			if(provider.equals("twitter")) {
				String token_secret = ((JSONObject)info).getString("secret");
				url = String.format("%s&token_secret=%s", url, token_secret);
			}	
		} catch (Exception e) {
			Log.e(TAG, "Error: ", e);
		}
		
		AsyncHttpRequest.run(new AsyncHttpRequest.HttpJSONResponseWithPreAction() {
			
			@Override
			public void onResponse(boolean succesfull, JSONObject response) {
				// The overlay is hidden whatever the outcome; on failure nothing else changes and
				// the buttons are not refreshed.
				loadingListener.setLoadingInterface(false);
				if(succesfull) {
					Narr8Stat.addEvent(StatActions.SOCIAL_ADD.intValue(), 
							ExActivity.toStrArr(StatReferers.REFERER_ID, "provider_id"), 
							ExActivity.toObjArr(StatReferers.POPUP_REGISTER, provider), 
							ExActivity.FIRST_START);
					try {
						// JSONObject.put adds provider to userId in place and returns the same
						// object, which is set back on the user. This is the key that
						// initilizeButtonsState checks to hide the button.
						IGetObjectController.getInstance().getUser().setSocialAccounts(IGetObjectController.getInstance().getUser().getSocialAccounts().put(provider, userId));
					} catch (JSONException e) {
						Log.e(TAG, "Error: ", e);
					}
					buttonStateListener.callback();
				}
			}
			
			@Override
			public void onPreAction() {
				// Runs before the request is sent, so the overlay shows for the whole network
				// call.
				loadingListener.setLoadingInterface(true);
			}
		}, url, null, false);
	}
}
