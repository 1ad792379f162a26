/*
 * Shows a full-screen dialog asking the user to re-authorize the social accounts named in the
 * "updateTokens" array of a JSON object. checkTokenTimeOut decides whether to show it at all: it
 * waits until 24 hours have passed since the last "remind later", then builds the dialog on the UI
 * thread of ExActivity.lastActivity. Inside the dialog, only the buttons for listed providers stay
 * visible. Each click shows the loading overlay and requests account data. The shared
 * onGetUserFromSocial callback passes the result to DialogAddSn.addSn and then recomputes which
 * buttons are visible.
 */
package me.narr8.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import me.narr8.android.dev.R;
import me.narr8.android.fragments_v2.AuthFragment;
import me.narr8.extended.classes.ExActivity;
import me.narr8.utils.FacebookController;
import me.narr8.utils.LoadingListener;
import me.narr8.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class DialogTokenUpd extends Dialog {

	/**
	 * Provider names that need a token refresh, matched by exact string against "facebook",
	 * "twitter", "google" and "vkontakte"; an empty list hides every provider button.
	 */
	private final List<String> social;

	public DialogTokenUpd(Context context, List<String> social) {
		super(context);
		this.social = social;
	}

	private static final String TAG = "NARR8";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android only accepts window feature requests
		// before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_token_upd);
		// The transparent, full-size window lets the layout draw its own backdrop, and the
		// dialog_bg view in that backdrop closes the dialog on tap.
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		initializeListeners();
		initializeStartState();
	}

	public void initializeStartState() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		initilizeButtonsState();
		Utils.fixBackgroundRepeat(findViewById(R.id.rl_wrapper));

	}

	/**
	 * Runs at creation and again through the DialogAddSn callback, so visibility follows the
	 * current contents of social. The Google button is null-checked because the layout may not
	 * contain it.
	 */
	private void initilizeButtonsState() {
		if (!social.contains("facebook")) {
			findViewById(R.id.btn_signinFb).setVisibility(View.GONE);
		} else {
			findViewById(R.id.btn_signinFb).setVisibility(View.VISIBLE);
		}
		if (!social.contains("twitter")) {
			findViewById(R.id.btn_signinTW).setVisibility(View.GONE);
		} else {
			findViewById(R.id.btn_signinTW).setVisibility(View.VISIBLE);
		}
		if (findViewById(R.id.btn_signinGP) != null) {
			if (!social.contains("google")) {
				findViewById(R.id.btn_signinGP).setVisibility(View.GONE);
			} else {
				findViewById(R.id.btn_signinGP).setVisibility(View.VISIBLE);
			}
		}
		if (!social.contains("vkontakte")) {
			findViewById(R.id.btn_signinVK).setVisibility(View.GONE);
		} else {
			findViewById(R.id.btn_signinVK).setVisibility(View.VISIBLE);
		}
	}

	public void initializeListeners() {
		int ids[] = { R.id.btn_close, R.id.btn_signinFb, R.id.btn_signinTW, R.id.btn_signinVK, R.id.btn_signinGP,
				R.id.btn_remind, R.id.dialog_bg };
		// Ids missing from the layout are skipped, so one id list serves layouts that lack some
		// buttons.
		for (int id : ids) {
			if (findViewById(id) != null)
				findViewById(id).setOnClickListener(onClick);
		}
	}

	private View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.btn_close) {
				cancel();
			} else if (id == R.id.btn_signinFb) {
				setLoadingInterface(true);
				FacebookController.getInstance().getAccountDataFB(onGetUserFromSocial, new LoadingListener(DialogTokenUpd.this));
			} else if (id == R.id.btn_signinTW) {
				setLoadingInterface(true);
				AuthFragment.getAccountDataTW(onGetUserFromSocial, new LoadingListener(DialogTokenUpd.this));
			} else if (id == R.id.btn_signinVK) {
				setLoadingInterface(true);
				// Unlike the other providers, no LoadingListener is passed here.
				AuthFragment.getAccountDataVK(onGetUserFromSocial);
			} else if (id == R.id.btn_signinGP) {
				setLoadingInterface(true);
				AuthFragment.getAccountDataGP(onGetUserFromSocial, new LoadingListener(DialogTokenUpd.this));
			} else if (id == R.id.btn_remind) {
				// Stores the current time as whole seconds cast to int; checkTokenTimeOut compares
				// against this value to hold the dialog back for 24 hours.
				Utils.setSettingByKey("remindUpdToken", (int) (System.currentTimeMillis() / 1000));
				cancel();
			} else if (id == R.id.dialog_bg) {
				cancel();
			}
		}
	};

	private AuthFragment.IGetUserFormSocial onGetUserFromSocial = new AuthFragment.IGetUserFormSocial() {

		@Override
		public void onInfoRetrieved(String provider, String id, String token, Object info) {
			// The overlay is not hidden here; the ButtonStateListener callback only re-runs
			// initilizeButtonsState once DialogAddSn calls it.
			DialogAddSn.addSn(provider, id, token, info, new LoadingListener(DialogTokenUpd.this), new DialogAddSn.ButtonStateListener() {

				@Override
				public void callback() {
					initilizeButtonsState();
				}
			});
		}

		@Override
		public void onError(String provider, String descriprion) {
			setLoadingInterface(false);
		}

	};

	private void setLoadingInterface(boolean loading) {
		findViewById(R.id.il_loading).setVisibility(loading ? View.VISIBLE : View.GONE);
	}

	public static void checkTokenTimeOut(final JSONObject json) {
		if (json == null) return;
		// Defaults to 0 when never set, so the first check sees decades of elapsed time and passes
		// the 24-hour gate.
		int remindUpdToken = (int) Utils.getSettingByKey("remindUpdToken", Integer.valueOf(0));
		// hours passed since the user last chose to be reminded later
		long remind = (long) (System.currentTimeMillis() / 1000) - remindUpdToken;
		// Integer division, for example 50000 elapsed seconds becomes 833 minutes and then 13
		// hours, which is below 24, so nothing is shown.
		remind = remind / 60 / 60;
		if (remind >= 24) {
			try {
				if (json.has("updateTokens")) {
					final List<String> social = new ArrayList<String>();
					JSONArray list = (JSONArray) json.get("updateTokens");
					for (int i = 0; i < list.length(); i++) {
						social.add(list.getString(i));
					}
					if (social.size() != 0) {
						// Posting to the UI thread lets callers run this check from any thread.
						ExActivity.lastActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								new DialogTokenUpd(ExActivity.lastActivity, social).show();
							}
						});

					}
				}
			} catch (Exception e) {

			}
		}
	}

}
