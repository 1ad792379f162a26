/*
 * Decides whether an app update is offered or required, and shows the prompt. readVersionInfo
 * copies "version" and "min_version" from a JSON object, plus the skipped version from settings,
 * into static fields. isUpdateAvailable and isUpdateRequired then compare those fields with
 * Constants.VERSION_CODE, so readVersionInfo must be called first, or both checks report false.
 * When an update is required, cancelling the dialog closes the app. Otherwise, declining records
 * the offered version as skipped.
 */
package me.narr8.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.TextView;

import me.narr8.android.dev.R;
import me.narr8.extended.classes.ExActivity;
import me.narr8.utils.Constants;
import me.narr8.utils.Log;
import me.narr8.utils.Utils;

import org.json.JSONObject;

public class DialogUpdate extends Dialog implements DialogInterface.OnCancelListener {

	private static final String PREF_SKIP_VERSION = "skipVersion", PREF_VERSION = "version", PREF_MIN_VERSION = "min_version";

	/**
	 * Static, so these are shared by every instance and by the static checks. They stay 0 until
	 * readVersionInfo sets them.
	 */
	private static int version = 0, minVersion = 0, skipVersion = 0;

	private static final String TAG = "NARR8";

	public DialogUpdate(Context context) {
		super(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_custom);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		initializeListeners();
		initializeStartState();
	}

	public void initializeStartState() {
		Utils.fixBackgroundRepeat(findViewById(R.id.ll_wrapper));
		((TextView) findViewById(R.id.lbl_title)).setText(R.string.APP_UPDATE);
		((TextView) findViewById(R.id.lbl_description)).setText(isUpdateRequired() ? R.string.APP_UPDATE_DESC_REQUIRED
				: R.string.APP_UPDATE_DESC);
		((TextView) findViewById(R.id.btn_yes)).setText(R.string.COMMON_UPDATE);
		((TextView) findViewById(R.id.btn_no)).setText(isUpdateRequired() ? R.string.COMMON_CLOSE : R.string.COMMON_CONTINUE);

	}

	public void initializeListeners() {
		// Back presses and every cancel() call below pass through onCancel.
		setOnCancelListener(this);
		int ids[] = { R.id.btn_yes, R.id.btn_no, R.id.btn_cancel };
		for (int id : ids) {
			if (findViewById(id) != null)
				findViewById(id).setOnClickListener(onClick);
		}
	}

	private View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.btn_yes) {
				ExActivity.openMarket();
				// When the update is required, cancel() also reaches onCancel, which closes the
				// app.
				cancel();
				if (isUpdateRequired()) {
					ExActivity.closeApp();
				}
			} else if (id == R.id.btn_cancel || id == R.id.btn_no) {
				if (!isUpdateRequired()) {
					// Persisting the offered version hides the prompt for that version only; a
					// higher version from the server makes isUpdateAvailable true again.
					Utils.setSettingByKey(PREF_SKIP_VERSION, version);
					skipVersion = version;
				}
				cancel();
			} else if (id == R.id.btn_remind) {
				cancel();
			}
		}
	};

	public static void readVersionInfo(JSONObject json) {
		try {
			// A missing key leaves the previous static value in place, while skipVersion is always
			// reloaded from settings.
			if (json.has(PREF_VERSION))
				version = json.getInt(PREF_VERSION);
			if (json.has(PREF_MIN_VERSION))
				minVersion = json.getInt(PREF_MIN_VERSION);
			skipVersion = (Integer) Utils.getSettingByKey(PREF_SKIP_VERSION, Integer.valueOf(0));
		} catch (Exception e) {
			Log.e(TAG, "Error: ", e);
		}
	}

	public static boolean isUpdateAvailable() {
		// Example: VERSION_CODE 10, version 12, skipVersion 12 and minVersion 9 give false.
		// Raising minVersion to 11 gives true regardless of the skip.
		return isUpdateRequired() || (Constants.VERSION_CODE < version && version != skipVersion);
	}

	public static boolean isUpdateRequired() {
		return Constants.VERSION_CODE < minVersion;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (isUpdateRequired()) {
			ExActivity.closeApp();
		}
	}

}
