/*
 * Shows or hides the loading overlay (view il_loading) inside the Dialog or Activity given at
 * construction. Any other object, or a missing view, makes setLoadingInterface do nothing. The
 * view change is posted to ExActivity.lastActivity's UI thread, so callers on other threads can
 * use it.
 */
package me.narr8.utils;

import android.app.Activity;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;

import me.narr8.android.dev.R;
import me.narr8.extended.classes.ExActivity;

public class LoadingListener {
	public Object instance;

	public LoadingListener(Object instance) {
		this.instance = instance;
	}

	public void setLoadingInterface(boolean visible) {
		View il_loading = null;

		try {
			if(instance != null) {
				if(instance instanceof Dialog) {
					il_loading = ((Dialog)instance).findViewById(R.id.il_loading);
				} else if(instance instanceof Activity){
					il_loading = ((Activity)instance).findViewById(R.id.il_loading);
				}
			}
		} catch(Exception e) {};
			
		if(il_loading != null) {
			final View loading = il_loading;
			final boolean v = visible;

			ExActivity.lastActivity.runOnUiThread(new Runnable() {
				public void run() {
					View.OnTouchListener onTouch = null;

					if(v) {
						// swallow touches while the loading overlay is shown
						onTouch = new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								return true;
							}
						};
					}

					// Hiding passes null, which removes the blocker so the views underneath
					// receive touches again.
					loading.setOnTouchListener(onTouch);
					loading.setVisibility(v ? View.VISIBLE : View.GONE);
				}
			});
		}
	}
}
