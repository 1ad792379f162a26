/*
 * Base activity whose static fields hold the app's shared state. onCreate builds that state only
 * in the start activity. Any other activity created while no start activity has run hands the task
 * over to the start activity instead; the remaining real activities only record screen figures.
 * The static helpers for settings, log-in, engines, restarts and store links all work through
 * lastActivity, so an activity must have been created before they are called. Action links are
 * looked up through createActionsManager, which subclasses override, and the last handled link is
 * remembered so it is not run twice.
 */
package me.narr8.extended.classes;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;

import com.facebook.Session;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import me.narr8.android.TargetManager;
import me.narr8.android.catalog.CatalogNet;
import me.narr8.android.fragment.BaseActivity;
import me.narr8.android.fragment.ContainerActivity;
import me.narr8.android.fragment.IFragment;
import me.narr8.billing.BillingHelper;
import me.narr8.database.DBHelper;
import me.narr8.gpuls.GPlusController;
import me.narr8.models.Engine;
import me.narr8.models.UserModel;
import me.narr8.social.tweet.Tweet;
import me.narr8.statistic.StatReferers;
import me.narr8.utils.Constants;
import me.narr8.utils.IGetObjectController;
import me.narr8.utils.LanguageManager;
import me.narr8.utils.LoadingListener;
import me.narr8.utils.Log;
import me.narr8.utils.PreferenceManager;
import me.narr8.utils.Utils;
import me.narr8.utils.boot.LocalNotificationsService;
import me.narr8.utils.episodeManager.DownloadManager;
import me.narr8.utils.images.FileCache;
import me.narr8.utils.state.Action;
import me.narr8.utils.state.ActionsManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the app's activities and of the virtual activities (IFragment) shown inside
 * ContainerActivity. Holds the app-wide state: the current activities, the settings from the
 * server, the user's log-in state, the engines and the shared helpers.
 */
public class ExActivity extends BaseActivity {
	private static final String TAG = "NARR8";
	/** Preferences file of appDataPreference. */
	private static final String PREF_APP_DATA = "appData";
	/**
	 * Key of the log-in token in appDataPreference; its presence decides AUTHORIZED on restore.
	 */
	private static final String PREF_USER_TOKEN = "userToken";
	/**
	 * Written on the first launch; until it is stored, launches count as FIRST_START.
	 */
	private static final String PREF_STARTED = "appStarted";
	/** The settings' list of engines that episodes use. */
	private static final String SETTINGS_ENGINES = "engines";
	/**
	 * Only keys of the settings data that start with this are passed on as local pushes.
	 */
	private static final String LOCAL_PUSH_PREFIX = "local_push_";

	/**
	 * The real activity most recently created or resumed; virtual activities never become it.
	 */
	public static ExActivity lastActivity;
	public static IFragment lastVirtualActivity;
	/** The start activity of this run; null until the app was started through it. */
	public static ExActivity mainActivity;
	/**
	 * Bound to the main looper, so tasks posted through runDelayedTask run on the UI thread
	 * whichever thread posts them.
	 */
	public static Handler handler = new Handler(Looper.getMainLooper());
	public static PreferenceManager appDataPreference;
	public static LanguageManager languageManager;
	public static BillingHelper billingHelper;
	public static DownloadManager downloadManager;
	/** Engines from the settings, keyed by type + version, e.g. "html3". */
	public static Map<String, Engine> enginesMap = new HashMap<String, Engine>();
	/** The server's application settings; null until loaded. */
	public static JSONObject SETTINGS;

