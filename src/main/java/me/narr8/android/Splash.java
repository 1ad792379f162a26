/*
 * Shows a launch screen that either shuts the whole process down or prepares app state and hands
 * off to the container activity. On a normal start, onCreate sets the host from the dev flag and
 * wires the two checkboxes. startApp then runs a background thread that initialises statistics,
 * counts the start and restores catalog data. It then moves files from the old external folder,
 * fetches settings if none are loaded, and finally posts the launch of the container activity to
 * the UI thread. In PUBLISH builds this starts at once; otherwise it waits for the continue
 * button.
 */
package me.narr8.android;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.facebook.AppEventsLogger;

import java.io.File;
import java.io.IOException;

import me.narr8.android.catalog.CatalogData;
import me.narr8.android.catalog.CatalogNet;
import me.narr8.android.catalog.CatalogUtils;
import me.narr8.android.dev.R;
import me.narr8.android.fragment.ContainerActivity;
import me.narr8.extended.classes.ExActivity;
import me.narr8.external.gicenter.GICenterHelper;
import me.narr8.gpuls.AchievmentHelper;
import me.narr8.http.HttpRequest;
import me.narr8.statistic.Dev2Dev;
import me.narr8.statistic.Narr8Stat;
import me.narr8.statistic.StatActions;
import me.narr8.utils.Constants;
import me.narr8.utils.FileUtils;
import me.narr8.utils.IGetObjectController;
import me.narr8.utils.Log;
import me.narr8.utils.Utils;
import me.narr8.utils.images.FileCache;

import net.hockeyapp.android.UpdateManager;

import org.json.JSONException;
import org.json.JSONObject;

public class Splash extends ExActivity implements CompoundButton.OnCheckedChangeListener {

