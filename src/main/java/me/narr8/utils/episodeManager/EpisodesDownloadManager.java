/*
 * Runs each episode through a staged pipeline of worker threads: zip download, MD5 check,
 * unpacking, video-frame extraction, then optional micro updates. queue holds the thread for each
 * episode's current stage. The EpisodeDownloaderObserver attached in addToDownloads reacts to each
 * completed stage by putting the next stage's thread into queue and calling resumeAll. resumeAll
 * and resumeAction start threads that are not running, subject to the pause flag and the per-class
 * limits in maxThreadsMap. Micro updates run separately, one at a time per episode, through
 * microQueue: download, MD5 check, unpack, install, next update. Episodes waiting on micro updates
 * are held in waitingMicroList until removeFromMicroQueue marks them ReadyForRead.
 */
package me.narr8.utils.episodeManager;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import me.narr8.android.catalog.CatalogUtils.OnAbstractItemActionListener;
import me.narr8.extended.classes.ExActivity;
import me.narr8.http.AsyncHttpRequest;
import me.narr8.http.AsyncHttpRequest.HttpJSONResponse;
import me.narr8.http.HttpRequest;
import me.narr8.models.Engine;
import me.narr8.models.Episode;
import me.narr8.models.Episode.MicroUpdate;
import me.narr8.models.Episode.State;
import me.narr8.models.NarrMedia;
import me.narr8.utils.Constants;
import me.narr8.utils.Log;
import me.narr8.utils.Narr8Utils;
import me.narr8.utils.Utils;
import me.narr8.utils.Utils.IProgressState;

import org.json.JSONObject;

public class EpisodesDownloadManager extends DownloadManager
{
	/**
	 * Both license templates take a content id and are appended to Constants.HOST by
	 * getLicenseUrl; the moderator template is used when ExActivity.GOD_MODE is set.
	 */
	private static final String urlGetLicense = "content/license/%s.json";
	private static final String urlGetLicenceModer = "content/license_moder/%s.json";
	
	public static String PREF_WIFI_ONLY = "wifiOnly";
	
	/**
	 * Maps each episode in the main pipeline to its current stage thread. The observer removes the
	 * entry once the episode reaches Available or ReadyForRead. Iterating over the keys while
	 * entries change does not throw.
	 */
	private Map<Episode, ExThread> queue = new ConcurrentHashMap<Episode, ExThread>();
	/**
	 * An episode is a key here while its micro updates are processed; the value is its latest
	 * micro thread or the staticDThread placeholder.
	 */
	private Map<Episode, ExThread> microQueue = new ConcurrentHashMap<Episode, ExThread>();
	
	/**
	 * Episodes whose main pipeline has finished but whose micro updates are pending; resumeAction
	 * ignores them.
	 */
	private ArrayList<Episode> waitingMicroList = new ArrayList<Episode>();
	/**
	 * While true, resumeAction still sets episode states but starts no threads.
	 */
	private boolean pause = false;
	
	/**
	 * Notified with an episode that finished frame extraction and has micro updates.
	 */
	private OnAbstractItemActionListener onCheckMicro;
	
	public EpisodesDownloadManager(Context context, OnAbstractItemActionListener onCheckMicro)
	{
		super(context);
		this.onCheckMicro = onCheckMicro;
	}
	
