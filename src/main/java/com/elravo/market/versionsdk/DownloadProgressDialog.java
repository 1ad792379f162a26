/*
 * Progress dialog tied to one DownloadManager download. The three-argument constructor schedules a
 * Timer task that queries the download every 300 ms, starting at once, and pushes progress to the
 * view through a main-thread Handler. The dialog closes itself when the download fails, showing a
 * Toast, or when progress rounds to 100 percent. dismiss also cancels the timer, so polling stops.
 */
package com.elravo.market.versionsdk;

import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class DownloadProgressDialog extends ProgressDialog {
	private static final int UPDATE_PROGRESS_INTERVAL = 300;
	
	private Timer mTimer = new Timer();
	
	public DownloadProgressDialog(Context context) {
		super(context);
	}

    public DownloadProgressDialog(Context context, int theme) {
    	super(context, theme);
    }

    /**
     * Create progress dialog and show downloading process for specified downloadId
     * Check status and progress with specified period, and close dialog if finished.
     * Shows Toast message in case error occured
     * @param context Context to create dialog and send query to downloadManager 
     * @param title Title of dialog 
     * @param downloadId id of downloading process 
     */
	public DownloadProgressDialog(Context context, String title, final Long downloadId) {
		super(context);
	    
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        setMessage(title);
        // The user can't cancel the dialog, and it stays indeterminate until the first usable byte
        // counts arrive.
        setCancelable(false);
        setIndeterminate(true);
        final Long enq = downloadId;
        TimerTask task = new TimerTask() {					
        	@Override
        	public void run() {
        		DownloadManager dm = (DownloadManager)getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        		if(dm != null){
        			Query q = new Query();
        			q.setFilterById(enq);

        			Cursor c = dm.query(q);
        			// When no row matches the id, this tick does nothing and polling continues.
        			if (c.moveToFirst()) {
        				if (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED) {
        					dismiss();
        					new Handler(Looper.getMainLooper()).post(new Runnable() { // a Toast needs the main thread
        						public void run() {
        							Toast.makeText(getContext(), LocalizedStrings.get(LocalizedStrings.MESSAGE_DOWNLOAD_FAILED), Toast.LENGTH_SHORT).show();
        						}
        					});
        				} else {
        					int bytesSoFar = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
        					int totalSize = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
        					// Progress is shown only once both counts are positive. For example,
        					// 512 of 2048 bytes gives 25.0, rounded to 25. 2040 of 2048 gives
        					// 99.6, which rounds to 100 and closes the dialog instead.
        					if ((bytesSoFar > 0) & (totalSize > 0)){
            					float progress100 = (float) bytesSoFar / totalSize * 100;
                				final int progressRound = Math.round(progress100);
            					if(progressRound < 100) {
            						new Handler(Looper.getMainLooper()).post(new Runnable() { // views need the main thread
            							public void run() {
            								setIndeterminate(false);
            								setProgress(progressRound);
            							}
            						});
            					} else {
            						dismiss();
            					}
        					} 
        				}
        			}
        			c.close();
        		}
        	}
        };
        mTimer.schedule(task, 0, UPDATE_PROGRESS_INTERVAL);
	}

	/**
	 * Cancelling the Timer stops further polls. The two short constructors also create a timer but
	 * schedule nothing on it.
	 */
	@Override
	public void dismiss() {
		super.dismiss();
		mTimer.cancel();
	}
}
