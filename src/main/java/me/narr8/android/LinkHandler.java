package me.narr8.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import me.narr8.android.fragment.ContainerActivity;
import me.narr8.extended.classes.ExActivity;
import me.narr8.utils.Log;

public class LinkHandler extends Activity {
    private static final String TAG = "NARR8";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        
        if (uri == null) {
            Log.w(TAG, "empty uri");
            finish();
        } else {
        	Intent intent;
        	// Flag stays 0 on both paths, so addFlags adds nothing.
        	int flag = 0;
        	Class<? extends Activity> nextClass;
        	
            // An existing main activity means the app is already running, so the link goes
            // straight to the container; otherwise it starts from the start activity, which sets
            // up what the splash needs.
            if (ExActivity.mainActivity != null) {
            	nextClass = ContainerActivity.class;
            	flag = 0;
            } else {
            	nextClass = TargetManager.getStartActivity();
            }
            
            intent = new Intent(this, nextClass);
            intent.addFlags(flag);
            intent.setData(uri);
            Log.w(TAG, String.format("uri=%s, target=%s, flags=%d", uri, nextClass, flag));
            startActivity(intent);
            finish();
        }
    }
}