	@Override
	public boolean addToQueue(NarrMedia media)
	{
		Episode episode = (Episode) media;
		// Accepted only if the episode is not already queued, is Available or needs an update, and
		// either skips unpacking or has no zip on disk yet.
		if(((episode.isWithoutUnpacking() || !episode.episodeZipExist()) && !queue.containsKey(episode) && (episode.getState() == State.Available || episode.isNeedUpdate())) )
		{
			// A queued preview of the same episode is cancelled and its files removed before the
			// full download starts.
			removeEpisodePreviewDownloading(episode);
			if(episode.isNeedUpdate())
			{
				// For an update, the info file is removed first. For an unpacked episode, the old
				// content is deleted on a separate thread, so addToQueue does not wait for it.
				episode.getInfoFile().delete();
				if(episode.isWithoutUnpacking())
				{
					Narr8Utils.deleteEpisodeContent(episode.getZipPath());
				}
				else
				{
					new Thread()
					{
						@Override
						public void run() 
						{
							Narr8Utils.deleteEpisodeContent(episode.getPath());
							super.run();
						};
					}.start();
				}
			}
			
			// Without content or a content URL nothing is queued and the method returns false.
			if(episode.getContent() != null && episode.getContent().getURL() != null)
			{
					
				try 
				{
					// The empty zip and its parent directories are created up front. An
					// IOException is only logged, and the download still proceeds.
					File zipFile = new File(episode.getZipPath());
					if(!zipFile.getParentFile().exists())
					{
						zipFile.getParentFile().mkdirs();
					}
					zipFile.createNewFile();
					
				} 
				catch (IOException e)
				{
					Log.e("NARR8_DM", "Error: " ,  e);
				}
				
				// Must precede addToDownloads, because getThreadForCurrentOperation picks the
				// thread from the state; Downloading yields a DownloadThread.
				episode.setState(State.Downloading);
				if (addToDownloads(episode))
				{
					resumeAction(episode);
					return true;
				}
			}
		}
		else
		{
			// A rejected request still clears pause and restarts any idle queued work.
			resumeAll();
			Log.w("NARR8_DM", String.format("Ep = %s; state = %s; contains = %s; zipExist = %s", episode.toString(), episode.getState(), queue.containsKey(episode), episode.episodeZipExist()));
		}
		
		return false;
	}

	@Override
	public void resumeIfNessessary(NarrMedia media)
	{
		Episode episode = (Episode) media;
		// Re-enters the pipeline at the episode's stored stage when its state shows work in
		// progress but it has no queue entry.
		if(episode != null && episode.inProgress() && !queue.containsKey(episode))
		{
			Log.w("NARR8", "RESUMING PREVIOS DOWNLOAD: "+ episode.getFormatedTitle());
			
			try
			{
				if(episode.getState() == State.Downloading && episode.getContent() != null && episode.getContent().getSize() > 0)
				{
					File zipFile = new File(episode.getZipPath());
					long downloaded = zipFile.length();
					// Integer percent: with size 5,000,000 and 1,250,000 bytes on disk, the
					// divisor is 50,000 and progress is 25. A size below 100 gives a zero divisor;
					// the resulting ArithmeticException is caught below.
					episode.setProcessProgress((int) (downloaded / (episode.getContent().getSize() / 100L)));
				}
			} 
			catch (Exception e) 
			{
				Log.e("NARR8_DM", "Error: " ,  e);
			}
			
			// States with no pipeline stage make addToDownloads return false, and nothing is
			// queued.
			if(addToDownloads(episode))
				resumeAction(episode);
		}
	}

	@Override
	public boolean isDownloading(NarrMedia media) 
	{
		// True while any stage is queued, not only the download itself.
		return queue.containsKey(media);
	}

	@Override
	public void dowloadMicroUpdates(NarrMedia nMedia) 
	{
		final Episode ep = (Episode)nMedia;
		Episode.EpisodeContent content = ep.getContent();
		// Only the last micro update's number is compared with the installed version; for example,
		// updates 1, 2, 3 with version 2 proceed because 3 > 2.
		if(!microQueue.containsKey(ep) && content.getMicroUpdates().size() != 0 && content.getMicroUpdates().get(content.getMicroUpdates().size() - 1).number > ep.getMicroUpdateVersion())
		{
			Log.w("NARR8_DM", String.format("DM: %s added to queue", ep.getFormatedTitle()));
			// placeholder thread marks the episode as queued until its first update starts
			microQueue.put(ep, staticDThread);
			// Clearing the flags makes every update above the installed version eligible again.
			for(MicroUpdate mu : ep.getContent().getMicroUpdates())
				mu.inProgress = false;
			
			downloadNextMicroUpdate(ep);
			
		}
	}
	

