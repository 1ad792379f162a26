/*
 * Plays one DRM-protected video. onCreate sets the layout, then requests playback rights and
 * points the video view at the asset. After that it creates the media controller and shows a
 * loading label. Once the player is prepared, the controller is attached, the label is hidden and
 * playback starts. The narr8.drm and narr8.video system properties override the server and asset
 * base URLs.
 */
package me.narr8.android;

import android.drm.DrmErrorEvent;
import android.drm.DrmEvent;
import android.drm.DrmInfoEvent;
import android.drm.DrmInfoRequest;
import android.drm.DrmManagerClient;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.IOException;

import me.narr8.android.dev.R;
import me.narr8.extended.classes.ExActivity;
import me.narr8.utils.Log;

public class VideoPlayer extends ExActivity {

    private MediaController mediaControls;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_player);
        try {
            // Any exception from rights or playback setup is only logged, and the screen still
            // shows the loading label.
            playDrmVideo();
        } catch (Exception e) {
            Log.e("NARR8",e.getMessage());
        }
        // Created after playDrmVideo returns; the prepared callback that uses it runs later on the
        // main thread, once onCreate has finished.
        mediaControls = new MediaController(this);
        findViewById(R.id.lbl_loading).setVisibility(View.VISIBLE);
    }
    
    private void playDrmVideo() throws IllegalArgumentException,
            SecurityException, IllegalStateException, IOException {

        DrmManagerClient mDrmManager = new DrmManagerClient(this);

        // Rights request for the video/wvm MIME type; the put calls fill the keys the DRM plugin
        // reads.
        DrmInfoRequest rightsAcquisitionInfo = new DrmInfoRequest(DrmInfoRequest.TYPE_RIGHTS_ACQUISITION_INFO, "video/wvm");

        rightsAcquisitionInfo.put("WVDRMServerKey", System.getProperty("narr8.drm", "http://widevine.ezdrm.com/") + "widevine/cypherpc/cgi-bin/GetEMMs-ezdrm.cgi");
        rightsAcquisitionInfo.put("WVAssetURIKey", System.getProperty("narr8.video", "http://data.dev.storyapp.example/") + "54292ab2p9afRC_wv.mp4");
        rightsAcquisitionInfo.put("WVDeviceIDKey", "YOUR_PORTAL_ID");
        rightsAcquisitionInfo.put("WVPortalKey", "YOUR_PORTAL_ID");
        rightsAcquisitionInfo.put("WVCAUserDataKey", "YOUR_USER_DATA");
        
        

        // The three listeners below only log DRM errors, events and info.
        mDrmManager.setOnErrorListener(new DrmManagerClient.OnErrorListener() {

            @Override
            public void onError(DrmManagerClient client, DrmErrorEvent event) {
                Log.w("NARR8", "DRM OnError "+event.getMessage()+" "+event.getType());
            }
        });
        
        mDrmManager.setOnEventListener(new DrmManagerClient.OnEventListener() {
            
            @Override
            public void onEvent(DrmManagerClient client, DrmEvent event) {
                Log.w("NARR8", "DRM onEvent "+event.getMessage());
            }
        });
        
        mDrmManager.setOnInfoListener(new DrmManagerClient.OnInfoListener() {
            
            @Override
            public void onInfo(DrmManagerClient client, DrmInfoEvent event) {
                Log.w("NARR8", "DRM onInfo "+event.getMessage()); 
            }
        });
        
        // acquireRights blocks until it returns a status code, which is only logged; playback
        // setup goes ahead whatever it returns.
        int rights = mDrmManager.acquireRights(rightsAcquisitionInfo);
        Log.e("DRM_TST", "drm request result = "+rights);      

        final VideoView myVideoView = (VideoView)findViewById(R.id.vv_player);
        
        try {
            // Uses the same URL as WVAssetURIKey, so the requested rights match the asset that is
            // played.
            myVideoView.setVideoPath(System.getProperty("narr8.video", "http://data.dev.storyapp.example/") + "54292ab2p9afRC_wv.mp4");
        } catch (Exception e) {
            Log.e("NARR8",e.getMessage());
        }
        myVideoView.requestFocus();
        // When the player is ready, the controller is anchored to the view, shown, and playback
        // begins.
        myVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaControls.setAnchorView(myVideoView);
                mediaControls.setMediaPlayer(myVideoView);
                myVideoView.setMediaController(mediaControls); 
                mediaControls.show();
                findViewById(R.id.lbl_loading).setVisibility(View.GONE);
                myVideoView.start();               
            }
        });    
    }
}
