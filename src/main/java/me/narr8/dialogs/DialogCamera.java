/*
 * Takes one photo in a full-screen dialog. onCreate stacks a full-size SurfaceView and a
 * bottom-centred button; the SurfaceHolder callbacks open the camera and start the preview only
 * once the surface exists, and the button takes the shot. The camera field is the state these
 * paths share, and every exit (picture taken, failed open, surface destroyed, onStop) goes through
 * releaseCamera. The JPEG bytes reach the data manager only after the camera is released and the
 * dialog is dismissed.
 */
package me.narr8.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;

import me.narr8.android.dev.R;
import me.narr8.utils.ChangeUserDataManager;
import me.narr8.utils.Log;

/**
 * Shows the camera's preview with a button that takes a picture; the picture's JPEG bytes go to
 * the ChangeUserDataManager, which uploads them as the user's image, and the dialog closes.
 */
@SuppressWarnings("deprecation")
public class DialogCamera extends Dialog implements SurfaceHolder.Callback {
	private static final String TAG = "NARR8";

	/**
	 * Given through setDataManager; while it is null a taken picture is dropped.
	 */
	private ChangeUserDataManager dataManager;
	/**
	 * Set in surfaceCreated; null before that, after a release, or after a failed open, and
	 * takePicture reads null as having no camera.
	 */
	private Camera camera;

	public DialogCamera(Context context) {
		super(context);
	}

	public void setDataManager(ChangeUserDataManager dataManager) {
		this.dataManager = dataManager;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView below, or the window feature cannot be requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		FrameLayout root = new FrameLayout(getContext());
		SurfaceView preview = new SurfaceView(getContext());
		// With the callback registered here, the camera is opened only when the dialog is shown
		// and its surface is created.
		preview.getHolder().addCallback(this);
		root.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		Button snap = new Button(getContext());
		snap.setText(R.string.CAMERA_SNAP_SHOT);
		snap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabling the button stops a second tap from starting another shot while the
				// first is still being taken.
				v.setEnabled(false);
				takePicture();
			}
		});
		root.addView(snap, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		setContentView(root);
		// A dialog window wraps its content by default; this makes the preview fill the screen.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	private void takePicture() {
		// No surface yet, or the open failed: there is nothing to shoot with, so the dialog just
		// closes.
		if (camera == null) {
			dismiss();
			return;
		}
		camera.takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera shot) {
				// The camera is freed before anything else runs; onStop, reached through dismiss,
				// calls releaseCamera again and finds the field already null.
				releaseCamera();
				dismiss();
				if (dataManager != null && data != null) {
					dataManager.handleDialogResult(data);
				}
			}
		});
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// With no argument, Camera.open returns null on a device without a back camera; the
			// next line then throws and the catch handles it like a failed open.
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			// No camera, or it is in use: nothing to take a picture with.
			Log.e(TAG, "camera: ", e);
			// This also covers an open that succeeded but whose preview setup threw.
			releaseCamera();
			dismiss();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The preview cannot outlive its surface, so the camera is given up here too.
		releaseCamera();
	}

	@Override
	protected void onStop() {
		releaseCamera();
		super.onStop();
	}

	private void releaseCamera() {
		// The null guard makes repeated calls do nothing, since several exit paths call this.
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}