	@Override
	public void removeFromMicroQueue(NarrMedia nMedia) 
	{
		final Episode ep = (Episode)nMedia;
		if(microQueue.containsKey(ep))
			microQueue.remove(ep);
		
		// An episode held after frame extraction is released here. Its state becomes ReadyForRead,
		// which the observer handles by deleting the temp file and leaving queue, and resumeAll
		// restarts other work.
		if(waitingMicroList.contains(ep))
		{
			waitingMicroList.remove(ep);
			ExActivity.lastActivity.runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					ep.setState(State.ReadyForRead);
					resumeAll();
				}
			});
		}
	}
	
	/**
	 * Starts only the first update, in list order, whose number is above the installed version and
	 * that is not already in progress. For example, with version 1 and updates 1, 2, 3, it starts
	 * 2. Success continues through the MD5 check and unpack back to this method. When none remain,
	 * the episode leaves microQueue.
	 */
	private void downloadNextMicroUpdate(Episode ep) 
	{
		if(!microQueue.containsKey(ep))
			return;
		
		int mVersion = ep.getMicroUpdateVersion();
		for(final MicroUpdate mu : ep.getContent().getMicroUpdates())
		{
			if(mu.number <= mVersion || mu.inProgress)
				continue;
			
			mu.inProgress = true;
			DownloadThread dThread = new DownloadThread(mu.url, new File(mu.getZipPath()), getMicroDownloadListener(mu));
			microQueue.put(ep, dThread);
			dThread.useCounters(false);
			// Micro threads are started directly, bypassing resumeAction's pause flag and
			// maxThreadsMap limit.
			dThread.start();
			Log.d("NARR8_DM", String.format("DM: %s begin download micro v: %d", ep.getFormatedTitle(), mu.number));
			return;
		}
		
		Log.d("NARR8_DM", String.format("DM: %s all micro downloading. Remove ep from queue", ep.getFormatedTitle()));
		removeFromMicroQueue(ep);
	}

	
	/**
	 * Removes a queued preview's entry and stops its thread. A second later, on another thread,
	 * its files are deleted and any failure is ignored. File.delete removes the episode directory
	 * only if it is empty.
	 */
	private void removeEpisodePreviewDownloading(Episode episode) 
	{
		Episode preview = episode.getEpisodePreview();
		if(preview != null && queue.containsKey(preview))
		{
			final ExThread downloadThread = queue.get(preview);
			queue.remove(preview);
			if(downloadThread.isAlive() && !downloadThread.isInterrupted())
			{
				downloadThread.stopThread();
			}
			new Thread(new Runnable() 
			{
				@Override
				public void run() 
				{
					try
					{
						Thread.sleep(1000);
						new File(preview.getEpisodeDir()).delete();
						new File(preview.getZipPath()).delete();
						preview.getTempFile().delete();
					}catch (Exception e) {}
				}
			}).start();
		}
	}	
	
	@Override
	public void pauseAll() 
	{
		Log.w("NARR8", "PAUSE ALL DOWNLOADS");
		// Live threads are stopped but stay in queue, so resumeAll can rebuild and restart them;
		// micro threads are not touched.
		pause = true;
		for(Episode e : queue.keySet())
		{
			if(queue.get(e).isAlive() && !queue.get(e).isInterrupted())
				queue.get(e).stopThread();
		}
	}

	@Override
	public void resumeAll() 
	{
		Log.w("NARR8", "RESUME ALL DOWNLOADS");
		// Clears pause and retries every queued episode. Any episode whose current micro thread is
		// not alive gets the next micro update started.
		pause = false;
		for(Episode e : queue.keySet())
		{
			resumeAction(e);
		}
		
		for(Episode ep : microQueue.keySet())
		{
			ExThread microThread = microQueue.get(ep);
			if(microThread != null && !microThread.isAlive())
				downloadNextMicroUpdate(ep);
		}
	}
	
	@Override
	protected void resumeDownloads() 
	{
		// Restarts only episodes at the download stage and leaves the pause flag unchanged.
		for(Episode e : queue.keySet())
		{
			if(queue.get(e) instanceof DownloadThread)
				resumeAction(e);
		}
	}
	
	
	
	public void stop(Episode e) 
	{
		// Stops the thread but keeps the queue entry, so a later resume restarts it.
		if(queue.containsKey(e) && queue.get(e).isAlive() && !queue.get(e).isInterrupted())
			queue.get(e).stopThread();
	}

	/**
	 * Matches by id and preview flag rather than object identity, returning the first match or
	 * null.
	 */
	public Episode findQueuedEpisode(Episode episode) 
	{
		
		for(Episode ep : queue.keySet())
			if(ep.getId().equals(episode.getId()) && ep.isEpisodePreview() == episode.isEpisodePreview())
				return ep;
				
		return null;
	}
	
	/**
	 * One instance is attached per addToDownloads call. Each completed stage puts the next stage's
	 * thread into queue, and the final resumeAll starts it.
	 */
	private class EpisodeDownloaderObserver extends Episode.EpisodeStateObserver
	{
		private void removeObserver(Episode observableEpisode) {
			queue.remove(observableEpisode);
			observableEpisode.removeObserver(this);
		}
		
		@Override
		public void onStateChanged(Episode observableEpisode, final State state)
		{
			Log.v("NARR8", "onStateChanged "+state.toString());
			switch (state) 
			{
			case Available:
				removeObserver(observableEpisode);
				break;
			case ReadyForRead:
				observableEpisode.getTempFile().delete();
				removeObserver(observableEpisode);
				break;
			default:
				// The temp file holds the name of the current stage until ReadyForRead deletes it.
				Utils.writeTofile(observableEpisode.getTempFile(), state.toString());
				break;
			}
		}
		
		@Override
		public void onStateComplete(Episode observableEpisode, State ignoreState)
		{
			Log.v("NARR8", "onStateComplete "+ignoreState.toString());
			ExThread thread = null;
			switch (ignoreState) 
			{
			case Downloading:
			{
				// An encrypted episode without a license IV has its license fetched asynchronously
				// while the MD5 check runs; no callback waits for it.
				if(observableEpisode.isEncrypted() && observableEpisode.getLicenseIV().equals(""))
				{
					EpisodesDownloadManager.getEpisodeLicense(observableEpisode, null);
				}
				
				thread = new CheckMD5Thread(observableEpisode.getZipPath(), observableEpisode.getContent().getMD5(), getProgressListener(observableEpisode, State.CheckingMD5));
				queue.put(observableEpisode, thread);
				Utils.writeTofile(observableEpisode.getTempFile(), State.CheckingMD5.toString());
				break;
			}
			case CheckingMD5:
			{
				// Episodes that skip unpacking, previews excepted, end after the MD5 check.
				// ReadyForRead is set immediately or after the license response, whether or not
				// that request succeeded.
				if(observableEpisode.isWithoutUnpacking() && !observableEpisode.isEpisodePreview())
				{
					onEpisodeDownloadFinished(observableEpisode);
					if(observableEpisode.isEncrypted() && observableEpisode.getLicenseIV().equals(""))
					{
						EpisodesDownloadManager.getEpisodeLicense(observableEpisode, new HttpJSONResponse() {
							
							@Override
							public void onResponse(boolean success, JSONObject json) 
							{
								observableEpisode.setState(State.ReadyForRead);
							}
						});
					}
					else
					{
						observableEpisode.setState(State.ReadyForRead);
					}
				}
				else
				{
					thread = new UnpackThread(observableEpisode.getZipPath(), observableEpisode.getPath(), getProgressListener(observableEpisode, State.Unpacking), false);
					queue.put(observableEpisode, thread);
					Utils.writeTofile(observableEpisode.getTempFile(), State.Unpacking.toString());
				}
				break;
			}
			case Unpacking:
			{
				// The zip is only needed for unpacking, so it is removed once unpacking succeeds.
				new File(observableEpisode.getZipPath()).delete();
				thread = new GettingVideoFramesThread(observableEpisode.getPath(), getProgressListener(observableEpisode , State.GetingVideoFrames));
				queue.put(observableEpisode, thread);
				Utils.writeTofile(observableEpisode.getTempFile(), State.GetingVideoFrames.toString());
				break;
			}
			case GetingVideoFrames:
			{
				onEpisodeDownloadFinished(observableEpisode);
				if(observableEpisode.getContent().hasMicroUpdates())
				{
					// Returns before resumeAll. The episode keeps its finished frames thread in
					// queue but is skipped by resumeAction while listed as waiting.
					waitingMicroList.add(observableEpisode);
					onCheckMicro.onItemAction(observableEpisode);
					return;
				}
				else
				{
					Engine.copyEngine(observableEpisode);
					observableEpisode.setState(State.ReadyForRead);
				}
				break;
			}
			default:
				break;
			}
			
			// Starts the thread just put into queue, which has not run yet.
			resumeAll();
		}

		private void onEpisodeDownloadFinished(Episode observableEpisode) 
		{
			// The info file gets two lines, the MD5 first and then the content id.
			Utils.writeLinesToFile(observableEpisode.getInfoFile(), new String[]{observableEpisode.getContent().getMD5(),observableEpisode.getContent().getId()});
			observableEpisode.setCurrentContentId(observableEpisode.getContent().getId());
			observableEpisode.setMd5Current(observableEpisode.getContent().getMD5());
		}

		@Override
		public void onProgressChanged(Episode observableEpisode, int progress)
		{
			
		}
		@Override
		public void onError(Episode observableEpisode, State errorState, Exception error) 
		{
			Log.e("NARR8_DM", String.format("EpDownloadManager [%s] error %s" , errorState.toString(),error.getMessage()));
			switch (errorState) 
			{
			case Downloading:
				// Only socket timeouts are handled; other download errors are just logged here.
				if(error instanceof SocketTimeoutException)
				{
					queue.get(observableEpisode).finishThread();
					// Refreshes the shared network flag. If the network is up, the download
					// restarts now; otherwise a RestoreThread retries later.
					isNetworkAvailable = checkNetworkAvailable();
					if(isNetworkAvailable)
					{
						resumeAction(observableEpisode);
					}
					else
					{
						resumeDownloadOnNetworkAvailable(observableEpisode);
					}
				}
				break;

			case CheckingMD5:
			{
				try {
					// On an MD5 mismatch the zip is deleted and the download starts over with a
					// fresh DownloadThread, which resumeAll starts.
					new File(observableEpisode.getZipPath()).delete();
				} catch (Exception e) {
					Log.e("NARR8_DM", "Error: " ,  e);
				}
				DownloadThread thread = new DownloadThread(observableEpisode.getContent().getURL(), new File(observableEpisode.getZipPath()), getProgressListener(observableEpisode, State.Downloading));
				observableEpisode.setState(State.Downloading);
				queue.put(observableEpisode, thread);
				resumeAll();
			}
			break;
			
			case Unpacking:
				// A failed unpack returns the episode to Available, the state on which the
				// observer removes it from queue.
				observableEpisode.setState(State.Available);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Synchronized so that attaching the observer and the queue entry happen together for each
	 * call.
	 */
	private synchronized boolean addToDownloads(Episode episode)
	{
		ExThread thread = getThreadForCurrentOperation(episode);
		if(thread == null)
			return false;
		
		episode.addObserver(new EpisodeDownloaderObserver());
		queue.put(episode, thread);
		return true;
	}

	/**
	 * Builds a new, unstarted thread for the episode's stored stage. It returns null for any other
	 * state, or for Downloading without a content URL.
	 */
	private ExThread getThreadForCurrentOperation(Episode episode) 
	{
		ExThread thread = null;
		switch (episode.getState()) 
		{
		case Downloading:
			if(episode.getContent() != null && episode.getContent().getURL() != null)
				thread = new DownloadThread(episode.getContent().getURL(), new File(episode.getZipPath()), getProgressListener(episode, State.Downloading));
			else
				Log.wtf("NARR8", "NO CONTENT for episode " + episode.getFormatedTitle());
			break;
		case CheckingMD5:
			thread = new CheckMD5Thread(episode.getZipPath(), episode.getContent().getMD5(), getProgressListener(episode, State.CheckingMD5));
			break;
		case Unpacking:
			thread = new UnpackThread(episode.getZipPath(), episode.getPath(), getProgressListener(episode, State.Unpacking), false);
			break;
		case GetingVideoFrames:
			thread = new GettingVideoFramesThread(episode.getPath(), getProgressListener(episode, State.GetingVideoFrames));
			break;
		default:
			break;
		}
		
		return thread;
	}

	/**
	 * Acts only on episodes that are not waiting for micro updates and whose thread is not alive
	 * or is finished. The stage state is derived from the thread class.
	 */
	private void resumeAction(Episode episode)
	{
		if(waitingMicroList.contains(episode))
			return;
		ExThread thread = queue.get(episode);
		if(thread !=null && (!thread.isAlive() || thread.isFinished()))
		{
			State state = null;
			// Also refreshes the shared network flag. With no network, a download thread yields no
			// state and nothing happens.
			if(thread instanceof DownloadThread && (isNetworkAvailable = checkNetworkAvailable()))
				state = State.Downloading;
			else if(thread instanceof UnpackThread)
				state = State.Unpacking;
			else if(thread instanceof CheckMD5Thread)
				state = State.CheckingMD5;
			else if(thread instanceof GettingVideoFramesThread)
				state = State.GetingVideoFrames;
			
			
			if(state == null)
				return;
			
			episode.setState(state);
			
			// A Java thread can be started only once. So a thread that has already run is replaced
			// by a fresh one built from the state just set; for example, a download stopped by
			// pauseAll gets a new DownloadThread here.
			if(!pause && maxThreadsMap.get(thread.getClass()) > thread.getCount())
			{
				if(thread.getState() != Thread.State.NEW)
				{
					thread = getThreadForCurrentOperation(episode);
					queue.put(episode, thread);
				}
				
				try
				{
					Log.w("NARR8","START PROCESS: "+state.toString()+" ;"+episode.getFormatedTitle() +"; url = "+episode.getContent().getURL());
					thread.start();
				}
				catch (Exception e) 
				{
					Log.e("NARR8_DM", "Error: " ,  e);
				}
			}
		}
	}
	
	/**
	 * Worker callbacks are reposted to ExActivity.handler, so the Episode methods, and the
	 * observer behind them, run on the handler's thread rather than the worker's.
	 */
	private IProgressState getProgressListener(final Episode episode, final State episodeState) 
	{
		return new IProgressState() 
		{
			@Override
			public void onStateComplete(final boolean state, final Exception e) 
			{
				ExActivity.handler.post(new Runnable() 
				{
					@Override
					public void run() 
					{
						if(state)
							episode.onStateCompleted(episodeState);
						else
							episode.onError(episodeState, e);
					}
				});
			}
			
			@Override
			public void onProgress(final int percent) 
			{
				ExActivity.handler.post(new Runnable() {
					@Override
					public void run() 
					{
						episode.onProgress(percent);
					}
				});
			}
		};
	}
	
	/**
	 * Does nothing if the episode has left microQueue. The new unpack thread replaces the download
	 * thread as the episode's micro entry.
	 */
	private void unpackMicroupdate(final MicroUpdate mu) 
	{
		if(!microQueue.containsKey(mu.episode))
			return;
		
		Log.w("NARR8_DM", String.format("DM: %s begin unpacking micro v: %d", mu.episode.getFormatedTitle(), mu.number));
		
		IProgressState onUnpack = new IProgressState() 
		{
			@Override
			public void onStateComplete(boolean state, Exception error) 
			{
				// The zip is deleted and inProgress cleared whether or not unpacking succeeded.
				// After a failure the chain stays idle until resumeAll finds this thread dead.
				new File(mu.getZipPath()).delete();
				mu.inProgress = false;
				if(!microQueue.containsKey(mu.episode))
					return;
				
				if(state)
				{
					Log.i("NARR8_DM", String.format("DM: %s unpacking micro v: %d succesfull", mu.episode.getFormatedTitle(), mu.number));
					mu.markAsInstalled();
					Log.d("NARR8_DM", String.format("DM: %s try download next micro", mu.episode.getFormatedTitle()));
					downloadNextMicroUpdate(mu.episode);
				}
				else if(error != null)
				{
					Log.e("NARR8_DM", "Error: " ,  error);
				}
			}
			
			@Override
			public void onProgress(int percent) {}
		};
		UnpackThread uThread = new UnpackThread(mu.getZipPath(), mu.episode.getPath(), onUnpack, true);
		microQueue.put(mu.episode, uThread);
		uThread.useCounters(false);
		uThread.start();
	}

	/**
	 * Any exception, including a null md5, counts as a mismatch.
	 */
	private boolean checkMicroMD5(MicroUpdate mu) 
	{
		Log.i("NARR8_DM", String.format("DM: %s check md5 micro v: %d", mu.episode.getFormatedTitle(), mu.number));
		try
		{
			return mu.md5.equals(Utils.MD5forFile(mu.getZipPath()));
		}
		catch(Exception e){}
		return false;
	}
	
	private IProgressState getMicroDownloadListener(final MicroUpdate mu)
	{
		return new IProgressState() 
		{
			@Override
			public void onStateComplete(boolean state, Exception error) 
			{
				// A failed download clears inProgress so the same update can be tried again by a
				// later resumeAll. A failed MD5 check leaves it set, so the next call moves on to a
				// later update instead.
				mu.inProgress = state;
				// Stops here if the episode was dropped from microQueue while the download ran.
				if(!microQueue.containsKey(mu.episode))
					return;
				
				if(state)
				{
					Log.i("NARR8_DM", String.format("DM: %s downloading micro v: %d succesfull", mu.episode.getFormatedTitle(), mu.number));
					state = checkMicroMD5(mu);	
					if(state)
					{
						Log.i("NARR8_DM", String.format("DM: %s check md5 micro v: %d succesfull", mu.episode.getFormatedTitle(), mu.number));
						unpackMicroupdate(mu);
					}
				}
				
				// Either failure ends up here with the zip removed. Only an MD5 failure, when the
				// network flag is set, moves on to the next update.
				if(!state)
				{
					new File(mu.getZipPath()).delete();
					if(isNetworkAvailable && mu.inProgress)
						downloadNextMicroUpdate(mu.episode);
				}
			}
			
			@Override
			public void onProgress(int percent) {}
		};
	}
	
	/**
	 * The callable reads the shared isNetworkAvailable field rather than probing the network, so
	 * it succeeds only after other code refreshes that field.
	 */
	private void resumeDownloadOnNetworkAvailable(final Episode episode) 
	{
		RestoreThread thread = new RestoreThread(1500, 10, new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				Log.w("NARR8_DM", String.format("resume download attemp: isNetworkAvailable: %s; episode: %s", isNetworkAvailable, episode));
				if(isNetworkAvailable)
				{
					resumeAction(episode);
					return true;
				}
				return false;
			}
		});
		
		thread.start();
	}

	
	/**
	 * For example, content id abc gives Constants.HOST followed by content/license/abc.json.
	 */
	private static String getLicenseUrl(String contentId)
	{
		return Constants.HOST + String.format(ExActivity.GOD_MODE ? urlGetLicenceModer : urlGetLicense, contentId);
	}

	/**
	 * Defaults to the asynchronous request, with an optional callback.
	 */
	public static void getEpisodeLicense(final Episode episode, final HttpJSONResponse onResponse)
	{
		getEpisodeLicense(episode, onResponse, true);
	}
	
	public static void getEpisodeLicense(final Episode episode, final HttpJSONResponse onResponse, boolean async)
	{
		if(async)
		{
			// On success the license keys are set from the whole JSON. The optional callback
			// receives both success and failure.
			AsyncHttpRequest.run(new HttpJSONResponse() {
								
								@Override
								public void onResponse(boolean success, JSONObject json) {
									if(success)
										episode.setLicenseKeys(json);
									if(onResponse != null)
										onResponse.onResponse(success, json);
								}
							}, 
							getLicenseUrl(episode.getContent().getId()),
							null,
							false);
		}
		else
		{
			try
			{
				// Here onResponse must be non-null. Keys come from the response object; a response
				// carrying an error key is reported as a failure; an empty body or a body without
				// response gives no callback.
				String val = HttpRequest.sendRequest(getLicenseUrl(episode.getContent().getId()), null, true);
				if(val != null && !val.equals(""))
				{
					JSONObject obj = new JSONObject(val);
					if(obj.has("response"))
					{
						if(obj.has("error"))
							onResponse.onResponse(false, obj);
						else
						{
							episode.setLicenseKeys((JSONObject)obj.get("response"));
							onResponse.onResponse(true, obj);
						}
					}
				}
					
			}
			catch (Exception e) 
			{
				// Exceptions are only logged, and the callback is not called.
				Log.e("NARR8_DM", e.getMessage());
			}
			
		}
	}
}
