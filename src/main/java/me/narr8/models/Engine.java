/*
 * Describes a downloadable engine package and manages its copy in the file cache under
 * engines/<type><version><subversion>/. downloadIfNotExist fetches engine.zip on a DownloadThread,
 * checks its MD5 and then unpacks it on an UnpackThread. A successful unpack writes a .info marker
 * holding the MD5, deletes the zip and copies the engine into every cached episode. The static
 * inProgress set, shared by all instances, holds a zip path from the start of its download until
 * its final outcome, so each path is fetched once at a time. The static helpers read an episode's
 * utils/ver.js to pick a matching engine from ExActivity.enginesMap.
 */
package me.narr8.models;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import me.narr8.extended.classes.ExActivity;
import me.narr8.utils.FileUtils;
import me.narr8.utils.Log;
import me.narr8.utils.Narr8Utils;
import me.narr8.utils.Utils;
import me.narr8.utils.episodeManager.DownloadThread;
import me.narr8.utils.episodeManager.UnpackThread;
import me.narr8.utils.images.FileCache;

import org.json.JSONException;
import org.json.JSONObject;

public class Engine {

	private String type;
	private int version;
	private int subversion;
	private String url;
	private String destination;
	private String md5;
	private long size;
	private String id;

	private final static String TAG = "NARR8";
	private final static String FILE_INFO = ".info";
	/**
	 * Zip paths of engines whose download or unpack is under way; every access synchronizes on the
	 * set itself.
	 */
	private final static Set<String> inProgress = new HashSet<String>();

	private void releaseInProgress() {
		synchronized (inProgress) {
			inProgress.remove(getZipPath());
		}
	}

	public Engine(JSONObject json) throws JSONException {
		setData(json);
	}

	/**
	 * Only keys present in json are applied; the nested file object supplies the download url, the
	 * size and the expected MD5.
	 */
	public void setData(JSONObject json) throws JSONException {
		if(json.has("id")) this.id= json.getString("id");
		if(json.has("destination")) this.destination= json.getString("destination");
		if(json.has("type")) this.type= json.getString("type");
		if(json.has("version")) this.version= json.getInt("version");
		if(json.has("sversion")) this.subversion= json.getInt("sversion");
		if(json.has("file")) {

			JSONObject file = json.getJSONObject("file");
			if(file.has("url")) this.url= file.getString("url");
			if(file.has("size")) this.size= file.getLong("size");
			if(file.has("md5")) this.md5= file.getString("md5");
		}
	}

	public String getId() {
		return this.id;
	}

	public String getUrl() {
		return this.url;
	}

	public int getVersion() {
		return this.version;
	}

	public int getSubversion() {
		return this.subversion;
	}

	public String getDestination() {
		return this.destination;
	}

	public String getType() {
		return this.type;
	}

	public String getMd5() {
		return this.md5;
	}

	public long getSize() {
		return this.size;
	}

	//////////////////////// <path> ////////////////////////

	public String getPath() {
		// Joins type, version and subversion with no separator: type "x", version 1 and subversion
		// 2 give PATH/engines/x12/.
		return String.format("%s/engines/%s%d%d/", FileCache.PATH, this.type, this.version, this.subversion);		
	}

	public String getZipPath() {
		return String.format("%sengine.zip", getPath());		
	}

	public File getZipFile() {
		return new File(getZipPath());
	}

	
	
	public boolean zipExist() {
		return new File(getZipPath()).exists();
	}

	/**
	 * True only after a completed unpack, because the .info marker is written by the unpack
	 * callback.
	 */
	public boolean exist() {
		return new File(getPath() + FILE_INFO).exists();
	}

	/**
	 * A missing or blank expected MD5 counts as a match. Otherwise the trimmed value is compared
	 * with the file's hash, ignoring case.
	 */
	private boolean zipMatchesMd5() {
		if (md5 == null || md5.trim().length() == 0)
			return true;
		return md5.trim().equalsIgnoreCase(Utils.MD5forFile(getZipPath()));
	}

	//////////////////////// <unzip> ////////////////////////