	/**
	 * Kept in step with Constants.TOKEN by initUserToken, storeUserData and clearUserData.
	 */
	public static boolean AUTHORIZED = false;
	/** True during the first launch after install only. */
	public static boolean FIRST_START = false;
	/** A published build: no log output and no debug switches. */
	public static final boolean PUBLISH = true;
	public static boolean SLOW_DEVICE = false;
	public static boolean BAD_RESOLUTION = false;
	/** Would skip the purchase checks; stays false. */
	public static Boolean GOD_MODE = false;
	public static Boolean DEV_MODE = false;
	/**
	 * 1 on retina screens, 0 otherwise, as set by initializeScreen.
	 */
	public static int VIDEO_QUALITY = 0;
	public static String IMAGE_QUALITY_DEFAULT = "normal";
	public static String IMAGE_QUALITY = IMAGE_QUALITY_DEFAULT;
	/**
	 * While empty there is no full-app link, and openMarketFullApp does nothing.
	 */
	public static String MARKET_LINK_FULL_APP = "";
	public static int CURRENT_REFERER_ID = StatReferers.APP_START;
	/** The navigation bar stands at the right side in landscape (phones). */
	public static boolean rightNavigationBar = false;
	/** Set while an activity hands over to the start activity; the others skip their setup. */
	public static boolean interruptRunning = false;

	/**
	 * Static, so the memory spans screens: a link handled in one activity is not run again by
	 * handleExtraActionsWithoutRepeat in another.
	 */
	private static Uri lastHandledAction;

	/** The dialogs this activity shows one at a time: a new one closes the one before. */
	public Dialog dialogBuy, dialogRate, dialogAddSn, dialogSquirrels, dialogApp;

