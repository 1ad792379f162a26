/*
 * Runs a single bundled episode as a standalone app. It builds the episode and its serial from
 * embedded JSON, then makes sure the episode's files are unpacked before starting the scene
 * wrapper. If the archive is missing, it is first copied out of the installed APK and then
 * unpacked, each on a background thread. Both steps report to one progress listener, which records
 * the unpacked version and starts the wrapper on the UI thread. If the activity is paused at that
 * moment, the listener sets flStartAfterResume instead, and the next onResume consumes it;
 * isPaused is the state the listener and the lifecycle callbacks share.
 */
package me.narr8.android;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import me.narr8.android.catalog.CatalogNet;
import me.narr8.android.dev.R;
import me.narr8.dialogs.DialogCustom;
import me.narr8.extended.classes.ExActivity;
import me.narr8.models.Episode;
import me.narr8.models.Serial;
import me.narr8.statistic.DeviceInfoReports;
import me.narr8.statistic.Narr8Stat;
import me.narr8.statistic.StatActions;
import me.narr8.utils.Constants;
import me.narr8.utils.FullAppGetObjectController;
import me.narr8.utils.IGetObjectController;
import me.narr8.utils.Log;
import me.narr8.utils.UnZipper;
import me.narr8.utils.Utils;
import me.narr8.utils.episodeManager.UnpackThread;

import org.json.JSONException;
import org.json.JSONObject;

public class EpisodePlayerSingle extends EpisodePlayer {
	/**
	 * Entry name of the episode archive inside the APK; the copy step looks it up in the APK's own
	 * zip file, not through the asset manager.
	 */
	private String zipPath = "assets/episode.zip";
	/**
	 * Starts true, so an unpack that finishes before the first onResume defers the wrapper instead
	 * of starting it.
	 */
	private boolean isPaused = true;
	/**
	 * Set only by the unpack listener when unpacking finished while paused; onResume clears it and
	 * starts the wrapper once.
	 */
	private boolean flStartAfterResume = false;
	/**
	 * Holds the latest unpack thread so onDestroy can interrupt it while it is alive; each call to
	 * unpackEpisode replaces it.
	 */
	private static UnpackThread unpackThread;
	/**
	 * Settings key holding the version code for which the episode was last unpacked successfully.
	 */
	private final String PREF_VERSION = "episode";
	/**
	 * Parsed into the episode in initializeSingleApp; a parse error is only logged.
	 */
	private String jsonDataEpisode = "{\"autoplayPrice\":0,\"status\":\"\",\"alias\":\"21-game-over\",\"single_mode\":false,\"number\":21,\"autoplay\":false,\"studio_id\":8,\"serial_id\":\"50484cf35050e8a34c00000b\",\"id\":\"5048501f5050e8a34c000056\",\"price\":99,\"season\":1,\"updated\":1382007980,\"created\":1382007959,\"description\":\"The battle has been won, but the war is far from over. Climbing out of the wreckage, our heroes have to deal with the consequences of their actions. Everyone wanted something out of this, but will anyone get what they truly want?\",\"name\":\"Game Over\",\"calendar\":false}";
	private String jsonDataSerial = "{\"studio\":\"Sample Studio\",\"sort\":70,\"status\":\"published\",\"alias\":\"jam\",\"random\":true,\"image\":{\"small\":\"http:\\/\\/data.media-cdn.example\\/5803f1ff89d8I8ubVI.jpg\",\"retina\":\"http:\\/\\/data.media-cdn.example\\/54ae51ff89d8I8ubVI.jpg\",\"normal\":\"http:\\/\\/data.media-cdn.example\\/52d321ff89d8I8ubVI.jpg\"},\"subscribed\":true,\"user_rating\":0,\"id\":\"50484cf35050e8a34c00000b\",\"price\":0,\"updated\":1372952654,\"created\":1345195133,\"imageStand\":{\"retina\":\"http:\\/\\/data.media-cdn.example\\/5ae9b13e0baba8c17ry1Bv8.jpg\",\"normal\":\"http:\\/\\/data.media-cdn.example\\/5957113e0baba8c17ry1Bv8.jpg\"},\"description\":\"Robots, goblins, ninjas, pirates...and of course, zombies. Anything is possible in the mysterious and dangerous Flatlands. Legendary heroes have bravely fought through hordes of relentless enemies here. The strife seemed like it would never end, until these exhausted warriors built their own sanctuary, Freeway. But centuries later, the Flatlands are sending their regards, which means no one is safe. Not even Buster.\",\"name\":\"JAM\",\"poster\":{\"small\":\"http:\\/\\/data.media-cdn.example\\/5dd7111ce2dc7e4001FrjjD.jpg\",\"large\":\"http:\\/\\/data.media-cdn.example\\/5effa11ce2dc7e4001FrjjD.jpg\",\"medium\":\"http:\\/\\/data.media-cdn.example\\/5f98611ce2dc7e4001FrjjD.jpg\"},\"shelf\":true,\"imageSquare\":{\"retina\":\"http:\\/\\/data.media-cdn.example\\/587301a73c4dAl0vr2.jpg\",\"normal\":\"http:\\/\\/data.media-cdn.example\\/5c55a1a73c4dAl0vr2.jpg\"},\"rating\":4.6,\"rated\":519,\"video\":\"\\/\\/www.youtube.com\\/embed\\/tVa9tpRrESs\",\"genre_id\":3}";

