/*
 * Downloads an update APK through the system DownloadManager and, when the download finishes,
 * opens the package installer for it. An intent with DOWNLOAD_AND_INSTALL_ACTION and both extras
 * leads to downloadAPK, which enqueues the request and records the source URI against its download
 * id in queue. The receiver registered in onCreate sends every ACTION_DOWNLOAD_COMPLETE broadcast
 * back into onStartCommand, which calls installAPK. installAPK removes the finished entry and
 * stops the service once queue is empty. A bound client can ask for the download id of a URI that
 * is still pending.
 */
package com.elravo.market.versionsdk;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.util.HashMap;

/**
 * Service which downloads an update APK through the DownloadManager
 * and prompts its installation once the download is complete.
 */
public class VersionSDKUpdateService extends Service {

	private static final String TAG = "VersionSDKUpdateService";
	
	/**
	 * Intent action and extra keys read by onStartCommand. Both extras must be present and
	 * non-empty, or the intent is ignored.
	 */
	public static final String DOWNLOAD_AND_INSTALL_ACTION = "VersionSDKUpdateDownloadAction";
	public static final String DOWNLOAD_APK_URI = "downloadURI";
	public static final String DOWNLOAD_NAME = "downloadName";
	
    /**
     * Maps each source URI string to its DownloadManager id. Only this service writes it, and an
     * empty map is what allows the service to stop. Enqueuing the same URI twice overwrites the
     * earlier id.
     */
    private HashMap<String, Long> queue = new HashMap<String, Long>();
    
    @Override
    public void onCreate() {
    	super.onCreate();
        // Registered for the service's whole lifetime so completion broadcasts arrive while
        // downloads are pending. It is paired with the unregister in onDestroy.
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }
    
    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Re-targets the same intent, keeping its action and EXTRA_DOWNLOAD_ID, at this service so
     * completion is handled in onStartCommand. Broadcasts for any download pass through, and
     * installAPK then looks up the id.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                intent.setClass(context , VersionSDKUpdateService.class);
                context.startService(intent);
            }
        }
    };
    
	@Override
	public IBinder onBind(Intent intent) {
        // The caller writes an int and then a URI string. If the URI is still pending, the reply
        // echoes the int followed by the long download id. Otherwise Binder's default handling
        // applies, and the transaction code is never checked.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException 
            {
                int random = data.readInt();
                String uri = data.readString();
                if(uri != null && uri.length() > 0 && queue.containsKey(uri))
                {
                	reply.writeInt(random);
                	reply.writeLong(queue.get(uri));
                	return true;
                }
                return super.onTransact(code, data, reply, flags);
            }
        };
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        int result = super.onStartCommand(intent, flags, startId);
        
    	if (intent != null)
    	{
	    	final String action = intent.getAction();
	    	
	    	// Only the install action with both extras starts a download. A completion intent is
	    	// recognised by its action plus EXTRA_DOWNLOAD_ID.
	    	if(DOWNLOAD_AND_INSTALL_ACTION.equals(action) && intent.hasExtra(DOWNLOAD_APK_URI) && intent.hasExtra(DOWNLOAD_NAME))
	    	{
	    		String downloadURI = intent.getStringExtra(DOWNLOAD_APK_URI);
	    		String downloadName = intent.getStringExtra(DOWNLOAD_NAME);
	    		if(downloadURI.length() != 0 && downloadName.length() != 0)
	    		{
		    		downloadAPK(downloadURI, downloadName);
	    		}
	    	}
	    	else if(DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action) && intent.hasExtra(DownloadManager.EXTRA_DOWNLOAD_ID))
	    	{
	    		// The default of 0 is not used in practice because hasExtra was checked just
	    		// above.
	    		long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
	    		installAPK(id);
        	}
    	}
        
        return result;
    }    
    
    public void downloadAPK(String uri, String apkName){
    	DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

    	DownloadManager.Request request = new DownloadManager.Request(Uri.parse(uri));
    	// Allows both Wi-Fi and mobile data, but setAllowedOverRoaming(false) blocks roaming.
    	request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
    	request.setAllowedOverRoaming(false);
    	request.setTitle(LocalizedStrings.get(3));
    	request.setDescription(apkName);
    			
    	// get temp storage location 
    	File tmpFile;
    	// Uses the external cache only when external storage is mounted, otherwise the internal
    	// cache.
    	if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
    		tmpFile = getExternalCacheDir();
    	}
    	else{
    		tmpFile = getCacheDir();
    	}
    	// The file is named after the current epoch seconds. For example, 1700000000123 ms becomes
    	// "1700000000.apk".
    	Uri tmpUri = Uri.withAppendedPath(Uri.fromFile(tmpFile), Long.valueOf(System.currentTimeMillis()/1000).toString() + ".apk");
    	
    	request.setDestinationUri(tmpUri);
 
    	try{
    		// queue is updated only after enqueue succeeds. On failure the service stops only if
    		// no earlier download is still pending.
    		long id = dm.enqueue(request);
    		queue.put(uri, id);
    	}
    	catch(Exception e){
            Log.e(TAG, "Download manager not available");
            e.printStackTrace();
            if(queue.isEmpty()){
            	stopSelf();
            }
    	}
    }
    
    /**
     * Finds the download row by id and drops its source URI from queue whether it succeeded or
     * not. Only a successful download opens the installer.
     */
    public void installAPK(long id){
    	DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(id);
        Cursor c = dm.query(query);

        if (c.moveToFirst()) {
        	String uri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
        	queue.remove(uri);
            int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
            if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {

                // Turns the downloaded file's location into a file path and wraps it back as a
                // file Uri for the install intent.
                String uriString = dm.getUriForDownloadedFile(id).getPath();        
                Intent promptInstall = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                File tmp = new File(uriString);
                Uri data =  Uri.fromFile(tmp);
                promptInstall.setDataAndType(data, "application/vnd.android.package-archive");
                // NEW_TASK is required because the activity is started from a Service context
                // rather than an Activity.
                promptInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(promptInstall); 
            }
            else{
                Log.d(TAG, "Download update was canceled or failed");
            }
        }
        // This also runs when the cursor has no row for the id, so a foreign download id can still
        // stop an idle service.
        if(queue.isEmpty()){
        	stopSelf();        	
        }
    }
}
