package me.narr8.engines.utils;

import static java.lang.Math.max;
import static me.narr8.extended.classes.ExActivity.appDataPreference;
import static me.narr8.extended.classes.ExActivity.lastActivity;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipFile;

import me.narr8.android.catalog.CatalogData;
import me.narr8.android.dev.R;
import me.narr8.models.Episode;
import me.narr8.utils.Log;
import me.narr8.utils.Narr8Utils;
import me.narr8.utils.Utils;
import fi.iki.elonen.NanoHTTPD.Response;
import me.narr8.utils.webserver.SimpleWebServer;
import me.narr8.utils.webserver.WebServerPlugin;

public class AudioEpisodePlayer implements IPlayerInfoReciever {

	private static final String TAG = "NARR8_ABOOK";

	/**
	 * Shared by the server started in initWebSerwer and the URLs built in setPlayerSource; both
	 * must use the same port.
	 */
	private static final int HTTTP_PORT = 8477;
	private static final String FILE_INDEX = "index.m3u8";

	/**
	 * Keys are formatted with the episode id: the part time is stored in seconds, the part key
	 * holds a playlist file name, and the last-book key holds an episode id.
	 */
	private static final String PREF_PART_TIME = "abook_part_time_%s";
	private static final String PREF_BOOK_PART = "abook_part_%s";
	private static final String PREF_LAST_BOOK = "abook_lastplayed";

	/**
	 * Static, so a new instance stops the server of the previous one before binding the same port.
	 */
	private static SimpleWebServer webServer = null;

	private Episode episode = null;
	private View playerView = null;

	private ArrayList<Mp3Info> files = null;
	private ZipFile episodeZip = null;
	private Mp3Info currentFile = null;

	/**
	 * Replaced by a fresh instance in setPlayerSource and set to null by resetPlayer, which is why
	 * getCurrentTime and resumePlayer check for null.
	 */
	private MediaPlayer mediaPlayer = new MediaPlayer();
	/**
	 * Also set when a part is prepared without auto-start; resumePlayer uses it to call start on
	 * the existing player instead of reloading the part.
	 */
	private boolean isPaused = false;

	private PlayerViewController playerController = null;

	private class PlayerViewController {
		private View btn_next = null;
		private View btn_prev = null;
		private View btn_playOrPause = null;
		private TextView lbl_title = null;
		private TextView lbl_time = null;
		private TextView lbl_time_remaining = null;
		private TextView lbl_track_number = null;
		private SeekBar pb_time = null;
		private IPlayerInfoReciever info = null;
		private int duration = 0;
		/**
		 * Set while the user drags the seek bar so timer ticks don't move the thumb under the
		 * finger.
		 */
		private boolean skipProgressUpdate = false;
		private Timer timer = null;