	/**
	 * Picks one of three paths: an unpacked episode of the current version opens directly, an
	 * unpacked episode of another version is deleted and unpacked again, and a missing episode is
	 * unpacked from its archive, copying the archive from the APK first if needed.
	 */
	@Override
	protected void initializeStartState() {
		Log.w("NARR8", "initializeStartState()");
		initializeSingleApp();

		if (episode.episodeExist()) {
			// The setting defaults to 0 when absent, so an unpacked episode with no stored version
			// counts as outdated unless VERSION_CODE is 0; for example, stored 4 with VERSION_CODE
			// 5 after an update takes the delete path.
			int currentVersion = Utils.getSettingByKey(PREF_VERSION, 0);

			if (currentVersion != Constants.VERSION_CODE)
				cleareAndUnpack();
			else
				initializeSceneWrapper();
		} else {
			setLoadingContentView();
			unpackNecesseryPart();
		}
	}
	
	/**
	 * Looks up the drawable named "cover" by name at runtime, so the image comes from the app's
	 * resources rather than from a compiled resource id.
	 */
	private void setLoadingContentView() {
	    setContentView(R.layout.single_episode_preloading);
	    int coverResId = getResources().getIdentifier("cover", "drawable", getPackageName());
	    ((ImageView) findViewById(R.id.img_preloading)).setImageResource(coverResId);
	}
	
	/**
	 * Skips the copy from the APK when the archive already sits at the episode's zip path, for
	 * example after an unpack that failed or was interrupted.
	 */
	private void unpackNecesseryPart() {
	    if (episode.episodeZipExist()) {
	        unpackEpisode();
	    } else {
	        copyZipFromAssets();
	    }
	}
	