	//////////////////////// lifecycle ////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A virtual activity returns before any setup, so it never becomes lastActivity or
		// mainActivity.
		if (this instanceof IFragment)
			return;
		lastActivity = this;
		if (isStartActivity()) {
			// The start activity ends a hand-over that another activity began.
			interruptRunning = false;
			mainActivity = this;
			initializeState();
		} else if (mainActivity == null) {
			// Started by the system without the start activity (e.g. after the process was
			// killed): the app's state is missing, so the start activity takes over.
			interruptRunning = true;
			Intent intent = new Intent(this, TargetManager.getStartActivity());
			// CLEAR_TASK with NEW_TASK drops the activities already on the task, so the start
			// activity runs alone and builds the state again.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
			// Returning skips the file cache and screen setup, since this activity is finishing
			// and is never shown.
			return;
		}
		FileCache.initDirs(this);
		initializeScreen();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Coming back to an activity makes it current again for the static helpers.
		if (!(this instanceof IFragment))
			lastActivity = this;
	}

	private boolean isStartActivity() {
		// Requires the object controller to exist, except in episode-type apps, and TargetManager
		// to confirm that this class is the start activity.
		return (IGetObjectController.getInstance() != null || Constants.AppType.EPISODE.isCurrentAppType())
				&& TargetManager.isStartActivity(this);
	}

	/** Once per process: the app data, first-start flag, debug switch and language. */
	private void initializeState() {
		// The null check limits this to once per process. On the first launch the flag reads
		// false, so FIRST_START is true; it is then stored as true, so later processes get false.
		if (appDataPreference == null) {
			appDataPreference = new PreferenceManager(getApplicationContext(), PREF_APP_DATA);
			FIRST_START = !appDataPreference.getBoolean(PREF_STARTED);
			appDataPreference.setValue(PREF_STARTED, true);
			// Splash's debug switch; a published build has none. GOD_MODE is never restored.
			if (!PUBLISH)
				DEV_MODE = Utils.getSettingByKey("DEV_MODE", false);
		}
		if (languageManager == null)
			languageManager = new LanguageManager();
		// The start creates the billing helper before any screen (the profile's bank) takes it.
		if (billingHelper == null)
			initializeApp();
	}

	/**
	 * Screen figures: SCREEN_WIDTH is the short side and SCREEN_HEIGHT the long one, whatever the
	 * orientation.
	 */
	private void initializeScreen() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		DisplayMetrics real = new DisplayMetrics();
		display.getRealMetrics(real);
		// A 1920x1080 landscape screen and a 1080x1920 portrait one both give width 1080 and
		// height 1920.
		Constants.SCREEN_WIDTH = Math.min(dm.widthPixels, dm.heightPixels);
		Constants.SCREEN_HEIGHT = Math.max(dm.widthPixels, dm.heightPixels);
		// A density of 2 or more counts as retina and selects the retina images and video quality
		// 1 below.
		Constants.RETINA = dm.density >= 2;
		// Looked up by name in the system's resources; 0 means none was found, and the decor
		// height is then 0.
		int statusBar = getResources().getIdentifier("status_bar_height", "dimen", "android");
		Constants.DECORS_HEIGHT = statusBar > 0 ? getResources().getDimensionPixelSize(statusBar) : 0;
		// Below 600dp the navigation bar moves to the side in landscape.
		boolean navigationBar = real.widthPixels != dm.widthPixels || real.heightPixels != dm.heightPixels;
		rightNavigationBar = navigationBar && getResources().getConfiguration().smallestScreenWidthDp < 600;
		IMAGE_QUALITY = Constants.RETINA ? "retina" : IMAGE_QUALITY_DEFAULT;
		VIDEO_QUALITY = Constants.RETINA ? 1 : 0;
	}

	/** Creates the app's billing helper. */
	protected void initializeApp() {
		// Called once, from initializeState, while no helper exists; being protected, a subclass
		// can replace it.
		billingHelper = new BillingHelper();
	}

	/** Results go to the billing service first, then to the Facebook session and Google sign-in. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result the billing service claims ends here; all others go on to the Facebook session
		// and Google sign-in.
		if (billingHelper != null && billingHelper.getBillingService() != null
				&& billingHelper.getBillingService().handleActivityResult(requestCode, resultCode, data))
			return;
		Session session = Session.getActiveSession();
		if (session != null)
			session.onActivityResult(this instanceof IFragment ? lastActivity : this, requestCode, resultCode, data);
		GPlusController.onActivityResult(requestCode, resultCode, data);
	}

	//////////////////////// settings ////////////////////////

	public static String getAppLang() {
		// English is assumed until the language manager exists.
		return languageManager == null ? "en" : languageManager.getAppLang();
	}

	/** A value of the server's settings; null before they are loaded or without the key. */
	public static String getAppSettingValue(String key) {
		return getAppSettingValue(key, null);
	}

	public static String getAppSettingValue(String key, String def) {
		JSONObject settings = SETTINGS;
		// SETTINGS is read once into a local, so the check and the read use the same object even
		// if the field is replaced meanwhile.
		return settings != null && settings.has(key) ? settings.optString(key, def) : def;
	}

	private static int getAppSettingInt(String key, int def) {
		try {
			// A missing key yields def's own text, which parses; a setting such as "ten" falls to
			// the catch and also gives def.
			return Integer.parseInt(getAppSettingValue(key, String.valueOf(def)));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** How many friends the invite list offers at most. */
	public static int getInviteFriendsMaxCount() {
		return getAppSettingInt("invite_friends_max_count", 50);
	}

	/** After how many opened episodes the invite dialog is offered. */
	public static int getReadMaxCount() {
		return getAppSettingInt("read_max_count", 5);
	}

	public static String[] toStrArr(String... strings) {
		return strings;
	}

	public static Object[] toObjArr(Object... objects) {
		return objects;
	}

	//////////////////////// user ////////////////////////

	/** Restores the stored user token, the log-in state and the user's database. */
	public static void initUserToken() {
		// Needs appDataPreference, so it can only run after the start activity's setup; a stored
		// empty token counts as logged out.
		String token = appDataPreference.getString(PREF_USER_TOKEN);
		Constants.TOKEN = token.equals("") ? null : token;
		AUTHORIZED = Constants.TOKEN != null;
		// Comes after the token is set, so the database opened is the one for this user.
		openUserDatabase();
	}

	/** Logs in: keeps the token, opens the user's database and makes him the current user. */
	public static void storeUserData(String token, JSONObject user) throws JSONException {
		appDataPreference.setValue(PREF_USER_TOKEN, token);
		Constants.TOKEN = token;
		AUTHORIZED = true;
		// The database is opened before the user model is saved into it.
		openUserDatabase();
		UserModel model = new UserModel(user);
		IGetObjectController.getInstance().setUser(model);
		// A failed save is only logged; the user stays logged in and the listeners still hear of
		// him.
		try {
			DBHelper.getUserDAO().createOrUpdate(model);
		} catch (Exception e) {
			Log.e(TAG, "Error: ", e);
		}
		UserModel.notifyListeners(model);
	}

	/** Logs out: drops the token, goes back to the anonymous database and user. */
	public static void clearUserData() {
		appDataPreference.remove(PREF_USER_TOKEN);
		Constants.TOKEN = null;
		AUTHORIZED = false;
		// Called after the token is cleared, so the anonymous database is the one opened.
		openUserDatabase();
		IGetObjectController.getInstance().clearUserData();
	}

	/** The database file depends on the token, so each user has his own. */
	private static void openUserDatabase() {
		if (DBHelper.getHelper() != null)
			DBHelper.releaseHelper();
		// Needs lastActivity for the application context.
		DBHelper.setHelper(lastActivity.getApplicationContext());
	}

	/** Shows the current user's balance in the menus. */
	public static void updateUserbalance() {
		// Posted to the UI thread so it can be called from any thread; activities other than
		// ContainerActivity are left as they are.
		lastActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (lastActivity instanceof ContainerActivity)
					((ContainerActivity) lastActivity).updateUserInterface();
			}
		});
	}

	/** Syncs the read marks with the server: local ones go up, the server's come down. */
	public static void sendEpisodesRead() {
		CatalogNet.loadReadMarks(null);
	}

	//////////////////////// engines ////////////////////////

	/**
	 * Builds the engines from the settings' engine list, or from the settings cached as
	 * "appConfig" while the server's are not loaded. Of one type and version the highest
	 * subversion is kept.
	 */
	public static void restoreEngines() {
		try {
			JSONObject settings = SETTINGS;
			if (settings == null) {
				// The cached "appConfig" text is the fallback; when it is empty, enginesMap stays
				// as it was.
				String cached = appDataPreference.getString("appConfig");
				if (cached.equals(""))
					return;
				settings = new JSONObject(cached);
			}
			JSONArray list = settings.optJSONArray(SETTINGS_ENGINES);
			if (list == null)
				return;
			Map<String, Engine> engines = new HashMap<String, Engine>();
			for (int i = 0; i < list.length(); i++) {
				Engine engine = new Engine(list.getJSONObject(i));
				String key = engine.getType() + engine.getVersion();
				// Two entries for "html3" with subversions 2 and 5 keep 5; with equal subversions
				// the first one listed stays.
				if (!engines.containsKey(key) || engines.get(key).getSubversion() < engine.getSubversion())
					engines.put(key, engine);
			}
			// The map is built apart and swapped in whole, so readers never see it half filled,
			// and an error partway leaves the previous engines in place.
			enginesMap = engines;
		} catch (Exception e) {
			Log.e(TAG, "Error: ", e);
		}
	}

	/** Downloads and installs the engines that are not on the device yet. */
	public static void downloadEngines() {
		// Until restoreEngines has filled enginesMap it is empty, and nothing is downloaded.
		for (Engine engine : enginesMap.values())
			engine.downloadIfNotExist();
	}

	//////////////////////// app ////////////////////////

	/**
	 * Relaunching the start activity with CLEAR_TOP makes it end the process; where the start
	 * activity is the one closing (the single-episode app's player), it just finishes.
	 */
	public static void closeApp() {
		// The class comparison tells whether the closing activity is itself the start activity.
		if (lastActivity.getClass() == TargetManager.getStartActivity()) {
			lastActivity.finish();
			return;
		}
		Intent intent = new Intent(lastActivity, TargetManager.getStartActivity());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		lastActivity.startActivity(intent);
	}

	/**
	 * Starts the app again from its start activity, with the saved language and the settings
	 * loaded anew.
	 */
	public static void restartApp() {
		// Clearing SETTINGS also makes getAppSettingValue return its defaults until the settings
		// are loaded again.
		SETTINGS = null;
		languageManager = new LanguageManager();
		Intent intent = new Intent(lastActivity, TargetManager.getStartActivity());
		// CLEAR_TASK removes lastActivity and the rest of the old task, so the restarted app
		// begins from the start activity alone.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		lastActivity.startActivity(intent);
	}

	/** The store page of this app. */
	public static void openMarket() {
		lastActivity.startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + lastActivity.getPackageName())));
	}

	/** The store page of the full app; nothing without a link. */
	public static void openMarketFullApp() {
		if (MARKET_LINK_FULL_APP.length() != 0)
			lastActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_LINK_FULL_APP)));
	}

	/** Tweets the text; the network part runs off the UI thread. */
	public static void shareTweet(final String text, final LoadingListener listener) {
		// A new plain thread for each tweet; the listener is handed to Tweet.tweet on that thread.
		new Thread() {
			@Override
			public void run() {
				Tweet.tweet(text, listener);
			}
		}.start();
	}

	public void runDelayedTask(Runnable task, int delayMillis) {
		// Runs on the main thread, through the shared handler.
		handler.postDelayed(task, delayMillis);
	}

	//////////////////////// local notifications ////////////////////////

	/** Hands the settings' local pushes to LocalNotificationsService and starts it. */
	public void startLocalNotificationsService(JSONObject data) {
		// When the target disables local pushes, neither the stored data nor the service is
		// touched.
		if (!TargetManager.isLocalPushesEnabled())
			return;
		updateLocalNotificationsServiceData(data);
		startService(new Intent(this, LocalNotificationsService.class));
	}

	/**
	 * Records now as the last app start, from which the pushes are timed, and the "local_push_*"
	 * entries of data when given.
	 */
	public void updateLocalNotificationsServiceData(JSONObject data) {
		// A separate preferences file named "appConfig", distinct from appDataPreference's
		// "appData" file.
		SharedPreferences.Editor editor = getSharedPreferences("appConfig", Context.MODE_PRIVATE).edit();
		// Written on every call, even when data is null and the stored pushes are left as they
		// are.
		editor.putLong(LocalNotificationsService.PREF_LAST_APP_START, System.currentTimeMillis());
		if (data != null) {
			// Only prefixed keys are copied: from {"local_push_day1": ..., "engines": [...]} only
			// local_push_day1 is stored, and data with no such keys stores "{}" over the old
			// pushes.
			JSONObject pushes = new JSONObject();
			try {
				for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
					String key = keys.next();
					if (key.startsWith(LOCAL_PUSH_PREFIX))
						pushes.put(key, data.get(key));
				}
			} catch (JSONException e) {
				// On a JSON error, the pushes copied before it are still saved.
				Log.e(TAG, "Error: ", e);
			}
			editor.putString(LocalNotificationsService.PREF_LOCAL_PUSHES, pushes.toString());
		}
		// commit writes synchronously, so the service started right after this call reads the new
		// values.
		editor.commit();
	}

	//////////////////////// action links ////////////////////////

	/** The links this screen can handle; none unless a screen gives its own. */
	public ActionsManager createActionsManager() {
		// Returning null makes handleExtraActions report every link as not handled.
		return null;
	}

	/** Told of a link that arrived; a screen may reload its data and handle it afterwards. */
	public void onActionLinkGetted(Uri data) {
	}

	/** Handles the link the intent carries, and tells the screen of it. */
	public void handleExtraActions(Intent intent) {
		Uri data = intent == null ? null : intent.getData();
		if (data == null)
			return;
		handleExtraActions(data);
		// The screen is told of every link that arrives, whether or not it was handled.
		onActionLinkGetted(data);
	}

	/** Runs the action of the link; true when it was handled. */
	public boolean handleExtraActions(Uri data) {
		// A null link never calls createActionsManager; a link with no entry, or whose entry's run
		// returns false, gives false and does not become lastHandledAction.
		ActionsManager actionsManager = data == null ? null : createActionsManager();
		Action.Entry entry = actionsManager == null ? null : actionsManager.lookup(data);
		boolean handled = entry != null && entry.run();
		if (handled)
			lastHandledAction = data;
		return handled;
	}

	/** Like handleExtraActions, but a link that was handled last is not run again. */
	public boolean handleExtraActionsWithoutRepeat(Uri data) {
		// Uri equality compares the whole link, so the same path with a different query counts as
		// a new link.
		if (data == null || data.equals(lastHandledAction))
			return false;
		return handleExtraActions(data);
	}
}
