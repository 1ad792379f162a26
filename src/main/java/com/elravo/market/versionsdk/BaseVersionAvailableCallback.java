/*
 * Default reaction to a newer version. It confirms with an AlertDialog. On OK it starts
 * VersionSDKUpdateService with the download URI and title, binds to it and asks it over a binder
 * transaction to begin the download. It then swaps in a DownloadProgressDialog once the service
 * echoes back a matching token. mDialog holds whichever dialog is showing, every close path sets
 * it back to null, and dismissViews closes it from outside.
 */
package com.elravo.market.versionsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import java.util.Random;

/**
 * Triggers when new version of client is availabale. Shows alertView to download actual version
 */
public class BaseVersionAvailableCallback implements IVersionAvailableCallback {
	private static final String TAG = "BaseVersionAvailableCallback";
	
	/**
	 * Current confirmation or progress dialog, or null when none is shown.
	 */
	private Dialog mDialog;
	
    public BaseVersionAvailableCallback() {
        super();
    }
    
    /**
     * Intercepting method, call before dialog will be shown
     * @return whether dialog should be shown or not
     */
    protected boolean onBeforeDialog(Context callerContext, VersionObject version) {
    	return true;
    }
    
    protected void onDialogPositiveAction(Context callerContext, VersionObject version) {
    	startUpdating(callerContext, version);
    }

    protected void onDialogNegativeAction(Context callerContext, VersionObject version) {
    	Log.d(TAG, "Update version action aborted");
    }
    
    /**
     * One listener serves both buttons. After the chosen action it dismisses the dialog and clears
     * the reference, so the confirmation closes as soon as a button is handled, apart from the
     * download itself.
     */
    protected void showDialog(final Context context, final VersionObject version) {
        final OnClickListener mDialogListener = new OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                    	onDialogPositiveAction(context, version);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                    	onDialogNegativeAction(context, version);
                        break;
                    }
                }
                
                dialog.dismiss();
                mDialog = null;
            }
        };
        mDialog = new AlertDialog.Builder(context)
    	    .setTitle(android.R.string.dialog_alert_title)
    	    .setPositiveButton(android.R.string.ok, mDialogListener)
    	    .setNegativeButton(android.R.string.no, mDialogListener)
    	    .setMessage(getAlertMessage(context, version))
    	    .create();
    	
    	mDialog.show();
    }

    @Override
	public void handleNewVersion(final Context context, final VersionObject version) {
    	// Returns without showing anything when either argument is null or the Activity is already
    	// finishing. Failures thrown by showDialog are logged, not passed to the caller.
    	if (version == null || context == null) {
    		// Cannot set listener for null version
    		return;
    	}

    	if (context instanceof Activity && ((Activity)context).isFinishing()) {
    		Log.d(TAG, "Activity already is finished");
    		return;
    	}
    		
    	if (onBeforeDialog(context, version)) {
    		try {
    			showDialog(context, version);
    		} catch (Exception e) {
    			Log.e(TAG, "Can't show dialog from this context");
    			e.printStackTrace();
    		}
    	}
    }
    
    protected String getAlertMessage(Context context, VersionObject versionObj) {
        // Fills the %VERSION% and %GAME% placeholders of the localized template with the version
        // name and the application label.
        final String gameName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        return LocalizedStrings.get(LocalizedStrings.MESSAGE_UPDATE_AVAILABLE).
                                replaceAll("%VERSION%", versionObj.getVersionName()).
                                replaceAll("%GAME%", gameName);
    }
    
	/**
	 * Starts the update service with the URI and title as extras, then binds to it to request the
	 * download. Binding with flags 0 does not create the service, so it depends on the
	 * startService call having brought it up.
	 */
	private void startUpdating(final Context context, final VersionObject version) {
		// 1. connect to service
		Intent serviceIntent = new Intent(context, VersionSDKUpdateService.class);
		serviceIntent.setAction("VersionSDKUpdateDownloadAction");
		
		final String installURI = version.getInstallURI();
		final String title = LocalizedStrings.get(LocalizedStrings.MESSAGE_DOWNLOAD_UPDATE).
								replaceAll("%VERSION%", version.getVersionName()).
								replaceAll("%GAME%",  context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
		final Context contextf = context;
		serviceIntent.putExtra("downloadURI", installURI);
		serviceIntent.putExtra("downloadName", title);
		context.startService(serviceIntent);
		ServiceConnection sConn = new ServiceConnection() {
			
			@Override
			public void onServiceDisconnected(ComponentName name) {}
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// The request parcel holds a random int token and the install URI. The reply must
				// begin with the same int for the download to count as started, followed by the
				// download id as a long. With any other token nothing further happens and no
				// progress dialog appears.
				Parcel data = Parcel.obtain();
				int rand = new Random().nextInt();
				data.writeInt(rand);
				data.writeString(installURI);
				Parcel reply = Parcel.obtain();
				// 2. start downloading
				try {
					service.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
					int answOK = reply.readInt();
					if (rand == answOK) {
						// download_started. get id & show dialog
						long id = reply.readLong();
						
						if (mDialog != null) {
	                    	mDialog.dismiss();
	                    	mDialog = null;
	                    }
						showDownloadStarted(contextf, title, id);
					}
				} catch (RemoteException e) {
					Log.e(TAG, "Can't connect to download service");
					e.printStackTrace();
				} catch (Exception e) {
					Log.e(TAG, "Can't show dialog about updating");
					e.printStackTrace();
				}
				// Parcels are recycled and the connection unbound on every path, failures
				// included, so each bind serves exactly one request.
				data.recycle();
				reply.recycle(); 
				// 3. unbind from service
				context.unbindService(this);
			}
		};
		context.bindService(serviceIntent, sConn, 0);
	}
	
	protected void showDownloadStarted(Context context, String title, long downloadId) {
		// Overriding dismiss keeps mDialog in step when the progress dialog closes itself on
		// completion or failure, not only when dismissViews closes it.
		mDialog = new DownloadProgressDialog(context, title, Long.valueOf(downloadId)) {
			@Override
			public void dismiss() {
				super.dismiss();
				
				mDialog = null;
			}
		};
        final String dialogTitle = LocalizedStrings.get(LocalizedStrings.MESSAGE_DOWNLOAD_TITLE);
		mDialog.setTitle(dialogTitle + "...");
		mDialog.show();
	}

	@Override
	public void dismissViews(Context context) {
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}
}