	private void unzipEngine() {
		UnpackThread thread;
		// The in-progress entry is released only after .info is written. A later
		// downloadIfNotExist call therefore already sees exist() as true and returns.
		thread = new UnpackThread(this.getZipPath(), this.getPath(), new Utils.IProgressState() {

			public void onProgress(int percent) {

			}

			public void onStateComplete(boolean result, Exception e) {
				if (result) {
					try {
						File info = new File(getPath() + FILE_INFO);
						info.createNewFile();
						Utils.writeTofile(info, md5);
						getZipFile().delete();
					} catch (Exception ex) {
						Log.e(TAG, "Error: ", ex);
					}

					releaseInProgress();
					Log.d(TAG, "engine["+type+"_"+version+"."+subversion+"] unpacking complete");
					copyEngineToAllEpisodes();
				}
				else {
					// Without the .info marker exist() stays false, so a later downloadIfNotExist
					// call starts over.
					Log.w(TAG, "engine["+type+"_"+version+"."+subversion+"] unpacking failed: " + e.getMessage());
					Log.e(TAG, "Error: ", e);
					getZipFile().delete();
					releaseInProgress();
				}

			}
		},false);
		thread.useCounters(false);
		thread.start();
	}

	public void downloadIfNotExist() {
		Log.w(TAG, "downloadIfNotExist()");
		// A download or unpack already under way in this process means no second download starts.
		// A zip left from an earlier run is stale and is removed.
		if (exist())
			return;
		// Adding under the lock makes the check and the claim atomic: a second caller for the same
		// zip path gets false from add and returns.
		synchronized (inProgress) {
			if (!inProgress.add(getZipPath()))
				return;
		}
		if (zipExist())
			getZipFile().delete();
		// A failure to create the folder or the file is only logged, and the download still
		// starts.
		try {
			File zip = getZipFile();
			if (!zip.getParentFile().exists()) zip.getParentFile().mkdirs();
			// Creates the empty zip before the download starts, so zipExist() turns true at once.
			zip.createNewFile();
		}
		catch (IOException e) {
			Log.e(TAG, "Error: ", e);
		}

		DownloadThread dThread = new DownloadThread(url, getZipFile(),
				new Utils.IProgressState() {
			public void onProgress(int percent) {
			}

			// On success the claim passes to unzipEngine, which releases it. Each failure branch
			// deletes the zip and releases the claim here.
			public void onStateComplete(boolean result, Exception e) {
				if (result) {
					if (zipMatchesMd5()) {
						Log.i(TAG, "download engine["+type+"_"+version+"."+subversion+"] to"+getZipPath() +" complete");
						unzipEngine();
					}
					else {
						if (zipExist()) 
							getZipFile().delete();
						Log.w(TAG, "download engine["+type+"_"+version+"."+subversion+"] to"+getZipPath() +" failed: md5 mismatch");
						releaseInProgress();
					}
				}
				else {
					if (zipExist()) 
						getZipFile().delete();
					Log.w(TAG, "download engine["+type+"_"+version+"."+subversion+"] to"+getZipPath() +" failed");
					releaseInProgress();
				}
			}
		});
		dThread.useCounters(false);
		dThread.start();
		Log.i(TAG, "download engine["+this.type+"_"+this.version+"."+this.subversion+"] to"+this.getZipPath());
	}

	/**
	 * Walks PATH/serials/<serial>/<episode>/data. listFiles yields null for a missing or
	 * non-directory path, and that path is skipped. copyEngineToEpisode decides for each folder
	 * whether the engine fits.
	 */
	public void copyEngineToAllEpisodes() {
		File episodesDir = new File(FileCache.PATH + "/serials/");
		File[] serialsDir = episodesDir.listFiles();

		if (serialsDir != null) {
			Log.d(TAG, "search episodese for engine["+type+"_"+version+"."+subversion+"] in path " + episodesDir.getAbsolutePath());
			for (File serialFolder1 : serialsDir) {
				File[] episodesDir1 = serialFolder1.listFiles();
				if (episodesDir1 == null)
					continue;
				for (File episodeFolder1 : episodesDir1) {
					File data = new File(episodeFolder1, "data/");
					copyEngineToEpisode(data);
				}
			}
		}
	}

	/**
	 * Serials marked encrypted are left untouched. Errors during the lookup or the copy are
	 * logged, not thrown.
	 */
	public static void copyEngine(final Episode episode) {
		if (episode.getSerial().isEncrypted())
			return;
		try {
			Log.e(TAG,"CHECK COPY ENGINE");
			Engine engine = getActualEngine(episode);
			if (engine == null)
				Log.e(TAG,"engine == null");
			else {
				engine.copyEngineToEpisode(new File(episode.getPath()));
			}
		} 
		catch (Exception e) {
			Log.e(TAG,"Error: ", e);
		}
	}
	
