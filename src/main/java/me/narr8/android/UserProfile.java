/*
 * The user profile screen: it shows the current user's name, email, cover image and balance, and
 * switches among four panels (notifications, bank, edit, settings) according to the current
 * GlobalMode. One shared click listener routes each wired button to a mode change, a
 * ChangeUserDataManager action, a billing purchase, a promo check, a social share flag or social
 * account linking. Notifications are first read from the local database, then newer ones are
 * requested from the server using the first listed item's id as last_id. Those are written to the
 * database on a background thread, and the whole table is read back into the adapter via the
 * handler. The balance listener added to UserModel in initializeListeners is removed again in
 * onDestroy.
 */
package me.narr8.android;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import me.narr8.adapters.IABAdapter;
import me.narr8.adapters.NotifyAdapter;
import me.narr8.android.dev.R;
import me.narr8.android.fragment.ContainerActivity;
import me.narr8.android.fragment.GlobalMode;
import me.narr8.android.fragment.VirtualActivity;
import me.narr8.android.fragments_v2.AuthFragment;
import me.narr8.billing.BillingConsts;
import me.narr8.database.DBHelper;
import me.narr8.dialogs.DialogAddSn;
import me.narr8.dialogs.DialogCustom;
import me.narr8.dialogs.DialogDailyBonus;
import me.narr8.extended.classes.ExActivity;
import me.narr8.gpuls.AchievmentHelper;
import me.narr8.http.AsyncHttpRequest;
import me.narr8.models.UserModel;
import me.narr8.models.UserNotify;
import me.narr8.statistic.GoogleStatUtils;
import me.narr8.utils.ChangeUserDataManager;
import me.narr8.utils.Constants;
import me.narr8.utils.DebugUtils;
import me.narr8.utils.FacebookController;
import me.narr8.utils.IGetObjectController;
import me.narr8.utils.LoadingListener;
import me.narr8.utils.Log;
import me.narr8.utils.MenuToggler;
import me.narr8.utils.NetUtils;
import me.narr8.utils.Utils;
import me.narr8.utils.freegold.FreeGoldController;
import me.narr8.utils.images.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile extends VirtualActivity {

	private static final String TAG = "UserProfile";

	/**
	 * URL templates filled by String.format; the %d in urlSnShare takes the 0 or 1 passed to
	 * setShareFlag, and last_id in urlNotify gets an empty string when no id is known.
	 */
	private static final String urlSnShare = Constants.HOST + "user/flag.json?lang=%s&flag=%s&value=%d";
	private static final String urlPromo = Constants.HOST + "promo/check.json?lang=%s&code=%s";
	private static final String urlNotify = Constants.HOST + "notify/list.json?lang=%s&last_id=%s";

	/**
	 * Handles user picture loading and user data upload
	 * */
	private ChangeUserDataManager changeUserDataManager;

	/**
	 * Added to UserModel's listener list in initializeListeners and removed in onDestroy, so
	 * balance updates stop reaching this screen once it is destroyed.
	 */
	private UserModel.OnUserUpdate userUpdateListener;

	/**
	 * Only created on phones in initializeStartState; elsewhere it stays null, which is why
	 * several click branches check it before toggling.
	 */
	public MenuToggler mTogglerRight;

	/**
	 * Looked up by tag inside their containers in initBank and initNotif; they stay null until
	 * those methods run.
	 */
	private PullToRefreshListView iab_list;
	private PullToRefreshListView notif_list;

	/**
	 * Single dispatcher for every view wired through initializeListeners and
	 * initializeListenersForFragment; it picks its action from the clicked view's id.
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {
		public void onClick(View v) {
			// Passed as the second argument of setMode for the edit and bank transitions; it is
			// true only on phones.
			boolean clear = Constants.DeviceType.PHONE.isCurrentDeviceType();

			Log.d("touch", DebugUtils.getResourceName(v));

			int tag = v.getId();
			// Logout clears the stored user data, detaches the avatar view from the image loader,
			// then leaves the profile for the featured catalog.
			if (tag == R.id.btn_logout) {
				ExActivity.clearUserData();
				ImageLoader.removeImageView((ImageView) findViewById(R.id.img_user));
				GlobalMode.setMode(GlobalMode.CATALOG_FEATURED);
			} else if (tag == R.id.btn_user_edit) {
				if (mTogglerRight != null)
					mTogglerRight.toggleMenu();

				// Entering edit mode resets the data manager and refills the profile fields; a
				// repeated tap while already editing does nothing.
				if (!GlobalMode.USER_PROFILE_EDIT.isCurrentMode()) {
					showTopbar(false);
					GlobalMode.setMode(GlobalMode.USER_PROFILE_EDIT, clear);
					changeUserDataManager.reset();
					updateUserProfile();
				}
			} else if (tag == R.id.lbl_name) {
				if (mTogglerRight != null)
					mTogglerRight.toggleMenu();

				// The name label enters edit mode only off phones and only when not already
				// editing; on phones it just toggles the menu.
				if (GlobalMode.USER_PROFILE_EDIT.isCurrentMode() || Constants.DeviceType.PHONE.isCurrentDeviceType())
					return;

				showTopbar(false);
				GlobalMode.setMode(GlobalMode.USER_PROFILE_EDIT, clear);
				changeUserDataManager.reset();
				updateUserProfile();
			} else if (tag == R.id.btn_edit) {
				if (!GlobalMode.USER_PROFILE_EDIT.isCurrentMode()) {
					showTopbar(false);
					GlobalMode.setMode(GlobalMode.USER_PROFILE_EDIT, clear);
					changeUserDataManager.reset();
					updateUserProfile();
				}
			} else if (tag == R.id.btn_select_picture) {
				changeUserDataManager.loadImage();
			} else if (tag == R.id.btn_from_camera) {
				changeUserDataManager.takeSnapShot();
			} else if (tag == R.id.btn_user_send) {
				changeUserDataManager.uploadUserInfo();
			} else if (tag == R.id.btn_free_narrs) {
				FreeGoldController.getInstance().showOffers(offerCompleteListener);
			} else if (tag == R.id.btn_bank) {
				if (mTogglerRight != null)
					mTogglerRight.toggleMenu();

				showTopbar(true);
				GlobalMode.setMode(GlobalMode.USER_PROFILE_BANK, clear);
			} else if (tag == R.id.rl_balance_wrapper) {
				showTopbar(true);
				GlobalMode.setMode(GlobalMode.USER_PROFILE_BANK);
			} else if (tag == R.id.btn_buy) {
				// Buy buttons must carry a BillingItem as their tag; a click on one with any other
				// tag is ignored.
				if (!(v.getTag() instanceof BillingConsts.BillingItem))
					return;

				BillingConsts.BillingItem item = (BillingConsts.BillingItem) v.getTag();

				Log.d(TAG, "Launching purchase flow for NARRS.");

				billingHelper.startConsumeRequest(item, new LoadingListener(ExActivity.lastActivity));
			} else if (tag == R.id.btn_promo) {
				EditText promoEdit = ((EditText) findViewById(R.id.txt_promo));
				// An empty promo code is never sent to the server.
				if (promoEdit.getText().toString().isEmpty())
					return;
				handlePromo(promoEdit);
			} else if (tag == R.id.btn_shareFb) {
				// The selected state mirrors the current flag, so a selected button sends 0 to
				// turn sharing off and an unselected one sends 1 to turn it on.
				setShareFlag("timeline", v.isSelected() ? 0 : 1);
			} else if (tag == R.id.btn_shareVK) {
				setShareFlag("vkontakte", v.isSelected() ? 0 : 1);
			} else if (tag == R.id.btn_shareTw) {
				setShareFlag("twitter", v.isSelected() ? 0 : 1);
			} else if (tag == R.id.btn_connectFb) {
				// The loading indicator is switched on here; onError switches it off, while a
				// successful login continues through DialogAddSn with its own LoadingListener.
				setLoadingInterface(true);
				FacebookController.getInstance().getAccountDataFB(onGetUserFromSocial, loadingListener);
			} else if (tag == R.id.btn_connectTW) {
				setLoadingInterface(true);
				AuthFragment.getAccountDataTW(onGetUserFromSocial, loadingListener);
			} else if (tag == R.id.btn_connectGP) {
				setLoadingInterface(true);
				AuthFragment.getAccountDataGP(onGetUserFromSocial, loadingListener);
			} else if (tag == R.id.btn_connectVK) {
				setLoadingInterface(true);
				AuthFragment.getAccountDataVK(onGetUserFromSocial);
			} else if (tag == R.id.img_profile) {
				mTogglerRight.toggleMenu();
			} else if (tag == R.id.img_hidden_right) {
				mTogglerRight.toggleMenu();
			} else if (tag == R.id.menu_user_btn_settings) {
				mTogglerRight.toggleMenu();
				showTopbar(true);
				GlobalMode.setMode(GlobalMode.USER_PROFILE_SETTINGS);
			} else if (tag == R.id.ll_userBlock_right) {
				mTogglerRight.toggleMenu();
				showTopbar(true);
				GlobalMode.setMode(GlobalMode.USER_PROFILE_NOTIF);
			} else if (tag == R.id.btn_achievs) {
				// Failures while opening achievements or leaderboards are swallowed, so the
				// profile stays as it is.
				try {
					AchievmentHelper.showAchievements();
				} catch (Exception e) {
				}
			} else if (tag == R.id.btn_leaderboards) {
				try {
					AchievmentHelper.showLeaderboards();
				} catch (Exception e) {
				}
			}
		}
	};

	/**
	 * Refreshes the balance label on the UI thread once a free offer completes; the label is
	 * missing from some layouts, hence the null check. It is also handed to IABAdapter.
	 */
	public FreeGoldController.OfferCompleteListener offerCompleteListener = new FreeGoldController.OfferCompleteListener() {
		public void onComplete() {
			ExActivity.lastActivity.runOnUiThread(new Runnable() {
				public void run() {
					TextView balance = (TextView) findViewById(R.id.lbl_balance);
					if (balance != null)
						balance.setText(String.valueOf(IGetObjectController.getInstance().getUser().getBalance()));
				}
			});
		}
	};

	/**
	 * Callback handler for social network authorization
	 */
	private AuthFragment.IGetUserFormSocial onGetUserFromSocial = new AuthFragment.IGetUserFormSocial() {
		@Override
		public void onInfoRetrieved(String sn, String userId, String token, Object rawData) {
			// Attaches the retrieved social account through DialogAddSn; its callback re-runs
			// initilizeButtonsState so connect and share buttons match the newly linked account.
			DialogAddSn.addSn(sn, userId, token, rawData, new LoadingListener(UserProfile.this),
					new DialogAddSn.ButtonStateListener() {
						public void callback() {
							initilizeButtonsState();
						}
					});
		}

		// A failed social login only turns the loading indicator off.
		public void onError(String compare, String descriprion) {
			setLoadingInterface(false);
		}
	};

	/**
	 * listNotify is replaced wholesale in addNewNotify, and the adapter then receives the new list
	 * through setItems.
	 */
	private List<UserNotify> listNotify = new ArrayList<UserNotify>();
	/**
	 * listIAB is cleared and refilled in place by initializeIabProducts, so the list object
	 * iabAdapter holds stays the same.
	 */
	private ArrayList<BillingConsts.BillingItem> listIAB = new ArrayList<BillingConsts.BillingItem>();

	private NotifyAdapter notifyAdapter = new NotifyAdapter(listNotify);
	private IABAdapter iabAdapter = new IABAdapter(listIAB, billingHelper, offerCompleteListener);

	/**
	 * Built with lastActivity as it is when this screen is constructed.
	 */
	private LoadingListener loadingListener = new LoadingListener(lastActivity);

	/**
	 * Lets ChangeUserDataManager read the edit form and refresh the profile; each getter reads its
	 * EditText at call time, so values are always the current text.
	 */
	private ChangeUserDataManager.ChangeUserDataListener changeUserDataListener = new ChangeUserDataManager.ChangeUserDataListener() {

		public void updateUserProfile() {
			UserProfile.this.updateUserProfile();
		}

		public void setLoadingInterface(boolean isLoading) {
			loadingListener.setLoadingInterface(isLoading);
		}

		public String getUserPasswordUI() {
			return ((EditText) findViewById(R.id.edit_password)).getText().toString();
		}

		public String getUserNameUI() {
			return ((EditText) findViewById(R.id.edit_name)).getText().toString();
		}

		public String getUserEmailUI() {
			return ((EditText) findViewById(R.id.edit_email)).getText().toString();
		}

		public Context getContext() {
			return lastActivity;
		}

		public String getUserConfirmPasswordUI() {
			return ((EditText) findViewById(R.id.edit_password_confirm)).getText().toString();
		}

		// Turns a server validation error into text: "uniq" gives ERROR_UNIQ with the localized
		// field name, "email" gives the email format error, anything else is shown raw, e.g. field
		// "name" with reason "short" gives "name:short".
		public String getError(String field, String reason) {
			if (reason.equals("uniq"))
				return String.format(lastActivity.getString(R.string.ERROR_UNIQ), getFieldName(field));
			else if (reason.equals("email"))
				return lastActivity.getString(R.string.ERROR_FORMAT_EMAIL);
			else
				return field + ":" + reason;
		}
	};

	/**
	 * Opens the matching view for a tapped notification, taken from the row's tag; taps on rows
	 * without a UserNotify tag are ignored.
	 */
	private View.OnClickListener onNotifClick = new View.OnClickListener() {
		public void onClick(View v) {

			if (v.getTag() == null || !(v.getTag() instanceof UserNotify))
				return;

			UserNotify notif = (UserNotify) v.getTag();

			try {
				switch (notif.getType()) {
					case DBONUS: {
						JSONObject bonus_wrapper = new JSONObject();

						JSONObject bonus = new JSONObject();

						// Rewraps the notification data as {"bonus":{<date>:<data>}}, e.g. data
						// {"date":"X",...} becomes {"bonus":{"X":{"date":"X",...}}}, the shape
						// passed to DialogDailyBonus here.
						bonus.put(new JSONObject(notif.getData()).getString("date"), new JSONObject(notif.getData()));

						bonus_wrapper.put("bonus", bonus);

						new DialogDailyBonus(ExActivity.lastActivity, bonus_wrapper, true);
						break;
					}
					case NARRS_GET:
						DialogCustom.showMoneyDialog(ExActivity.lastActivity, getString(R.string.COMMON_CURRENCY),
								notif.toString());
						break;
					case NARRS_SPEND: {
						JSONObject data = new JSONObject(notif.getData());
						int obj_type = data.getInt("object_type");
						String obj_id = data.getString("object_id");
						// Only object types 2 and 3 open an episode, through a deep link built as
						// SCHEME + "://episode/" + object_id; any other type does nothing.
						switch (obj_type) {
							case 2:
							case 3:
								GlobalMode.setMode(GlobalMode.CATALOG_FEATURED, new Intent(Intent.ACTION_VIEW,
										Uri.parse(Constants.SCHEME + "://episode/" + obj_id)));
								break;
						}
						break;
					}
					default:
						new DialogCustom(ExActivity.lastActivity, getString(R.string.NOTIF_TITLE)).setDescription(
								notif.toString()).setTitle_No(getString(android.R.string.ok)).show();
						break;
				}
			} catch (Exception e) {
				// Any JSON or dialog failure is logged and the tap is otherwise ignored.
				Log.e(TAG, e.getMessage());
			}
		}
	};

	/**
	 * The panels switched by setVisible; at most one of those present in the layout is visible at
	 * a time.
	 */
	private int[] layoutIds = new int[] { R.id.user_settings, R.id.user_bank, R.id.user_notif, R.id.user_edit };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content view has to be set first, because both following calls look up views by id.
		setContentView(R.layout.dialog_user);

		initializeListeners();
		initializeStartState();
	}

	public void onStart() {
		super.onStart();

		GoogleStatUtils.addToGA_Event(UserProfile.class.getSimpleName());
	}

	@Override
	public Fragment getFragment() {
		return GlobalMode.USER_PROFILE_NOTIF.getActivityFragment();
	}

	public void initializeStartState() {
		// The right-hand user block exists only in some layouts, so its name and avatar are filled
		// only when it is present.
		if (findViewById(R.id.ll_userBlock_right) != null) {
			((TextView) findViewById(R.id.lbl_userName_right)).setText(IGetObjectController.getInstance().getUser()
					.getName());

			if (IGetObjectController.getInstance().getUser().getImage_small() != null) {
				ImageLoader.displayImage(IGetObjectController.getInstance().getUser().getImage_small(),
						((ImageView) findViewById(R.id.img_user_right)));
			}
		}

		((TextView) findViewById(R.id.lbl_name)).setText(IGetObjectController.getInstance().getUser().getName());
		((TextView) findViewById(R.id.lbl_email)).setText(IGetObjectController.getInstance().getUser().getEmail());

		if (findViewById(R.id.lbl_balance) != null)
			((TextView) findViewById(R.id.lbl_balance)).setText(Integer.valueOf(
					IGetObjectController.getInstance().getUser().getBalance()).toString());

		// Must exist before any edit, picture or send click reaches onClick, since those branches
		// call it without a null check.
		changeUserDataManager = new ChangeUserDataManager(changeUserDataListener);

		ImageLoader.displayImage(IGetObjectController.getInstance().getUser().getImage_large(),
				(ImageView) findViewById(R.id.img_cover));
		ImageLoader.displayImage(IGetObjectController.getInstance().getUser().getImage_large(),
				(ImageView) findViewById(R.id.img_cover_blur), -1, -1, new ImageLoader.ImageOptions(0, 0, true, false));

		setVisibility(R.id.btn_free_narrs, FreeGoldController.ENABLED ? View.VISIBLE : View.GONE);

		Utils.fixBackgroundRepeat(findViewById(R.id.rl_wrapper));

		if (Constants.DeviceType.PHONE.isCurrentDeviceType()) {
			// Makes the right menu span the screen minus its left margin, e.g. 720 px wide with a
			// 60 px margin gives 660 px.
			findViewById(R.id.il_menu_right).getLayoutParams().width = Constants.SCREEN_WIDTH
					- ((RelativeLayout.LayoutParams) findViewById(R.id.il_menu_right).getLayoutParams()).leftMargin;

			mTogglerRight = new MenuToggler(ExActivity.lastActivity, findViewById(R.id.rl_wrapper),
					findViewById(R.id.il_menu_right), findViewById(R.id.img_hidden_right), -1);
		}

		GlobalMode defaultMode;
		// With no mode set yet, notifications are selected as the default and no panel is built
		// during this call.
		if (GlobalMode.getCurrentMode() == null) {
			showTopbar(true);
			GlobalMode.setMode(GlobalMode.USER_PROFILE_NOTIF);
		} else {
			// A non-profile current mode falls back to notifications.
			defaultMode = GlobalMode.getCurrentMode().isUserProfile() ? GlobalMode.getCurrentMode()
					: GlobalMode.USER_PROFILE_NOTIF;

			// With payments off or on the Amazon target, every bank and balance control is hidden,
			// and a current bank mode falls back to notifications.
			if (!TargetManager.isNarrsPaymentsEnabled() || Constants.Target.AMAZON.isCurrentTarget()) {
				for (int id : new int[] { R.id.btn_bank, R.id.rl_balance_wrapper, R.id.lbl_balance,
						R.id.balance_icon, R.id.btn_free_narrs }) {
					View v = findViewById(id);
					if (v != null)
						v.setVisibility(View.GONE);
				}

				if (GlobalMode.USER_PROFILE_BANK.isCurrentMode())
					defaultMode = GlobalMode.USER_PROFILE_NOTIF;
			}

			// Panels are built only when the resolved mode is already current; otherwise the mode
			// is switched and panel setup is skipped in this call.
			if (defaultMode.isCurrentMode()) {
				initUserEdit();
				initBank();
				initNotif();
				if (Constants.DeviceType.PHONE.isCurrentDeviceType())
					initPhoneSettings();
				setMode(GlobalMode.getCurrentMode());

				if (Constants.DeviceType.PHONE.isCurrentDeviceType()
						&& Constants.isCurrentAppType(Constants.AppType.KIDS_RIPOL,
								Constants.AppType.KIDS_RIPOL_LISTEN, Constants.AppType.KIDS_DISNEY)) {
					final TextView lbl = (TextView) findViewById(R.id.lbl_name);
					// For the listed kids app types on phones, widens the name label by 10 px once
					// its text layout exists, e.g. 200 to 210, then unregisters so this happens
					// only once.
					lbl.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						public void onGlobalLayout() {
							if (lbl.getLayout() != null) {
								lbl.setWidth(lbl.getWidth() + 10);

								Utils.removeOnGlobalLayoutListener(findViewById(R.id.lbl_name), this);
							}
						}
					});
				}
			} else {
				GlobalMode.setMode(defaultMode);
			}
		}
	}

	/**
	 * Gives the top bar WRAP_CONTENT height when show is true or in portrait; it is collapsed to
	 * height 0 only when hiding in landscape.
	 */
	private void showTopbar(boolean show) {
		if (findViewById(R.id.center) != null) {
			if (show || !((ContainerActivity) lastActivity).landscape) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) findViewById(R.id.center)
						.getLayoutParams();
				lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
				findViewById(R.id.center).setLayoutParams(lp);
			} else {
				findViewById(R.id.center).getLayoutParams().height = 0;
			}
		}
	}

	@Override
	public void setMode(GlobalMode globalMode) {
		// The panels are switched before the superclass handles the new mode.
		updateInterface();
		super.setMode(globalMode);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
	}

	/**
	 * Shows the refresh spinner before the billing request; afterwards it stops the spinner and
	 * copies the billing items into the list when there are any.
	 */
	private void loadProductList() {
		Runnable onPreExec = new Runnable() {
			public void run() {
				iab_list.setRefreshing();
			}
		};

		Runnable onPostExec = new Runnable() {
			public void run() {
				iab_list.onRefreshComplete();

				if (billingHelper.getBillingItems() != null)
					initializeIabProducts(billingHelper.getBillingItems().values());
			}
		};

		billingHelper.loadProductList(onPreExec, onPostExec);
	}

	/**
	 * Builds the social buttons from the user's linked accounts (JSON keys) and share flags: a
	 * linked network shows its share toggle, selected when its flag is present, and an unlinked
	 * one shows its connect button. A null accounts object counts as no links.
	 */
	protected void initilizeButtonsState() {
		ArrayList<String> arraylist = IGetObjectController.getInstance().getUser().getSocialFlags();

		JSONObject sn = IGetObjectController.getInstance().getUser().getSocialAccounts();

		if (sn == null)
			sn = new JSONObject();

		if (sn.has("facebook")) {
			findViewById(R.id.btn_shareFb).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_shareFb).setSelected(arraylist.contains("timeline"));
			findViewById(R.id.btn_connectFb).setVisibility(View.GONE);
		} else {
			findViewById(R.id.btn_shareFb).setVisibility(View.GONE);
			findViewById(R.id.btn_connectFb).setVisibility(View.VISIBLE);
		}

		if (sn.has("twitter")) {
			findViewById(R.id.btn_shareTw).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_shareTw).setSelected(arraylist.contains("twitter"));
			findViewById(R.id.btn_connectTW).setVisibility(View.GONE);
		} else {
			findViewById(R.id.btn_shareTw).setVisibility(View.GONE);
			findViewById(R.id.btn_connectTW).setVisibility(View.VISIBLE);
		}

		if (sn.has("google")) {
			setVisibility(R.id.ll_socialGP, View.GONE);
			setVisibility(R.id.btn_connectGP, View.GONE);
		} else {
			setVisibility(R.id.ll_socialGP, View.VISIBLE);
			setVisibility(R.id.btn_connectGP, View.VISIBLE);
		}

		// With Google+ disabled, its controls are hidden whatever the google account state set
		// above.
		if (!TargetManager.isGPlusEnabled()) {
			setVisibility(R.id.ll_socialGP, View.GONE);
			setVisibility(R.id.btn_connectGP, View.GONE);
			findViewById(R.id.btn_leaderboards).setVisibility(View.GONE);
			findViewById(R.id.btn_achievs).setVisibility(View.GONE);
		}

		// VK controls are first all shown, then chosen again by whether a vkontakte account is
		// linked.
		if (TargetManager.isVKenabled()) {
			if (findViewById(R.id.ll_socialVK) != null)
				findViewById(R.id.ll_socialVK).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_connectVK).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_shareVK).setVisibility(View.VISIBLE);

			if (sn.has("vkontakte")) {
				findViewById(R.id.btn_shareVK).setVisibility(View.VISIBLE);
				findViewById(R.id.btn_shareVK).setSelected(arraylist.contains("vkontakte"));
				findViewById(R.id.btn_connectVK).setVisibility(View.GONE);
			} else {
				findViewById(R.id.btn_shareVK).setVisibility(View.GONE);
				findViewById(R.id.btn_connectVK).setVisibility(View.VISIBLE);
			}
		} else {
			findViewById(R.id.btn_connectVK).setVisibility(View.GONE);
			findViewById(R.id.btn_shareVK).setVisibility(View.GONE);
			if (findViewById(R.id.ll_socialVK) != null)
				findViewById(R.id.ll_socialVK).setVisibility(View.GONE);
		}

		// Leaderboards and achievements are shown only when both Google+ and GPLAY_ENABLED are on.
		if (TargetManager.isGPlusEnabled() && Constants.GPLAY_ENABLED) {
			if (findViewById(R.id.btn_leaderboards) != null)
				findViewById(R.id.btn_leaderboards).setVisibility(View.VISIBLE);

			if (findViewById(R.id.btn_achievs) != null)
				findViewById(R.id.btn_achievs).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Initialize controls
	 * */
	public void initializeListeners() {
		// Ids missing from the current layout are skipped, so one list serves every layout
		// variant.
		int ids[] = new int[] { R.id.lbl_name, R.id.btn_edit, R.id.img_hidden_right, R.id.ll_name_wrapper,
				R.id.rl_balance_wrapper, R.id.menu_user_btn_settings, R.id.ll_userBlock_right, R.id.btn_user_edit,
				R.id.btn_logout, R.id.btn_bank, R.id.btn_free_narrs, R.id.img_profile, R.id.btn_achievs,
				R.id.btn_leaderboards };

		for (int id : ids) {
			if (findViewById(id) != null)
				findViewById(id).setOnClickListener(onClick);
		}

		// Only updates for the current user instance (compared by reference) refresh the balance,
		// and the refresh runs on the UI thread.
		userUpdateListener = new UserModel.OnUserUpdate() {
			public void onUpdate(UserModel user) {
				if (user == IGetObjectController.getInstance().getUser())
					lastActivity.runOnUiThread(new Runnable() {
						public void run() {
							TextView balance = (TextView) findViewById(R.id.lbl_balance);
							if (balance != null)
								balance.setText(String.valueOf(IGetObjectController.getInstance().getUser()
										.getBalance()));
						}
					});
			}
		};
		UserModel.getOnUserUpdateListeners().add(userUpdateListener);
	}

	/**
	 * Wires onClick to each id found in the given profile's views; ids not in its layout are
	 * skipped.
	 */
	public void initializeListenersForFragment(UserProfile v, int ids[]) {

		for (int id : ids) {
			if (v.findViewById(id) != null)
				v.findViewById(id).setOnClickListener(onClick);
		}
	}

	private void setLoadingInterface(boolean b) {
		loadingListener.setLoadingInterface(b);
	}

	private void handlePromo(final EditText control) {
		final String code = control.getText().toString();
		// The code is URI-encoded before it is put into the query string.
		final String url = String.format(UserProfile.urlPromo, getAppLang(), Uri.encode(code));

		AsyncHttpRequest.run(new AsyncHttpRequest.HttpJSONResponseWithPreAction() {
			public void onResponse(boolean succesfull, JSONObject response) {
				setLoadingInterface(false);

				if (succesfull) {
					try {
						// Success needs both "money" and "balance"; without them nothing changes
						// and the typed code stays in the field.
						if (!response.has("money") || !response.has("balance"))
							return;

						control.setText("");

						// The balance comes from the server, not from adding money locally; the
						// dialog shows the gain, e.g. money 50 gives "+50 NARRs".
						IGetObjectController.getInstance().getUser().setBalance(response.getInt("balance"));

						(new DialogCustom(ExActivity.lastActivity, "Promo", true))
								.setTitle_Yes(getString(R.string.COMMON_CLOSE))
								.setDescription(
										String.format("%s.\n+%d NARRs", getString(R.string.PROMO_ACTIVATED),
												response.getInt("money"))).show();

					} catch (JSONException e) {
						Log.e(TAG, "Promo enter failed.");
						Log.e(TAG, "Error: ", e);
					}
				}
			}

			public void onPreAction() {
				setLoadingInterface(true);
			}
		}, url, null);
	}

	/**
	 * Hands camera and gallery results to the data manager and returns whether it handled them.
	 */
	public boolean handleOnActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

		return changeUserDataManager.handleActivityResult(requestCode, resultCode, data);
	}

	private void updateUserProfile() {
		// Runs through the handler, and does nothing if the name label is no longer present.
		handler.post(new Runnable() {
			public void run() {
				if (findViewById(R.id.lbl_name) == null)
					return;

				ImageLoader.displayImage(IGetObjectController.getInstance().getUser().getImage_large(),
						((ImageView) findViewById(R.id.img_cover)));
				ImageLoader.displayImage(IGetObjectController.getInstance().getUser().getImage_large(),
						(ImageView) findViewById(R.id.img_cover_blur), -1, -1, new ImageLoader.ImageOptions(0, 0, true,
								false));

				((TextView) findViewById(R.id.lbl_name)).setText(IGetObjectController.getInstance().getUser()
						.getName());

				((TextView) findViewById(R.id.lbl_email)).setText(IGetObjectController.getInstance().getUser()
						.getEmail());

				((EditText) findViewById(R.id.edit_name)).setText(IGetObjectController.getInstance().getUser()
						.getName());

				((EditText) findViewById(R.id.edit_email)).setText(IGetObjectController.getInstance().getUser()
						.getEmail());
			}
		});
	}

	/**
	 * Returns false on the notifications panel, leaving the back press unhandled here; other
	 * panels restore the top bar before the superclass handles it.
	 */
	public boolean handleBackEvent() {
		if (GlobalMode.USER_PROFILE_NOTIF.isCurrentMode())
			return false;

		showTopbar(true);
		return super.handleBackEvent();
	}

	private String getFieldName(String field) {
		// Builds a string resource name, e.g. field "first name" gives "FORM_FIRST_NAME"; an id of
		// 0 means there is no such resource, so the raw field is returned.
		String res_name = "FORM_" + field.replace(" ", "_");
		res_name = res_name.toUpperCase();

		int resId = lastActivity.getResources().getIdentifier(res_name, "string", lastActivity.getPackageName());

		return resId != 0 ? lastActivity.getString(resId) : field;
	}

	private void setShareFlag(final String type, final Integer value) {
		String url = String.format(urlSnShare, getAppLang(), type, value);

		AsyncHttpRequest.run(new AsyncHttpRequest.HttpJSONResponseWithPreAction() {
			public void onResponse(boolean succesfull, JSONObject response) {
				setLoadingInterface(false);

				// On success the local flags follow the request: 0 removes the type, 1 adds it
				// only when missing so no duplicates appear. After a failed request the flags are
				// unchanged, but loading still ends.
				if (succesfull) {
					if (value == 0) {
						IGetObjectController.getInstance().getUser().getSocialFlags().remove(type);
					} else {
						if (!IGetObjectController.getInstance().getUser().getSocialFlags().contains(type))
							IGetObjectController.getInstance().getUser().getSocialFlags().add(type);
					}

					initilizeButtonsState();
				}
			}

			public void onPreAction() {
				setLoadingInterface(true);
			}
		}, url, null);
	}

	public void updateInterface() {
		// Runs only when selectCurrentTap reports the notification tab as current.
		if (selectCurrentTap(GlobalMode.USER_PROFILE_NOTIF)) {
			super.setPageTitle();

			if (Constants.DeviceType.PHONE.isCurrentDeviceType())
				super.selectCurrentTapRight(GlobalMode.getCurrentMode());

			boolean landscape = ((ContainerActivity) ExActivity.lastActivity).landscape;
			boolean isPhone = Constants.DeviceType.PHONE.isCurrentDeviceType();

			if (GlobalMode.USER_PROFILE_EDIT.isCurrentMode()) {
				// In edit, bank and settings the back arrow shows only off phones, while the left
				// menu icon shows in landscape or on phones.
				findViewById(R.id.img_lmenu).setVisibility(landscape || isPhone ? View.VISIBLE : View.GONE);
				findViewById(R.id.img_back).setVisibility(isPhone ? View.GONE : View.VISIBLE);

				setVisible(R.id.user_edit);
			} else if (GlobalMode.USER_PROFILE_BANK.isCurrentMode()) {
				findViewById(R.id.img_lmenu).setVisibility(landscape || isPhone ? View.VISIBLE : View.GONE);
				findViewById(R.id.img_back).setVisibility(isPhone ? View.GONE : View.VISIBLE);

				setVisible(R.id.user_bank);
			} else if (GlobalMode.USER_PROFILE_NOTIF.isCurrentMode()) {
				findViewById(R.id.img_lmenu).setVisibility(landscape ? View.GONE : View.VISIBLE);
				findViewById(R.id.img_back).setVisibility(View.GONE);
				setVisible(R.id.user_notif);
			} else if (GlobalMode.USER_PROFILE_SETTINGS.isCurrentMode()) {
				findViewById(R.id.img_lmenu).setVisibility(landscape || isPhone ? View.VISIBLE : View.GONE);
				findViewById(R.id.img_back).setVisibility(isPhone ? View.GONE : View.VISIBLE);
				// On tablets settings show the notifications panel, which holds the social buttons
				// wired in initNotif.
				setVisible(isPhone ? R.id.user_settings : R.id.user_notif);
			}
		}
	}

	private void setVisible(int id) {
		// Shows the panel whose id matches and hides every other one present; an id not in
		// layoutIds hides them all.
		for (int layoutId : layoutIds) {
			if (findViewById(layoutId) != null)
				findViewById(layoutId).setVisibility(layoutId == id ? View.VISIBLE : View.GONE);
		}
	}

	private void setVisibility(int id, int visible) {
		if (findViewById(id) != null)
			findViewById(id).setVisibility(visible);
	}

	/**
	 * Wires the account and share buttons on the notifications panel; tablets set their state
	 * here, phones do so in initPhoneSettings.
	 */
	private void initNotif() {
		initializeListenersForFragment(this, new int[] { R.id.btn_logout, R.id.btn_connectFb, R.id.btn_connectTW,
				R.id.btn_connectGP, R.id.btn_shareFb, R.id.btn_shareTw, R.id.btn_connectVK, R.id.btn_shareVK });

		notifyAdapter.onClick = onNotifClick;
		// The pull-to-refresh list is found by the tag "notif" inside the container.
		notif_list = (PullToRefreshListView) findViewById(R.id.notif_list).findViewWithTag("notif");
		IGetObjectController.getInstance().initPullToRefreshViewStyle(notif_list);
		if (Constants.DeviceType.PHONE.isCurrentDeviceType())
			notif_list.setRefreshingLabel("");

		if (Constants.DeviceType.TABLET.isCurrentDeviceType())
			initilizeButtonsState();

		notif_list.getRefreshableView().setAdapter(notifyAdapter);
		notif_list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A refresh sends the first shown item's id as last_id, or no id when the list is
				// empty.
				if (notifyAdapter.getCount() > 0)
					loadNewNotify(notifyAdapter.getItem(0).getId());
				else
					loadNewNotify(null);
			}
		});

		restoreNotifyAndLoadNew();
	}

	private void initBank() {
		iabAdapter.onClick = onClick;
		// On layouts without iab_list the whole bank setup is skipped and iab_list stays null.
		if (findViewById(R.id.iab_list) != null) {
			iab_list = (PullToRefreshListView) findViewById(R.id.iab_list).findViewWithTag("iab");
			IGetObjectController.getInstance().initPullToRefreshViewStyle(iab_list);
			// Phones get no header or footer; other devices add the promo footer and the bank
			// header.
			if (Constants.D_TYPE == Constants.DeviceType.PHONE) {
				iab_list.setRefreshingLabel("");
			} else {
				iab_list.getRefreshableView().addFooterView(
						View.inflate(lastActivity, R.layout.promo_row_view, null));
				iab_list.getRefreshableView().addHeaderView(
						View.inflate(lastActivity, R.layout.iab_header_view, null));
			}

			// After the promo footer is added, so that its button is found.
			initializeListenersForFragment(this, new int[] { R.id.btn_promo });
			iab_list.getRefreshableView().setAdapter(iabAdapter);
			iab_list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
				@Override
				public void onRefresh() {
					loadProductList();
				}
			});

			loadProductList();
		}
	}

	private void initUserEdit() {
		// Password fields are cleared each time the edit panel is built, and name and email are
		// taken from the current user.
		initializeListenersForFragment(this, new int[] { R.id.btn_select_picture, R.id.btn_from_camera, R.id.btn_user_send });

		((EditText) findViewById(R.id.edit_password)).setText("");
		((EditText) findViewById(R.id.edit_password_confirm)).setText("");

		((EditText) findViewById(R.id.edit_name)).setText(IGetObjectController.getInstance().getUser().getName());
		((EditText) findViewById(R.id.edit_email)).setText(IGetObjectController.getInstance().getUser().getEmail());
	}

	private void initPhoneSettings() {
		initializeListenersForFragment(this, new int[] { R.id.btn_connectFb, R.id.btn_connectTW, R.id.btn_shareFb,
				R.id.btn_shareTw, R.id.btn_connectVK, R.id.btn_shareVK });
		initilizeButtonsState();
	}

	@Override
	public void onDestroy() {
		// Removes the balance listener, so UserModel no longer calls back into this screen.
		if (userUpdateListener != null)
			UserModel.getOnUserUpdateListeners().remove(userUpdateListener);
		super.onDestroy();
	}

	@Override
	public boolean isMenuHide() {
		boolean isPhone = Constants.DeviceType.PHONE.isCurrentDeviceType();

		// The menu is never hidden on phones; elsewhere the superclass decides.
		return super.isMenuHide() && !isPhone;
	}

	/*
	 * List Initializations
	 */
	private void initializeIabProducts(Collection<BillingConsts.BillingItem> billingItems) {
		// Replaces the contents of the shared list in place, then tells the adapter to redraw.
		listIAB.clear();

		listIAB.addAll(billingItems);

		iabAdapter.setItems(listIAB);
		iabAdapter.notifyDataSetChanged();
	}

	private void setNotifyDataNew(List<UserNotify> notifyList) {
		notifyAdapter.setItems(notifyList);

		// Also ends any refresh animation on the notification list.
		notif_list.onRefreshComplete();
	}

	public void restoreNotifyAndLoadNew() {
		try {
			// This local TAG shadows the class TAG for the log lines in this method; the catch
			// below uses the class one.
			String TAG = "NARR8_DB";
			Log.d(TAG, "START READ DATA FROM DB");
			long ms = System.currentTimeMillis();
			long start = ms;
			List<UserNotify> notifyList = (List<UserNotify>) DBHelper.getUserNotifyDAO().getAllNotify();
			Log.d(TAG, "read notifies = " + (System.currentTimeMillis() - ms));

			Log.d(TAG, "Restore frome DB DONE; total time = " + (System.currentTimeMillis() - start));

			// An empty cache asks the server with no last_id; otherwise cached items are shown
			// first and only items after the first one's id are requested.
			if (notifyList.size() == 0) {
				loadNewNotify(null);
			} else {
				setNotifyDataNew(notifyList);
				loadNewNotify(notifyAdapter.getItem(0) != null ? notifyAdapter.getItem(0).getId() : null);
			}
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		}

	}

	private void loadNewNotify(String lastId) {
		// Without a network connection the refresh spinner stops and no request is sent.
		if (!NetUtils.isNetworkAvailable()) {
			notif_list.onRefreshComplete();
			return;
		}

		lastId = lastId != null ? lastId : "";

		final String url = String.format(urlNotify, getAppLang(), lastId);
		notif_list.setRefreshing();

		AsyncHttpRequest.run(new AsyncHttpRequest.HttpJSONResponse() {

			@Override
			public void onResponse(boolean succesfull, JSONObject response) {
				// The spinner stops whether or not the request succeeded.
				notif_list.onRefreshComplete();

				if (succesfull) {
					try {
						// A response without a "notify" array throws here, and that JSONException
						// is logged.
						JSONArray newArray = response.getJSONArray("notify");

						addNewNotify(newArray);

					} catch (JSONException e) {
						Log.e(TAG, e.getMessage());
					}
				}
			}

		}, url, null, false);
	}

	public void addNewNotify(final JSONArray arr) throws JSONException {
		Runnable run = new Runnable() {
			public void run() {
				try {
					// Runs inside a database transaction on a new thread: new items are written,
					// the whole table is read back, and the list swap is posted to the handler so
					// the adapter changes off the worker thread.
					UserProfile.this.addToDBSync(arr);
					final List<UserNotify> allNotifies = (List<UserNotify>) DBHelper.getUserNotifyDAO()
							.getAllNotify();
					handler.post(new Runnable() {
						public void run() {
							listNotify = (List<UserNotify>) allNotifies;
							notifyAdapter.setItems(listNotify);
						}
					});
				} catch (SQLException e) {
					Log.e(TAG, e.getMessage());
				}
			}
		};

		new Thread() {
			public void run() {
				DBHelper.startTransaction(run);

				super.run();
			}
		}.start();
	}

	private void addToDBSync(final JSONArray arr) throws SQLException {
		String TAG = "NARR8_DB";
		Log.d(TAG, "START WRITE DATA TO DB");

		// Each converted notification is inserted one at a time; the timings are logged only for
		// diagnostics.
		List<UserNotify> notifyList = jsonArrToNotifies(arr);

		long ms = System.currentTimeMillis();
		long start = ms;

		final int count = notifyList.size();
		for (UserNotify notify : notifyList)
			DBHelper.getUserNotifyDAO().create(notify);

		Log.d(TAG, "END WRITE Notifies[" + count + "] time = " + (System.currentTimeMillis() - ms));
		Log.d(TAG, "END WRITE DATA TO DB; time = " + (System.currentTimeMillis() - start));
	}

	private ArrayList<UserNotify> jsonArrToNotifies(JSONArray arr) {
		ArrayList<UserNotify> newList = new ArrayList<UserNotify>(arr.length());
		try {
			for (int i = 0; i < arr.length(); i++) {
				// Notifications of type UNDEF are dropped; a JSONException stops the loop and
				// returns the items converted so far.
				UserNotify notif = new UserNotify(arr.getJSONObject(i));
				if (notif.getType() != UserNotify.Type.UNDEF)
					newList.add(notif);
			}
		} catch (JSONException e) {
		}

		return newList;
	}

	@Override
	public int getLayoutId() {
		return R.layout.dialog_user;
	}

	@Override
	public String getTitleString() {
		// The title comes from the current mode, or USER_PROFILE when no mode is set.
		return GlobalMode.getCurrentMode() == null ? getString(R.string.USER_PROFILE) : GlobalMode.getCurrentMode()
				.getTitleString();
	}

}