   /**
    * Preference key for the number of app starts; each startApp run adds one to it.
    */
   public static final String PREF_APP_STARTS = "appStartsCount";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		// Being relaunched with CLEAR_TOP means the app is shutting down
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == Intent.FLAG_ACTIVITY_CLEAR_TOP) {
			// super.onCreate is skipped on this path because services are torn down and the
			// process exits right after.
			UpdateManager.unregister();
			Dev2Dev.onStop();
			GICenterHelper.onDestroy();
			finish();
			// Runs pending finalizers before the process exits, so cleanup in finalizers still
			// happens when System.exit follows (runFinalizersOnExit, which did this, is gone from
			// Java 11 on).
			System.runFinalization();
			System.exit(0);
		} else {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.splash);
			// Checkbox states are set here before listeners are attached, so this first setChecked
			// does not fire onCheckedChanged and does not write settings back.
			initializeStartstate();
			initializeListeners();
			// When PUBLISH is false, startApp runs only from the continue button listener.
			if (PUBLISH) {
				findViewById(R.id.ll_bg).setVisibility(View.INVISIBLE);
				startApp();
			}
			languageManager.updateConfiguration();
		}
	}

	/**
	 * Left empty, so an intent delivered to a running splash triggers no new start-up work.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
	}

	/**
	 * Moves catalog and user JSON kept in preferences under older keys into CatalogData, then
	 * removes those keys and saves everything to the database. It runs only when a userData key
	 * exists, and each empty string is skipped. A JSONException stops parsing at that field, so
	 * later fields stay unloaded, yet the keys are still removed and the save still runs. Returns
	 * true whenever userData existed, even if parsing failed.
	 */
	protected boolean restoreOldData() {
		boolean restored = false;
		if (appDataPreference.containsKey("userData")) {

			Log.d("NARR8", "restoreOldCatalogData();");

			String contentList = appDataPreference.getString("contentList");
			String featured = appDataPreference.getString("featured");
			String myFanBooks = appDataPreference.getString("myFanBooks");
			String packages = appDataPreference.getString("packages");
			String games = appDataPreference.getString("games");
			String marks = appDataPreference.getString("marks");
			String userData = appDataPreference.getString("userData");

			try {
				if (!contentList.equals(""))
					CatalogData.setCatalogData(new JSONObject(contentList));

				if (!userData.equals("")) {
					IGetObjectController.getInstance().getUser().setData(new JSONObject(userData));
				}

				if (!featured.equals(""))
					CatalogData.setBannerData(new JSONObject(featured));

				if (!myFanBooks.equals(""))
					CatalogData.setMyFanBooksData(new JSONObject(myFanBooks));

				if (!games.equals(""))
					CatalogData.setGamesData(new JSONObject(games));

				if (!marks.equals(""))
					CatalogData.setEpisodeMarks(new JSONObject(marks), true);

				if (!packages.equals(""))
					CatalogData.setPacksData(new JSONObject(packages));

			} catch (JSONException e) {
				Log.e("NARR8", "Error: ", e);
			}

			appDataPreference.remove("contentList");
			appDataPreference.remove("featured");
			appDataPreference.remove("myFanBooks");
			appDataPreference.remove("games");
			appDataPreference.remove("marks");
			appDataPreference.remove("userData");

			CatalogData.saveAllToDB();

			restored = true;
		}
		return restored;
	}

	protected void restoreDataFromDB() {
		CatalogData.restoreDataFromDB();
	}
	
	/**
	 * Subclasses can override this to choose which activity startCatalog launches.
	 */
	protected Class getContainerActivityClass() {
		return ContainerActivity.class;
	}
	
	/**
	 * Runs start-up work on a new thread so disk and network calls stay off the UI thread; UI
	 * changes are posted back through handler or runOnUiThread.
	 */
	private void startApp() {
		new Thread() {

         // Forwards any deep link URI from the splash intent to the container activity, then
         // finishes the splash.
         private void startCatalog() {
				handler.post(new Runnable() {

					@Override
					public void run() {
						Intent intent = new Intent(Splash.this, getContainerActivityClass());
						Uri deepLinkData = getIntent().getData();
						if (deepLinkData != null)
							intent.setData(deepLinkData);
						// NEW_TASK together with CLEAR_TASK replaces the existing task, so the
						// back stack starts at the container activity.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						finish();
					}
				});
			}

			@Override
			public void run() {
				initUserToken();

				Narr8Stat.init(Constants.HOST + "event/add.json", Splash.this);
				Narr8Stat.setOnEventHandler(AchievmentHelper.getHelper());

				Narr8Stat.addEvent(StatActions.APP_START.intValue(),
						FIRST_START);

				handler.post(new Runnable() {

					@Override
					public void run() {
						AppEventsLogger.newLogger(Splash.this).logEvent("fb_mobile_activate_app"); 
					}
				});

				restoreEngines();
				// Reads with a default of 0, so the first run stores 1.
				Utils.setSettingByKey(PREF_APP_STARTS, Utils.getSettingByKey(PREF_APP_STARTS, 0)+1);
				// Fallback chain: bundled assets on first start, then legacy preference data, then
				// the database; the first that returns true ends the chain.
				if (!restoreFromAssets())
					if (!restoreOldData())
						restoreDataFromDB();
				CatalogNet.restoreMarketPrices();
				try {
					// True when the lowercased device name appears anywhere in the
					// bad_html_devices string. Any exception, such as SETTINGS still being null,
					// leaves SLOW_DEVICE unchanged.
					SLOW_DEVICE = SETTINGS.getString("bad_html_devices").contains(Build.DEVICE.toLowerCase());
				} catch (Exception e) {
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				checkOldFiles();
				// Settings are fetched only when none are loaded, and kept only if the reply has a
				// response and no error. The finally block makes sure the catalog starts even if
				// the request or parsing fails.
				if (SETTINGS == null) {
					try {
						String val = HttpRequest.sendRequest(
								String.format(CatalogUtils
										.fullUrl("application/settings.json?lang=%s"),
										getAppLang()), null,true);
						if (val != null && !val.equals("")) {
							JSONObject obj = new JSONObject(val);
							if (obj.has("response") && !obj.has("error"))
								SETTINGS = obj.getJSONObject("response");
						}
					} catch (Exception e) {
						Log.e("NARR8", "Error: ", e);
					} finally {
						startCatalog();
					}
				} else {
					startCatalog();
				}
				// This thread was built with no Runnable, so this call adds nothing further.
				super.run();
			}
		}.start();
	}


	/**
	 * Only on first start: unpacks bundled images into the cache folder and loads bundled catalog
	 * and banner JSON, then saves them to the database. Any exception returns false so the caller
	 * falls back, while work done before the failure stays in place.
	 */
	private boolean restoreFromAssets() {
		if (FIRST_START)
			try {
				FileUtils.unzipFromAssets(this,	"img.zip",
						new File(FileCache.PATH, "imgCache"));
				CatalogData.setCatalogData(new JSONObject(FileUtils
						.loadFromAssets(this, "content_list.json")));
				CatalogData.setBannerData(new JSONObject(FileUtils
						.loadFromAssets(this, "banner_list.json")));
				CatalogData.saveAllToDB();
				return true;
			} catch (Exception e) {
			}
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void initializeStartstate() {
		// A narr8.host system property overrides the host; otherwise the dev flag picks the dev or
		// production URL. onCheckedChanged repeats the same rule.
		Constants.HOST = System.getProperty("narr8.host", DEV_MODE ? "https://dev.storyapp.example/"
				: "https://storyapp.example/");
		((CheckBox) findViewById(R.id.chb_moder)).setChecked(GOD_MODE);
		((CheckBox) findViewById(R.id.chb_dev)).setChecked(DEV_MODE);
		Utils.fixBackgroundRepeat(findViewById(R.id.rl_wrapper));
		if (Constants.Target.ASUS.isCurrentTarget())
			((Button) findViewById(R.id.btn_continue)).setText("ASUS!");
	}

	private void initializeListeners() {
		// Both checkboxes share this activity as their listener; onCheckedChanged tells them apart
		// by view id.
		for (int id : new int[] { R.id.chb_dev, R.id.chb_moder })
			((CheckBox) findViewById(id)).setOnCheckedChangeListener(this);
		findViewById(R.id.btn_continue).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						findViewById(R.id.ll_bg).setVisibility(View.INVISIBLE);
						startApp();
					}
				});
	}

	// Moves cached data from the old external storage folder into the current cache path
	private void checkOldFiles() {
		Log.e("NARR8", "checkOldFiles();");
		final File oldDir;
		try {
			// Returns quietly when external storage is not mounted, the old folder is missing, or
			// the check throws.
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED))
				return;
			oldDir = new File(Environment.getExternalStorageDirectory(),
					".NARR8");
			if (!oldDir.exists())
				return;
		} catch (Exception e) {
			return;
		}
			
		// The total size is measured once up front so bytes copied can be turned into a percent.
		final long oldDirSize = FileUtils.dirSize(oldDir);
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				findViewById(R.id.rl_updating).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.lbl_update)).setText("0%");					
			}
		});
		
		try {
			File newDir = new File(FileCache.PATH);
			FileUtils.IOnCopyProgress onCopyProgress = new FileUtils.IOnCopyProgress() {

				private long complete = 0;
				private int percent = 0;

				@Override
				public void onCopyBegin(File from) {
				}

				@Override
				public void onCopyComplete(File to) {
					try {
						complete += to.length();
						// Example: 30 of 120 bytes copied gives (int)(100 * 0.25) = 25. The UI is
						// posted to only when the whole-number percent changes.
						int newPercent = (int) (100 * ((float) complete / oldDirSize));
						if (percent != newPercent) {
							percent = newPercent;
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									findViewById(R.id.rl_updating).setVisibility(View.VISIBLE);
									((TextView) findViewById(R.id.lbl_update)).setText(percent + "%");
								}
							});
						}
					} catch (Exception e) {

					}
				}
			};
			
			// The image cache and engines folders move whole; serial folders are handled episode
			// by episode below.
			for (String dir : new String[]{"imgCache", "engines"})
				FileUtils.moveDirectory(new File(oldDir, dir),
						new File(newDir, dir), onCopyProgress);
			
			File oldSerialsDir = new File(oldDir, "serials");
			File newSerialsDir = new File(newDir, "serials");
			File[] serialList = oldSerialsDir.listFiles();
			if (serialList != null && serialList.length != 0 )
				for (File oldSerialDir : serialList) {
					String serialName = oldSerialDir.getName();
					File newSerialDir = new File(newSerialsDir, serialName);
					File[] episodeList = oldSerialDir.listFiles();
					if (episodeList == null)
						continue;
					for (File oldEpisodeDir : episodeList) {
						String episodeName = oldEpisodeDir.getName();
						File newEpisodeDir = new File(newSerialDir,
								episodeName);
						// An episode folder moves only if its size is below the free space at the
						// new location; otherwise it is deleted rather than kept.
						if (FileUtils.dirSize(oldEpisodeDir) < newDir
								.getFreeSpace())
							FileUtils.moveDirectory(oldEpisodeDir,
									newEpisodeDir, onCopyProgress);
						else
							FileUtils.deleteDirectory(oldEpisodeDir);
					}
				}

			// Whatever is still left in the old folder then moves into the cache root.
			FileUtils.moveDirectory(oldDir, new File(
					FileCache.PATH), onCopyProgress);
		} catch (IOException e) {
			Log.e("NARR8", "Error: ", e);
		} finally {
			try {
				// The old folder is deleted in every case, even after an IOException; errors from
				// the delete are ignored.
				FileUtils.deleteDirectory(oldDir);
			} catch (Exception e) {
			}
		}
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				findViewById(R.id.rl_updating).setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The dev box sets DEV_MODE, recomputes the host and saves the flag; the moderator box
		// sets GOD_MODE and saves it.
		int viewId = buttonView.getId();
		if (viewId == R.id.chb_dev) {
			DEV_MODE = isChecked;
			Constants.HOST = System.getProperty("narr8.host", DEV_MODE ? "https://dev.storyapp.example/"
					: "https://storyapp.example/");
			Utils.setSettingByKey("DEV_MODE", DEV_MODE);
		} else if (viewId == R.id.chb_moder) {
			GOD_MODE = isChecked;
			Utils.setSettingByKey("GOD_MODE", GOD_MODE);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