	/**
	 * Deletion runs on a new thread; its callback moves back to the UI thread before unpacking,
	 * because both unpack paths toggle the progress view.
	 */
	private void cleareAndUnpack() {
		setLoadingContentView();

	    Runnable cleareAndUnpack = new Runnable() {
            @Override
            public void run() {
                Runnable deleteCallback = new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                unpackNecesseryPart();
                            }
                        });
                    }
                };

                episode.deleteFromSDCard(deleteCallback);
            }
        };

        new Thread(cleareAndUnpack).start();
	}

	private void initializeSingleApp() {
		Log.w("NARR8", "initializeSingleApp()");
		// No splash runs in this app to install the object controller that the user's database needs.
		if (IGetObjectController.getInstance() == null)
			IGetObjectController.setInstance(new FullAppGetObjectController());
		// The object controller is installed above before these calls run.
		initUserToken();
		DeviceInfoReports.sendInfo(null);
		Narr8Stat.init(Constants.HOST + "event/add.json", this);
		Narr8Stat.addEvent(StatActions.APP_START.intValue(), FIRST_START);
		CatalogNet.loadSettings(null);

		try {
			// True when the lower-cased device name appears anywhere in the bad_html_devices
			// string, a substring match; any failure, such as a missing config or key, leaves
			// SLOW_DEVICE unchanged.
			SLOW_DEVICE = new JSONObject(appDataPreference.getString("appConfig")).getString("bad_html_devices").contains(Build.DEVICE.toLowerCase());
		} catch (Exception e) {}

		try {
			episode = new Episode(new JSONObject(jsonDataEpisode));
			serial = new Serial(new JSONObject(jsonDataSerial));
			// Links the serial to the episode so episode code can reach its serial.
			episode.setSerial(serial);
		} catch (JSONException e) {
			Log.e("NARR8", e.getMessage());
		}
	}
	
	@Override
	protected void initializeSceneWrapper() {
	    super.initializeSceneWrapper();
	    // Hides the social label and row after the base wrapper has set up its layout.
	    findViewById(R.id.lbl_social).setVisibility(View.GONE);
        findViewById(R.id.ll_social).setVisibility(View.GONE);
	}

	private void copyZipFromAssets() {
		Log.w("NARR8", "copyZipFromAssets()");

		// The bundled episode archive is read straight out of the installed APK.
		Runnable zipExtractor = new Runnable() {
			@Override
			public void run() {
				// Same path that episodeZipExist checks and unpackEpisode reads from, so a copied
				// archive is found by both.
				String destinationPath = episode.getZipPath();
				PackageManager pm = getPackageManager();

				try {
					ApplicationInfo ai = pm.getApplicationInfo(getPackageName(), 0);
					// sourceDir is the installed APK, which is itself a zip, so the bundled
					// archive can be read as one of its entries.
					String apkPath = ai.sourceDir;
					ZipFile zipFile = new ZipFile(apkPath);
					String[] zipEntries = {zipPath};

					for(String entry : zipEntries) {
						ZipEntry zipEntry = zipFile.getEntry(entry);

						if(!UnZipper.unzipEntry(zipFile, zipEntry, destinationPath, true))
							throw new Exception(String.format("unzip entry failed: %s", zipEntry.getName()));
					}
					zipFile.close();

					// Unpacking starts from this copy thread right after the archive is written,
					// so no UI step runs between the two.
					unpackEpisode();
				} catch(Exception e) {
					// Any copy failure reports through the same listener as an unpack failure, so
					// the user sees the same error dialog and retry panel.
					onUnpackListener.onStateComplete(false, e);
				}
			};
		};

		// Shown before the thread starts, so the progress view is visible for the whole copy.
		toggleProgressVisibility(View.VISIBLE);
		new Thread(zipExtractor).start();
	}

	private void unpackEpisode() {
		Log.w("NARR8", "unpackEpisode()");
		toggleProgressVisibility(View.VISIBLE);
		// Unpacks from the episode's zip path into the episode directory and reports progress and
		// completion to onUnpackListener.
		unpackThread = new UnpackThread(episode.getZipPath(), episode.getPath(), onUnpackListener, false);
		unpackThread.start();
	}

	/**
	 * onStateComplete can be called from a worker thread: the copy thread calls it directly. For
	 * that reason, UI work is posted to the UI thread rather than done inline.
	 */
	private Utils.IProgressState onUnpackListener = new Utils.IProgressState() {
		@Override
		public void onStateComplete(boolean state, Exception e) {
		    Log.w("NARR8", String.format("onStateComplete(%s, %s)", state, e == null ? null : e.getMessage()));

			if (state) onUnpackComplete();
			else {
			    onUnpackError();
			}
		}

		@Override
		public void onProgress(int percent) {
			onUnpackProgress(percent);
		}

		private void onUnpackError() {
		    // Posted through ExActivity.handler because a failure can be reported from the copy
		    // thread.
		    ExActivity.handler.post(new Runnable() {
                @Override
                public void run() {
                    toggleProgressVisibility(View.GONE);
                    DialogCustom.showErrorDialog(ExActivity.lastActivity, getString(R.string.ERROR_NOSPACE_UNPACK));
                    // Shows the memory panel whose button retries from the step that is still
                    // needed.
                    toggleErrorMemoryVisibility(View.VISIBLE);
                }
            });
		}

		private void onUnpackComplete() {
		    // Deletes the archive only after a successful unpack. The info file and stored version
		    // make the next start open the episode directly.
		    new File(episode.getZipPath()).delete();
		    Utils.writeTofile(episode.getInfoFile(), episode.getId());
			Utils.setSettingByKey(PREF_VERSION, Integer.valueOf(Constants.VERSION_CODE));

			// Read on the worker thread; if the activity is paused, the wrapper start waits for
			// onResume rather than running in the background.
			if (isPaused) {
			    flStartAfterResume = true;
			} else {
			    runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.w("NARR8", "initializeSceneWrapper()");
                        initializeSceneWrapper();
                    }
                });
			}
		}
	};

	/**
	 * Sets the retry listener on every toggle, hiding included. A click hides the panel, then
	 * unpacks if the archive is present or copies it from the APK first.
	 */
	@Override
	protected void toggleErrorMemoryVisibility(int flag) {
	    findViewById(R.id.ll_memory_over).setVisibility(flag);
	    View button = findViewById(R.id.memory_over_button);
	    button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleErrorMemoryVisibility(View.INVISIBLE);
                
                if (episode.episodeZipExist()) {
                    unpackEpisode();
                } else {
                    copyZipFromAssets();
                }
            }
        });
	}

	@Override
	public void backToPlatform() {
		// Routes the platform's back action to the exit confirmation dialog.
		onBackPressed();
	}

	@Override
	public void askForAutoPlay() {}

	@Override
	public void onResume() {
		// Cleared first, so an unpack that completes from here on starts the wrapper directly.
		isPaused = false;
		onResumeSuper();

		if (!interruptRunning) {
			// The episode is only null before the first start, so the full start sequence runs on
			// the first resume only.
			if (episode == null) initializeStartState();
			else if (wrapper != null) wrapper.onSystemResume();
			else {
			    // No wrapper and a set flag means unpacking finished while the activity was
			    // paused.
			    if (flStartAfterResume) {
                    flStartAfterResume = false;
                    initializeSceneWrapper();
                }
			}
		}
	}

	@Override
	public void onPause() {
		// Set before the base pause, so an unpack finishing during pause defers the wrapper.
		isPaused = true;
		// EpisodePlayer.onPause pauses the wrapper unless interruptRunning is set.
		super.onPause();
	}

	@Override
	public void onWindowFocusChanged(boolean focus) {
		// The start state runs once, from onResume: the player's focus rule would run it again,
		// and with it a second copy and unpack of the bundled episode.
	}

	@Override
	public void onDestroy() {
		// Only the unpack thread is tracked here; the copy thread is not interrupted.
		if (unpackThread != null && unpackThread.isAlive())
		    unpackThread.interrupt();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		new DialogCustom(this, getString(R.string.COMMON_SURE))
				.setDescription(getString(R.string.COMMON_EXIT_APP))
				.setTitle_Yes(getString(R.string.COMMON_OK))
				.setTitle_No(getString(R.string.COMMON_CANCEL))
				.setOnClickListener_Yes(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Calls onStop directly before closing the app.
						EpisodePlayerSingle.this.onStop();
						ExActivity.closeApp();
					}
				})
				.show();
	}
}