		private OnClickListener onViewClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();
				if (id == R.id.btn_play) {
					if (info.isPaused()) {
						info.resume();
					} else {
						info.pause();
					}
				} else if (id == R.id.btn_next) {
					info.playNext();
				} else if (id == R.id.btn_prev) {
					info.playPrev();
				}
			}
		};

		public PlayerViewController(View view, IPlayerInfoReciever info) {
			this.info = info;
			initializeViews(view);
			initilizeListeners();

			timer = new Timer();
			// The task runs on the timer's own thread every 500 ms after a 1 s delay, so UI work
			// is posted to lastActivity's UI thread; the counter saves track info on every fifth
			// tick, about every 2.5 s.
			timer.scheduleAtFixedRate(new TimerTask() {

				private int i = 0;

				@Override
				public void run() {
					try {
						lastActivity.runOnUiThread(new Runnable() {
							public void run() {
								try {
									updateTrackProgress();
								} catch (Exception e) {
									Log.e(TAG, e.getMessage(), e);
								}
								i++;
								if (i == 5) {
									saveCurrentTrackInfo();
									i = 0;
								}
							}
						});
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
					}
				}

			}, 1000, 500);
		}

		/**
		 * Rebinds labels and listeners to a new view hierarchy; the timer started in the
		 * constructor keeps running.
		 */
		public void setView(View playerView) {
			initializeViews(playerView);
			initilizeListeners();
		}

		private void initializeViews(View view) {
			btn_next = view.findViewById(R.id.btn_next);
			btn_prev = view.findViewById(R.id.btn_prev);
			btn_playOrPause = view.findViewById(R.id.btn_play);
			lbl_title = (TextView) view.findViewById(R.id.lbl_title);
			lbl_time = (TextView) view.findViewById(R.id.lbl_time);
			lbl_time_remaining = (TextView) view.findViewById(R.id.lbl_time_remaining);
			lbl_track_number = (TextView) view.findViewById(R.id.lbl_track_number);
			pb_time = (SeekBar) view.findViewById(R.id.pb_time);
			lbl_title.setSelected(true);
		}

		private void initilizeListeners() {
			// All three buttons and the seek bar must exist in the view; only the track-number and
			// remaining-time labels are null-checked elsewhere.
			for (View v : new View[] { btn_next, btn_prev, btn_playOrPause }) {
				v.setOnClickListener(onViewClick);
			}
			pb_time.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					try {
						info.seekTo(seekBar.getProgress());
						info.resume();
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
					}
					skipProgressUpdate = false;
					updateTrackProgress();
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					skipProgressUpdate = true;
					try {
						info.pause();
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
					}
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				}
			});
		}

		public void updateTrackInfo() {
			btn_next.setEnabled(info.isNextTrackAvialable());
			btn_prev.setEnabled(info.isPrevTrackAvialable());
			btn_playOrPause.setSelected(!info.isPaused());

			lbl_title.setText(info.getTrackTitle());
			if (lbl_track_number != null)
				lbl_track_number.setText(String.format("%d / %d", info.getCurrentTrackNumber(),
						info.getTracksCount()));
			updateTrackProgress();
		}

		/**
		 * Labels and the bar change only when the position differs from the bar. Example: time 125
		 * and duration 300 give "02:05" (125/60 = 2, 125 - 120 = 5) and remaining 175 gives
		 * "02:55".
		 */
		public void updateTrackProgress() {
			if (!skipProgressUpdate) {
				int time = max(0, info.getCurrentTime());
				if (pb_time.getProgress() != time) {
					duration = max(0, info.getTrackDuration());
					pb_time.setMax(duration);
					pb_time.setProgress(time);
					lbl_time.setText(String.format("%02d:%02d", time / 60, max(0, time - (time / 60) * 60)));
					if (lbl_time_remaining != null) {
						time = duration - time;
						lbl_time_remaining.setText(String.format("%02d:%02d", time / 60, max(0, time
								- (time / 60) * 60)));
					}
				}
			}
		}

		/**
		 * Stops the timer and drops view references; the controller cannot be used afterwards.
		 */
		public void destroy() {
			timer.cancel();
			lbl_title.setText(null);
			lbl_time.setText(null);
			if (lbl_time_remaining != null)
				lbl_time_remaining.setText(null);
			if (lbl_track_number != null)
				lbl_track_number.setText(null);
			pb_time.setProgress(0);
			btn_next = null;
			btn_prev = null;
			btn_playOrPause = null;
			lbl_title = null;
			lbl_time = null;
			lbl_time_remaining = null;
			lbl_track_number = null;
			pb_time = null;
			info = null;
			timer = null;
		}

	}

	private class Mp3Info {

		private String fileName = null;
		private String title = null;
		private int duration = 0;

		/**
		 * fileInfo is an #EXTINF line: "#EXTINF:312,Chapter One" yields duration 312 and title
		 * "Chapter One". Titles under 5 characters are replaced by a fixed format string with the
		 * part number. A line without ':' or ',' or with a non-numeric duration throws, and
		 * initPlayer skips that entry.
		 */
		public Mp3Info(String fileName, String fileInfo, int partNumber) {

			this.fileName = fileName;
			duration = Integer.parseInt(fileInfo.substring(fileInfo.indexOf(":") + 1, fileInfo.indexOf(",")));
			title = fileInfo.substring(fileInfo.indexOf(",") + 1).trim();
			if (title.length() < 5)
				title = String.format("\u0427\u0430\u0441\u0442\u044c %d", partNumber);
		}

		public String getFileName() {
			return fileName;
		}

		public String getTitle() {
			return title;
		}

		public int getDuration() {
			return duration;
		}

	}

	/**
	 * Looks up the episode id stored under the last-book key; returns null when no episode is
	 * found or construction throws, logging the error.
	 */
	public static AudioEpisodePlayer showLastPlayedIfExists(View playerView) {

		AudioEpisodePlayer player = null;
		try {
			Episode episode = CatalogData.getEpisodeByIds(appDataPreference.getString(PREF_LAST_BOOK), null);
			player = episode == null ? null : new AudioEpisodePlayer(episode, playerView);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}

		return player;

	}

	public AudioEpisodePlayer(Episode episode) throws Exception {
		this(episode, null);
	}

	public AudioEpisodePlayer(Episode episode, View playerView) throws Exception {

		if (episode == null || !episode.isAudioBook())
			throw new Exception("not a audio episode");

		this.episode = episode;
		this.playerView = playerView;

		// initPlayer must run first: it opens episodeZip, which the server plugin reads every
		// request from.
		initPlayer();
		initWebSerwer();

	}

	private void initWebSerwer() {

		if (webServer != null)
			webServer.stop();

		// Serves the episode's files straight from its zip archive
		WebServerPlugin webPlugin = new WebServerPlugin() {

			@Override
			public void initialize(Map<String, String> commandLineOptions) {

			}

			@Override
			public boolean canServeUri(String uri, File rootDir) {

				if (uri.startsWith("/"))
					uri = uri.substring(1);

				Log.d(TAG, String.format("canServeUri %s; root = %s", uri, rootDir.getAbsolutePath()));

				return episodeZip.getEntry(uri) == null ? false : true;

			}

			@Override
			public Response serveFile(String uri, Map<String, String> headers, File file, String mimeType) {

				if (uri.startsWith("/"))
					uri = uri.substring(1);

				Log.d(TAG, String.format("serveFile uri = %s;", uri));

				Response response = null;
				try {
					// The stream comes from getEpisodeFileInputStream, so encrypted episodes are
					// served decoded; any failure is logged and null is returned.
					response = new Response(Response.Status.OK, mimeType, getEpisodeFileInputStream(uri));
					response.setChunkedTransfer(true);
					response.addHeader("ETag", String.valueOf(episodeZip.getEntry(uri).hashCode()));

					Log.d(TAG, String.format("uri = %s; served from episode folder", uri));

				} catch (Exception e) {
					Log.e("NARR8_WS", e.getMessage(), e);
				}

				return response;

			}

		};

		String hostName = "localhost";
		// The root folder is handed to the server, but requests are answered by the plugin from
		// the zip.
		webServer = new SimpleWebServer(hostName, HTTTP_PORT, new File(episode.getSerialFolder()), false);
		webServer.setDefaultPlugin(webPlugin);

		try {
			webServer.start();
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		}

	}

	private void initPlayer() throws Exception {

		try {
			// If the archive cannot be opened the method returns before the part list and current
			// part are set.
			episodeZip = new ZipFile(episode.getZipPath());
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
			return;
		}

		files = new ArrayList<Mp3Info>();

		// Each "#EXTINF" line of the playlist is followed by its file name
		ArrayList<String> info = Utils.readLinesFromFile(getEpisodeFileInputStream(FILE_INDEX));
		for (int i = 0; i < info.size(); i++) {

			try {
				String line = info.get(i);
				if (line == null || !line.startsWith("#EXTINF"))
					continue;

				// ++i consumes the file-name line so the loop continues after it; the part number
				// is the 1-based count so far. Example: "#EXTINF:60,Intro" then "p1.mp3" adds
				// p1.mp3 as part 1.
				files.add(new Mp3Info(info.get(++i), line, files.size() + 1));
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}

		}

		// With no parts, no controller is created and currentFile keeps its previous value.
		if (files.size() == 0)
			return;

		if (playerView != null) {
			// A controller that exists from an earlier episode is reused and rebound rather than
			// recreated.
			if (playerController == null)
				playerController = new PlayerViewController(playerView, this);
			else
				playerController.setView(playerView);
		}

		// The first part is the default; a saved part name that matches a playlist file overrides
		// it.
		currentFile = files.get(0);

		if (appDataPreference.containsKey(String.format(PREF_BOOK_PART, episode.getId()))) {
			String lastFile = appDataPreference.getString(String.format(PREF_BOOK_PART, episode.getId()));
			for (Mp3Info fileInfo : files) {

				if (!fileInfo.getFileName().equals(lastFile))
					continue;

				currentFile = fileInfo;
				break;

			}
		}

	}

	/**
	 * Does nothing while playing and continues a paused player in place; otherwise loads the
	 * current part and seeks to the saved second, converted to milliseconds. start false leaves it
	 * prepared but paused.
	 */
	public void resumePlayer(boolean start) {

		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying())
				return;
			if (isPaused) {
				mediaPlayer.start();
				return;
			}
		}

		setPlayerSource(currentFile);

		int seekTo = appDataPreference.getInteger(String.format(PREF_PART_TIME, episode.getId()));
		prepareAndSeekTo(seekTo * 1000, start);

	}

	/**
	 * Switching episodes releases the player, re-reads the playlist and restarts the server for
	 * the new archive.
	 */
	public void setEpisode(Episode episode) throws Exception {

		this.episode = episode;

		resetPlayer();
		initPlayer();
		initWebSerwer();

	}

	/**
	 * Each step has its own try so a failure in stop (for example in an unprepared state) still
	 * lets release run.
	 */
	private void resetPlayer() {

		try {
			mediaPlayer.stop();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}

		try {
			mediaPlayer.reset();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);

		}

		try {
			mediaPlayer.release();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);

		}
		mediaPlayer = null;

	}

	public void reset() {
		resetPlayer();
		if (playerController != null)
			playerController.destroy();
		playerController = null;
	}

	/**
	 * Every source gets a new MediaPlayer; when a part completes, playNext moves on, and nothing
	 * happens after the last part.
	 */
	private void setPlayerSource(Mp3Info file) {

		currentFile = file;

		resetPlayer();

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				playNext();
			}
		});

		try {
			mediaPlayer.setDataSource(lastActivity, Uri.parse(String.format("http://localhost:%d/%s", HTTTP_PORT,
					currentFile.getFileName())));

		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}

	}

	/**
	 * Used for track changes: the part starts as soon as it is prepared and the new part is saved.
	 */
	private void prepareMediaPlayer() {
		mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				saveCurrentTrackInfo();
				mediaPlayer.start();
				isPaused = false;
				if (playerController != null)
					playerController.updateTrackInfo();
			}
		});

		mediaPlayer.prepareAsync();
	}

	/**
	 * seekTo is in milliseconds. When start is false the player is started and at once paused so
	 * it ends in the paused state that resume expects.
	 */
	public void prepareAndSeekTo(final int seekTo, final boolean start) {

		setPlayerSource(currentFile);

		mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {

				if (seekTo > 0) {
					mediaPlayer.setOnSeekCompleteListener(new OnSeekCompleteListener() {
						@Override
						public void onSeekComplete(MediaPlayer mp) {
							start();
						}
					});
					mediaPlayer.seekTo(seekTo);
				} else {
					start();
				}

				// Set straight away, though a requested seek may still be pending.
				isPaused = !start;

				if (playerController != null)
					playerController.updateTrackInfo();

			}

			private void start() {
				if (start)
					mediaPlayer.start();
				else {
					mediaPlayer.start();
					mediaPlayer.pause();
				}
			}
		});

		mediaPlayer.prepareAsync();

	}

	/**
	 * Encrypted episodes are read through Narr8Utils; others straight from the zip entry.
	 */
	private InputStream getEpisodeFileInputStream(String fileName) throws Exception {

		return episode.isEncrypted() ?

		Narr8Utils.getEpisodeFileInputStream(episode, fileName) :

		episodeZip.getInputStream(episodeZip.getEntry(fileName));

	}

	/**
	 * The position is written only when above zero, so a stopped player does not overwrite the
	 * saved time with 0.
	 */
	private void saveCurrentTrackInfo() {
		appDataPreference.setValue(PREF_LAST_BOOK, episode.getId());
		appDataPreference.setValue(String.format(PREF_BOOK_PART, episode.getId()), currentFile.fileName);
		if (getCurrentTime() > 0)
			appDataPreference.setValue(String.format(PREF_PART_TIME, episode.getId()), getCurrentTime());
	}

	@Override
	public String getTrackTitle() {
		return String.format("%s / %s", episode.getName(), currentFile.getTitle());
	}

	@Override
	public boolean isNextTrackAvialable() {
		// Example: with 3 parts and the current at index 2, 2 < 2 is false, so next is disabled.
		return this.currentFile != null && files.indexOf(currentFile) < files.size() - 1;
	}

	@Override
	public boolean isPrevTrackAvialable() {
		return this.currentFile != null && files.indexOf(currentFile) > 0;
	}

	@Override
	public boolean isPaused() {
		return this.isPaused;
	}

	@Override
	public int getCurrentTime() {
		// Returns whole seconds, and 0 unless the player is playing or paused.
		return this.mediaPlayer != null && (this.mediaPlayer.isPlaying() || isPaused) ?
				mediaPlayer.getCurrentPosition() / 1000 : 0;
	}

	@Override
	public int getTrackDuration() {
		// The duration comes from the playlist, not from MediaPlayer.
		return this.currentFile.getDuration();
	}

	@Override
	public void playNext() {
		if (isNextTrackAvialable()) {
			int nextFileIndex = files.indexOf(currentFile) + 1;
			setPlayerSource(files.get(nextFileIndex));
			prepareMediaPlayer();
		}
	}

	@Override
	public void playPrev() {
		if (isPrevTrackAvialable()) {
			int prevFileIndex = files.indexOf(currentFile) - 1;
			setPlayerSource(files.get(prevFileIndex));
			prepareMediaPlayer();
		}
	}

	@Override
	public void pause() {
		this.mediaPlayer.pause();
		this.isPaused = true;
		this.playerController.updateTrackInfo();
		this.saveCurrentTrackInfo();
	}

	@Override
	public void resume() {
		if (!this.isPaused)
			return;

		this.mediaPlayer.start();
		this.isPaused = false;
		this.playerController.updateTrackInfo();
		this.saveCurrentTrackInfo();
	}

	@Override
	public void seekTo(int time) {
		// time is in seconds, as set by the seek bar.
		this.mediaPlayer.seekTo(time * 1000);
		this.saveCurrentTrackInfo();
	}

	@Override
	public int getTracksCount() {
		return this.files.size();
	}

	@Override
	public int getCurrentTrackNumber() {
		// 1-based; gives 0 if the current part is not in the list.
		return this.files.indexOf(this.currentFile) + 1;
	}

}
