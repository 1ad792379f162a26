/*
 * Plays one episode full-screen inside a scene wrapper, with the wrapper type chosen from the
 * episode's properties. onCreate only sets window flags. The first time the window gains focus,
 * initializeStartState loads episode data, on a background thread for online episodes, applies the
 * episode's orientation and then calls initializeSceneWrapper. The static serial and episode
 * fields are shared state set before launch and replaced by the language rows. For encrypted
 * episodes a local NanoHTTPD server serves files to the wrapper; it is started in
 * initializeWebServer, restarted in onResume and stopped in finish.
 */
package me.narr8.android;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.ZipFile;

import me.narr8.android.dev.R;
import me.narr8.android.fragment.ContainerActivity;
import me.narr8.android.fragment.GlobalMode;
import me.narr8.database.DBHelper;
import me.narr8.dialogs.DialogCustom;
import me.narr8.dialogs.DialogInviteEmail;
import me.narr8.engines.html.HtmlSceneWrapper;
import me.narr8.engines.utils.OnlineZipFile;
import me.narr8.engines.utils.SceneWrapper;
import me.narr8.engines.video.UniversalSceneWrapper;
import me.narr8.extended.classes.ExActivity;
import me.narr8.http.AsyncHttpRequest;
import me.narr8.models.Engine;
import me.narr8.models.Episode;
import me.narr8.models.Serial;
import me.narr8.social.vk.VkApp;
import me.narr8.statistic.GoogleStatUtils;
import me.narr8.utils.Constants;
import me.narr8.utils.FacebookController;
import me.narr8.utils.IGetObjectController;
import me.narr8.utils.LoadingListener;
import me.narr8.utils.Log;
import me.narr8.utils.Narr8Utils;
import me.narr8.utils.PreferenceManager;
import me.narr8.utils.Utils;
import me.narr8.utils.episodeManager.EpisodesDownloadManager;
import me.narr8.utils.images.FileCache;
import me.narr8.utils.images.ImageLoader;
import me.narr8.utils.sounds.SoundManager;
import fi.iki.elonen.NanoHTTPD;
import me.narr8.utils.webserver.SimpleWebServer;
import me.narr8.utils.webserver.WebServerPlugin;

import org.json.JSONObject;