	/**
	 * ver.js holds the engine type, version and subversion on its first three lines. The map key
	 * is the type followed by the version, so "x" and 1 give "x1". The result is null when no
	 * engine is registered, when its subversion is below the episode's, or when reading or parsing
	 * fails.
	 */
	public static Engine getActualEngine(final Episode episode) {
		Engine engine = null;
		try {
			Log.e(TAG,"Get episode ingine info");
			ArrayList<String> ver = null;
			// Encrypted episodes are read through Narr8Utils' stream; others are read straight
			// from the episode folder.
			if (episode.isEncrypted()) 
				ver = Utils.readLinesFromFile(Narr8Utils.getEpisodeFileInputStream(episode, "utils/ver.js"));
			else
				ver = Utils.readLinesFromFile(new File(new File(episode.getPath()),"utils/ver.js"));
			String 	engineType 		= ver.get(0);
			Integer episodeVersion 	= Integer.parseInt(ver.get(1));
			Integer episodeSversion = Integer.parseInt(ver.get(2));
			Log.w(TAG, "engine version = " + engineType+" v"+episodeVersion);

			engine = ExActivity.enginesMap.get(engineType+episodeVersion);
			if (engine == null) {
				Log.e(TAG,"engine == null");
			}
			else {
				Log.e(TAG,"Episode ENGINE svers = "+engine.getSubversion()+"; ep svers="+episodeSversion);
				if (engine.getSubversion() < episodeSversion) 
					engine = null;
			}
		} 
		catch (Exception e) {
			Log.e(TAG,"Error: ", e);
		}
		return engine;
	}
	
	public void copyEngineToEpisode(File episodeData) {
		Log.i(TAG, "check before copy engine["+type+"_"+version+"."+subversion+"] to "+episodeData.getAbsolutePath());
		File verFile = new File(episodeData, "utils/ver.js");
		if (verFile.exists()) {
			ArrayList<String> ver = Utils.readLinesFromFile(verFile);
			String interpreter = ver.get(0);

			// Copies only onto the same type and version with a strictly lower subversion. An
			// episode at x 1.2 receives engine x 1.3, but an episode already at x 1.3 does not.
			if (interpreter.equals(this.type) && Integer.parseInt(ver.get(1)) == this.version && Integer.parseInt(ver.get(2)) < this.subversion) {
				try {
					// foreditor and utils are cleared first, so no files from the old subversion
					// survive the copy.
					File foreditorDir = new File(episodeData, "foreditor");
					FileUtils.deleteDirectory(foreditorDir);
					File utilsDir = new File(episodeData, "utils");
					FileUtils.deleteDirectory(utilsDir);
				}
				catch (Exception e) {
					Log.e(TAG, "Error: ", e);
				}


				try {
					// Removes the cached folders of subversions 0 to subversion-1 of this type and
					// version.
					for (int i = 0; i < this.subversion; i++) {
						File engine = new File(String.format("%s/engines/%s%d%d/", FileCache.PATH, this.type, this.version, i));
						FileUtils.deleteDirectory(engine);
					}

				}
				catch (Exception e) {
					Log.e(TAG, "Error: ", e);
				}

				// Each step has its own try, so a failed delete still lets the copy run.
				try {

					Log.i(TAG, "copy engine["+this.type+"_"+this.version+"."+this.subversion+"] to "+episodeData.getAbsolutePath());
					FileUtils.copyDirectory(new File(this.getPath()), episodeData);
					Log.i(TAG, "copy engine["+this.type+"_"+this.version+"."+this.subversion+"] to "+episodeData.getAbsolutePath()+" complete");
				} catch (IOException e) {

					Log.w(TAG, "copy engine["+this.type+"_"+this.version+"."+this.subversion+"] to "+episodeData.getAbsolutePath()+" failed");
					Log.e(TAG, "Error: ", e);
				}

			}
		}
	}

	/**
	 * Deletes the engine folder only when the .info marker shows a completed unpack.
	 */
	public void remove() {
		if (exist()) {
			FileUtils.deleteDirectory(new File(this.getPath()));
		}
	}
}