public class EpisodePlayer extends ExActivity implements
		SceneWrapper.IPlatformCallbacks {
	/**
	 * URL template: the first %s is the app language and the second is the episode id, both filled
	 * in by buyAutoPlay.
	 */
	private static final String urlAutopLay = Constants.HOST
			+ "pay/episode_autoplay_buy.json?lang=%s&episode_id=%s";

	/**
	 * Preference keys in APP_SETTINGS; PREF_ONEPLAYER_MODE is also written by setOnePlayerMode.
	 */
	public static final String PREF_TRANSITIONS = "useTransitions";
	public static final String PREF_ONEPLAYER_MODE = "onePlayerMode";

	public static Serial serial;
	/**
	 * Static and shared: it must be set before the activity starts, because almost every method
	 * dereferences it. onLangClick replaces it before relaunching.
	 */
	public static Episode episode;
	/**
	 * Stays null until initializeSceneWrapper runs, which is why the lifecycle methods check it.
	 */
	protected SceneWrapper wrapper;
	private String path = "";
	private String backAction = null;
	/**
	 * True until initializeSceneWrapper runs; onWindowFocusChanged uses it to start the first
	 * initialization.
	 */
	private boolean firstInit = true;

	/**
	 * Created only for encrypted episodes; onResume dereferences it only under the same check.
	 */
	private SimpleWebServer webServer = null;
	/**
	 * Resolved either on the online loading thread or later in initializeSceneWrapper, and read by
	 * the web server plugin.
	 */
	private Engine engine = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.w("NARR8_EP", "onCreate()");
		super.onCreate(savedInstanceState);

		// Window setup is skipped while interruptRunning is set; the same flag also stops onResume
		// and onPause from forwarding to the wrapper.
		if (!interruptRunning) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			// onHideNavigationBar applies the same low-profile flag again when the wrapper asks.
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}

	}

	protected void initializeStartState() {
		Log.w("NARR8_EP", "initializeStartState()");
		// Applies the episode orientation and then builds the wrapper. It runs directly for
		// offline episodes and is posted to the UI thread for online ones.
		final Runnable run = new Runnable() {
			@Override
			public void run() {
				Log.d("NARR8",
						String.format("current orientation %d, episode orientation %d",getRequestedOrientation(), episode.getProperties().orientation));
				// Auto-rotating episodes keep the current orientation; otherwise the fixed one is
				// requested. onWindowFocusChanged compares against the same value.
				if (!episode.getProperties().autoRotate) {
					Log.d("NARR8",
							String.format("set orientation to %d",episode.getProperties().orientation));
					setRequestedOrientation(episode.getProperties().orientation);
				}

				// Skips building the wrapper if the activity was closed while data was loading.
				if (!isFinishing()) {
					initializeSceneWrapper();
				}
			}
		};

		if (episode.isEncrypted()) {
			try {
				ImageView img_preloading = new ImageView(this);
				img_preloading
						.setImageResource(R.drawable.narr8_splash_land);
			} catch (Exception e) {
			}
		}

		// Network-bound steps run off the UI thread. isFinishing is checked between the slow steps
		// so that a player closed meanwhile stops early.
		if (episode.isOnline()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {

						if (isFinishing()) {
							return;
						}

						// The result is discarded; an IOException from this or any later step ends
						// in the catch below.
						episode.getOnlineZip();

						if (isFinishing()) {
							return;
						}

						if (episode.isEncrypted()) {
							// A license is fetched only when the stored one is not valid.
							if (!Narr8Utils.isLicenceValid(episode)) {
								EpisodesDownloadManager.getEpisodeLicense(
										episode, null, false);
							}
						}

						// Properties are loaded here on the background thread, before run reads
						// them on the UI thread.
						episode.getProperties();

						if (isFinishing()) {
							return;
						}
						engine = Engine.getActualEngine(episode);

						if (isFinishing()) {
							return;
						}
						lastActivity.runOnUiThread(run);
					} catch (IOException e) {
						Log.e("NARR8", e.getMessage());
						lastActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(
										lastActivity,
										"Ошибка сети. Проверьте подключение к интернету.",
										Toast.LENGTH_LONG).show();
								finish();
							}
						});
					}
				}
			}).start();
		} else {
			// Offline data is local, so run executes synchronously on the calling thread.
			run.run();
		}
	}

	protected void initializeSceneWrapper() {
		// From now on, focus gains reinitialize only on an orientation mismatch.
		firstInit = false;
		ImageLoader.clearImages();

		path = episode.getPath();
		SoundManager.currentPath = path;
		SceneWrapper.episode = episode;

		// The engine must be resolved before initializeWebServer, because the plugin sets
		// useUnpackedEngine from it.
		if (engine == null) {
			engine = Engine.getActualEngine(episode);
		}

		initializeWebServer();

		View v = null;
		// HTML episodes get an HtmlSceneWrapper. Any other type gets a UniversalSceneWrapper, with
		// transitions and one-player mode read from preferences.
		switch (episode.getProperties().type) {
		case HTML:
			v = View.inflate(this, R.layout.html5_wrapper, null);
			wrapper = new HtmlSceneWrapper(v, this, SLOW_DEVICE);
			break;
		default:
			v = View.inflate(this, R.layout.video_wrapper_without_curl, null);
			wrapper = new UniversalSceneWrapper(v, this, false,
					isTransitionsEnabled(), isOnePlayerMode());
			if (episode.isEncrypted()) {
				try {
					ImageView img_preloading = (ImageView) v
							.findViewById(R.id.img_preloading);
					img_preloading
							.setImageResource(R.drawable.narr8_splash_land);
					img_preloading.setVisibility(View.VISIBLE);
				} catch (Exception e) {
				}
			}
			break;
		}

		// Only some layouts contain the share button. It is shown only when the user has a
		// "facebook" social account; any exception while checking leaves it hidden.
		if (wrapper.getView().findViewById(R.id.btn_shareFb) != null) {
			boolean hasFb = false;
			try {
				hasFb = IGetObjectController.getInstance().getUser()
						.getSocialAccounts().has("facebook");
			} catch (Exception e) {
			}

			wrapper.getView()
					.findViewById(R.id.btn_shareFb)
					.setVisibility(hasFb ? View.VISIBLE : View.GONE);
		}

		// loadPage is deferred to the first global layout so the views are measured; the listener
		// removes itself, so it fires once.
		wrapper.getView()
				.getViewTreeObserver()
				.addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener() {
							@Override
							public void onGlobalLayout() {
								Utils.removeOnGlobalLayoutListener(
										wrapper.getView(), this);
								System.gc();
								wrapper.loadPage();
							}
						});

		// The view must be attached before wrapper.init and before the layout pass that triggers
		// loadPage.
		setContentView(v);
		
		wrapper.init();
		Engine.copyEngine(episode);

		getContentForOnlinePlaying();
		GoogleStatUtils.addToGA_EpisodeStart(this, episode);
	}

	/**
	 * Transitions require three things: the preference (default true), a device name without the
	 * hard-coded prefix, and Build.DEVICE not appearing in the appConfig "bad_devices" string. The
	 * last is a substring test on the raw string. For example, with the preference true, DEVICE
	 * "abc" and bad_devices "[\"abc\"]", the result is false. If the config is missing or
	 * unparsable, only the first two checks decide.
	 */
	private boolean isTransitionsEnabled() {
		boolean flTransitions = new PreferenceManager(this,
				PreferenceManager.APP_SETTINGS).getBoolean(PREF_TRANSITIONS,
				true);
		String dName = getDeviceName().toLowerCase();
		flTransitions = flTransitions
				&& !(dName.startsWith("htc evo 3d"));
		try {
			JSONObject obj = new JSONObject(
					appDataPreference.getString("appConfig"));
			if (flTransitions
					&& !obj.getString("bad_devices").contains(
							Build.DEVICE.toLowerCase())) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			Log.e("NARR8", "Error: ", e);
			return flTransitions;
		}
	}

	private boolean isOnePlayerMode() {
		return new PreferenceManager(this, PreferenceManager.APP_SETTINGS)
				.getBoolean(PREF_ONEPLAYER_MODE, false);
	}

	/**
	 * If the model already starts with the manufacturer, the model alone is capitalized; otherwise
	 * the capitalized manufacturer, a space and the model are joined. Any exception yields "",
	 * which never matches the prefix test.
	 */
	private static String getDeviceName() {
		String s = "";
		try {
			String manufacturer = Build.MANUFACTURER;
			String model = Build.MODEL;
			if (model.startsWith(manufacturer)) {
				s = Utils.capitalize(model);
			} else {
				s = Utils.capitalize(manufacturer) + " " + model;
			}
		} catch (Exception e) {
		}
		return s;
	}

	@Override
	public void onHideNavigationBar() {
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LOW_PROFILE);
	}
	
	@Override
	public void setBackIntent(String action) {
		backAction = action;
	}

	/**
	 * Routes through onBackPressed so that wrapper teardown and navigation happen in one place.
	 */
	@Override
	public void backToPlatform() {
		onBackPressed();
	}

	@Override
	public void setOnePlayerMode(boolean value) {
		new PreferenceManager(lastActivity, PreferenceManager.APP_SETTINGS)
				.setValue(PREF_ONEPLAYER_MODE, value);
	}
	
	@Override
	public boolean isBSAvialable() {
		// This player always reports the feature as unavailable.
		return false;
	}	
	
	@Override
	public void askForAutoPlay() {
		// If the user's record for this episode already has auto-play purchased, the wrapper is
		// told directly. Otherwise authorized users get a confirmation dialog showing the price,
		// and Yes calls buyAutoPlay. Unauthorized users get nothing.
		if (IGetObjectController.getInstance().getUser().getEpisodes()
				.containsKey(episode.getId())
				&& IGetObjectController.getInstance().getUser().getEpisodes()
						.get(episode.getId()).isAutoPlayPurchased()) {
			wrapper.onAutoPlayPurchased();
		} else {
			if (AUTHORIZED) {
				new DialogCustom(lastActivity, null)
						.setDescription(
								String.format(
										getString(R.string.AUTOPLAY_CONFIRM),
										episode.getAutoPlayPrice()))
						.setTitle_No(getString(android.R.string.no))
						.setTitle_Yes(getString(android.R.string.yes))
						.setOnClickListener_Yes(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								buyAutoPlay();
							}
						}).show();
			}
		}
	}

	/**
	 * On success the episode is flagged, the wrapper is notified and the episode is stored through
	 * DBHelper. A failed request is ignored.
	 */
	private void buyAutoPlay() {
		AsyncHttpRequest.run(new AsyncHttpRequest.HttpJSONResponse() {

			@Override
			public void onResponse(boolean succesfull, JSONObject response) {
				if (succesfull) {
					episode.setAutoPlayPurchased(true);
					wrapper.onAutoPlayPurchased();
					DBHelper.updateEpisode(episode);
				}
			}
		}, String.format(urlAutopLay, getAppLang(), episode.getId()), null);
	}

	/**
	 * Runs only the superclass onResume, without the wrapper and web server handling below.
	 */
	protected void onResumeSuper() {
		super.onResume();
	}

	@Override
	public void onResume() {
		Log.w("NARR8_EP", "onResume()");
		onResumeSuper();
		
		if (!interruptRunning && wrapper != null) {
			// Encrypted playback reads its files from the local server, so the server is restarted
			// if it is not alive; a start failure is only logged.
			if (episode.isEncrypted()) {
				if (!webServer.isAlive()) {
					try {
						webServer.start();
					} catch (IOException ioe) {
						Log.e("NARR8", ioe.getMessage());
					}
				}
			}
			wrapper.onSystemResume();
		}
	}

	@Override
	public void onPause() {
		if (!interruptRunning && wrapper != null) {
			// The wrapper is paused before the superclass pause.
			wrapper.onSystemPause();
		}
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// The wrapper reports the read if needed and is destroyed before ContainerActivity is
		// launched with CLEAR_TOP. The saved catalog mode is copied only when the launching intent
		// carried it.
		if (wrapper != null) {
			wrapper.sendOnEpisodeReadIfNecessary();
			wrapper.destroy();
		}
		final Intent i = new Intent(this, ContainerActivity.class);
		i.putExtra("withoutRefresh", true);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (backAction != null) {
			i.putExtra("startWithAction", backAction);
		}

		if (getIntent().hasExtra(Catalog.EXTRA_SAVED_MODE)) {
			i.putExtra(Catalog.EXTRA_SAVED_MODE, getIntent().getIntExtra(
					Catalog.EXTRA_SAVED_MODE, GlobalMode.CATALOG_FEATURED.getId()));
		}

		startActivity(i);
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.w("NARR8", "onConfigurationChanged()");
		Log.w("NARR8_EP", "onConfigurationChanged()");
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onWindowFocusChanged(boolean focus) {
		Log.w("NARR8", "onWindowFocusChanged()");
		Log.w("NARR8_EP", "onResume()");
		super.onWindowFocusChanged(focus);
		// Initializes on the first focus gain, and again whenever a non-auto-rotating episode's
		// requested orientation differs from the current one. For example, if the episode wants
		// landscape and the current request is something else, a new wrapper and web server are
		// built.
		if (focus
				&& (firstInit || (!episode.getProperties().autoRotate && this
						.getRequestedOrientation() != episode.getProperties().orientation))) {
			initializeStartState();
		}
	}

	/**
	 * Applies the same visibility to the waiting indicator and its percent label.
	 */
	protected void toggleProgressVisibility(int visibility) {
		findViewById(R.id.single_app_waiting).setVisibility(visibility);
		findViewById(R.id.single_app_waiting_percent).setVisibility(visibility);
	}

	protected void toggleErrorMemoryVisibility(int visibility) {
		findViewById(R.id.ll_memory_over).setVisibility(visibility);
		View v = findViewById(R.id.memory_over_button);
		// The button hides the memory panel again; the listener is set anew on every call.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleErrorMemoryVisibility(View.INVISIBLE);
			}
		});
	}

	@Override
	public void onPageLoading(int page) {
	}

	/**
	 * Posts to the UI thread so it can be called from an unpacking thread; 42 is shown as "42%".
	 */
	protected void onUnpackProgress(final int percent) {
		Log.w("NARR8", String.format("onProgress(%d)", percent));
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((TextView) findViewById(R.id.single_app_waiting_percent))
						.setText(percent + "%");
			}
		});
	}

	@Override
	public void anyAction(String action, JSONObject params) {
		// Dispatches on the action string; null or unknown actions do nothing.
		if (action != null) {
			if (action.equals("appRate")) {
				openMarket();
			} else if (action.equals("appFullVersion")) {
				openMarketFullApp();
			} else if (action.equals("appShareVK")) {
				VkApp.shareVk(Utils.getShareLink(episode),
						new LoadingListener(this));
			} else if (action.equals("appShareFB")) {
				FacebookController
						.getInstance()
						.shareFb(Utils.getShareLink(episode),
								new LoadingListener(this));
			} else if (action.equals("appShareTW")) {
				shareTweet(Utils.getShareLink(episode),
						new LoadingListener(this));
			} else if (action.equals("appInviteByMail")) {
				// "appInviteByMail" needs a non-empty "email" in params; if it is missing, the
				// error is logged and no invite is sent.
				String email = null;
				try {
					email = params.getString("email");
				} catch (Exception e) {
					Log.e("NARR8", e.getMessage());
				}
				if (email != null && email.length() != 0) {
					DialogInviteEmail.inviteFriends(this, email, episode, null);
				}
			} else if (action.equals("appInviteByMailWithForm")) {
				new DialogInviteEmail(this, episode).show();
			}
		}
	}

	@Override
	public void finish() {
		// Exceptions while stopping the server or closing zips are swallowed, so super.finish
		// always runs.
		if (episode != null && episode.isEncrypted()) {
			try {
				webServer.stop();
			} catch (Exception e) {
			}
		}
		
		try {
			if (episode != null && episode.isOnline()) {
				episode.closeZips();
			}
		} catch (Exception e) {
		}
		super.finish();
	}
	
	// Encrypted episodes are served to the player through a local web server
	private void initializeWebServer() {
		if (episode.isEncrypted()) {
			// Serves each request from the unpacked engine folder when that folder holds the file,
			// and otherwise from the episode zip.
			WebServerPlugin webPlugin = new WebServerPlugin() {
				private static final String TAG = "NARR8_WS";
				
				private ZipFile episodeZip = null;
				private OnlineZipFile episodeZipOnline = null;
				
				// Set in initialize from whether an engine was resolved.
				private boolean useUnpackedEngine = false;

				@Override
				public NanoHTTPD.Response serveFile(String uri, Map<String, String> headers, File file, String mimeType) {
					// The leading slash is stripped so the uri matches zip entry names and paths
					// relative to the engine folder.
					if (uri.startsWith("/")) {
						uri = uri.substring(1);
					}

					Log.d(TAG, String.format("serveFile uri = %s;", uri));

					NanoHTTPD.Response response;

					// Engine files take precedence over zip entries with the same path.
					if (useUnpackedEngine) {
						File engineFile = getEngineFile(uri);
						if (engineFile != null && engineFile.exists()) {
							try {
								response = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, mimeType,
										new FileInputStream(engineFile));
								response.setChunkedTransfer(true);
								// File.hashCode derives from the path, so this ETag changes only
								// when the path does.
								response.addHeader("ETag", String.valueOf(engineFile.hashCode()));
								Log.d(TAG, String.format(
												"uri = %s; served from engine folder",
												uri));
								return response;
							} catch ( IOException e ) {
								Log.e(TAG, e.getMessage(), e);
								// If the engine file fails to open, the result is null; there is
								// no fallback to the zip.
								return null;
							}
						}
					}

					try {
						response = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, mimeType,
								Narr8Utils.getEpisodeFileInputStream(episode, uri));
						response.setChunkedTransfer(true);
						// getEntryHash looks the entry up again. A missing entry throws inside the
						// try, and the response becomes null.
						response.addHeader("ETag", String.valueOf(getEntryHash(uri)));
						Log.d(TAG, String.format(
										"uri = %s; served from episode folder",
										uri));
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
						response = null;
					}
					
					return response;
				}
				
				@Override
				public void initialize(Map<String, String> commandLineOptions) {
					// Opens the online or the local zip depending on the episode; if that throws,
					// the failure is logged and both zips stay null.
					try {
						if (episode.isOnline()) {
							episodeZipOnline = episode.getOnlineZip();
						} else {
							episodeZip = episode.getLocalZip();
						}
						useUnpackedEngine = engine != null;
					} catch (Exception e) {
						Log.e(TAG, e.getMessage());
					}
				}

				@Override
				public boolean canServeUri(String uri, File rootDir) {
					if (uri.startsWith("/")) {
						uri = uri.substring(1);
					}
					Log.d(TAG, String.format("canServeUri %s; root = %s", uri, rootDir.getAbsolutePath()));
					boolean found = true;
					// An existing engine file answers true; otherwise the answer depends on
					// whether the zip has the entry.
					File engineFile = useUnpackedEngine ? getEngineFile(uri) : null;
					if (engineFile != null && engineFile.exists()) {
						found = true;
					} else {
						found = hasEntry(uri);
					}
					return found;
				}
				
				// Canonicalizes both the base and the target and returns the file only if its path
				// starts with the base plus a separator. For example, "../x.js" resolves outside
				// the base and returns null, as does an empty uri that resolves to the base
				// itself.
				private File getEngineFile(String uri) {
					try {
						File base = new File(engine.getPath(), "").getCanonicalFile();
						File file = new File(engine.getPath(), uri).getCanonicalFile();
						String basePath = base.getPath();
						if (!basePath.endsWith(File.separator)) {
							basePath += File.separator;
						}
						if (file.getPath().startsWith(basePath)) {
							return file;
						}
					} catch (IOException e) {
						Log.e(TAG, e.getMessage(), e);
					}
					return null;
				}
				
				// Checks whichever zip matches the episode's online flag.
				private boolean hasEntry(String uri) {
					boolean found = true;
					if (episode.isOnline()) {
						if (episodeZipOnline.getEntry(uri) == null) {
							found = false;
						}
					} else {
						if (episodeZip.getEntry(uri) == null) {
							found = false;
						}
					}
					return found;
				}
				
				private int getEntryHash(String uri) {
					if (episode.isOnline()) {
						return episodeZipOnline.getEntry(uri).hashCode();
					} else {
						return episodeZip.getEntry(uri).hashCode();
					}
				}
			};
			
			// Reinitialization builds a new server on the same fixed port, so the previous one is
			// stopped first.
			if (webServer != null) {
				try {
					webServer.stop();
				} catch (Exception e) {
				}
			}
			// Binds to localhost on a fixed port with FileCache.PATH as the root; the plugin
			// handles requests as the default.
			webServer = new SimpleWebServer("localhost", 8473, new File(FileCache.PATH), false);
			webServer.setDefaultPlugin(webPlugin);
			try {
				webServer.start();
			} catch (IOException e) {
				Log.e("NARR8", e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Runs only for the app type checked first, in non-PUBLISH builds, for episodes that support
	 * online playing and have a serial. An episode already marked updated gets a "ru" row tagged
	 * with the locally found episode. Any other episode fetches its English version and gets an
	 * "en" row tagged with it. Each row is taken from the layout by tag or inflated, and its tag
	 * is then replaced by the episode that onLangClick reads.
	 */
	private void getContentForOnlinePlaying() {
		if (Constants.AppType.KIDS_DISNEY.isCurrentAppType()) {
			if (!PUBLISH && episode.isOnlinePlayingSuported()) {
				if (episode.getSerial() != null) {
					if (episode.isContentForOnlineUpdated()) {
						Episode ep = Narr8Utils.findEpisode(episode.getId());
						LinearLayout ll_languages = (LinearLayout) wrapper
								.getView().findViewById(R.id.ll_languages);
						View ru = ll_languages.findViewWithTag("ru");
						if (ru == null) {
							ru = View.inflate(lastActivity,
									R.layout.language_row_view, null);
							((TextView) ru.findViewById(R.id.lbl_language))
									.setText("Русский");
							ll_languages.addView(ru, 0);
						}
						ru.setTag(ep);
						ru.setOnClickListener(onLangClick);
					} else {
						// Uses "show_moder" under GOD_MODE and requests lang=en with phone and
						// retina parameters; %s is filled with the episode id.
						String url = Constants.HOST
								+ "episode/"
								+ ((GOD_MODE) ? "show_moder" : "show")
								+ "/%s.json?lang=en";
						url += String.format("&phone=%s&retina=%d",
								Constants.DeviceType.PHONE.isCurrentDeviceType(),
								Constants.RETINA ? 1 : 0);
						AsyncHttpRequest.run(new AsyncHttpRequest.HttpJSONResponse() {
							@Override
							public void onResponse(boolean succesfull,
									JSONObject response) {
								if (succesfull) {
									try {
										Episode ep = new Episode(response);
										// Only versions with a content URL get a row. They are
										// marked online, given the current serial, and flagged
										// updated, so the relaunched player offers the "ru" row
										// instead.
										if (ep.getContent().getURL() != null) {
											ep.setOnline(true);
											ep.setSerial(episode.getSerial());
											ep.setContentForOnlineUpdated(true);
											if (ep.isEncrypted()) {
												if (!Narr8Utils.isLicenceValid(ep)) {
													EpisodesDownloadManager
															.getEpisodeLicense(
																	ep, null);
												}
											}
											LinearLayout ll_languages = (LinearLayout) wrapper
													.getView().findViewById(
															R.id.ll_languages);
											View en = ll_languages
													.findViewWithTag("en");
											if (en == null) {
												en = View
														.inflate(
																lastActivity,
																R.layout.language_row_view,
																null);
												((TextView) en
														.findViewById(R.id.lbl_language))
														.setText("English");
												ll_languages.addView(en);
											}
											en.setTag(ep);
											en.setOnClickListener(onLangClick);
										}
									} catch (Exception e) {
										
									}
								}
							}
						}, String.format(url, episode.getId()), null, false);
					}
				}
			}
		}
	}

	/**
	 * Replaces the static episode with the tagged one and destroys the wrapper. It then starts a
	 * fresh EpisodePlayer with CLEAR_TOP and finishes this one; the new instance reads the static
	 * episode.
	 */
	private View.OnClickListener onLangClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getTag() != null) {
				if (v.getTag() instanceof Episode) {
					episode = (Episode) v.getTag();
					episode.setOnline(true);
					if (wrapper != null) {
						wrapper.destroy();
					}
					Intent i = new Intent(EpisodePlayer.this,
							EpisodePlayer.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();
				}
			}
		}
	};
}
