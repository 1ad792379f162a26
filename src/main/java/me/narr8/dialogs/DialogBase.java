package me.narr8.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.narr8.android.dev.R;
import me.narr8.models.Episode;
import me.narr8.models.NarrMedia;
import me.narr8.models.Serial;
import me.narr8.utils.Constants;
import me.narr8.utils.Utils;

/**
 * Class for controlling all initialization logic of the dialogs type
 */
public abstract class DialogBase extends Dialog {

	/**
	 * Base for dialogs that show a back button titled with a context-dependent label.
	 */
	protected String backTitle;
	
	public DialogBase(Context context) {
		super(context);
	}

	/**
	 * Set back title
	 * @param backTitle Back title
	 * @return The same instance of current class
	 */
	public DialogBase setBackTitle(String backTitle) {
		// A null title falls back to the common "back" string.
		if (backTitle == null) backTitle = getContext().getString(R.string.COMMON_BACK);
		this.backTitle = backTitle;
		return this;
	}
	
	/**
	 * Set back title
	 * @param backTitle Back title's string resource
	 * @return The same instance of current class
	 */
	public DialogBase setBackTitle(int backTitle) {
		this.backTitle = getContext().getString(backTitle);
		return this;
	}
	
	/**
	 * Set back title taken from media object
	 * @param item Instance of media object
	 * @return The same instance of current class
	 */
	public DialogBase setBackTitle(NarrMedia item) {
		// Serials use their own name; episodes use the serial's name unless the serial is fake,
		// when the episode's own name is shown. Any other media keeps the common "back" string.
		String backTitle = getContext().getString(R.string.COMMON_BACK);
		if (item instanceof Serial) {
			backTitle = item.getName();
		} else if (item instanceof Episode) {
			if (((Episode)item).getSerial().isFake()) {
				backTitle = item.getName();
			} else {
				backTitle = ((Episode)item).getSerial().getName();
			}
		}
		this.backTitle = backTitle;
		return this;
	}
	
	/**
	 * Get back title
	 * @return Back title
	 */
	public String getBackTitle() {
		return this.backTitle;
	}
	
	/**
	 * Initialize large touch target areas.
	 */
	private void initializeLargeTouchAreas() {
		List<Integer> iList = new ArrayList<Integer>();
		
		// Phones.
		if (Constants.D_TYPE == Constants.DeviceType.PHONE) {
			Collections.addAll(iList, R.id.btn_back);
		}
				
		for (int id : iList) {
			View v = findViewById(id);
			if (v == null || !(v.getParent() instanceof View)) break;
			final int touchThreshold = getContext().getResources().getDimensionPixelSize(R.dimen.padding_xxlarge);
			Utils.expandTouchArea((View)v.getParent(), v, touchThreshold);
		}
	}
	
	/**
	 * Start doing stuff after creating the dialog
	 */
	protected void onPostCreate() {
		initializeLargeTouchAreas();
	}
	
	/**
	 * Start doing stuff after starting the dialog
	 */
	@Override
	protected void onStart() {
		super.onStart();
		setContentBackTitle();
	}
	
	/**
	 * Pause the dialog
	 */
	public void pause() {
		// Stub
	}
	
	/**
	 * Set back title in the text field - to the button and so on
	 */
	protected void setContentBackTitle() {
		// The title is applied on every start and only on phones, when the view exists and a title
		// has been set.
		View btnBack = findViewById(R.id.btn_back);
		if (Constants.D_TYPE == Constants.DeviceType.PHONE && btnBack != null && getBackTitle() != null) {
			if (btnBack instanceof Button
				|| btnBack instanceof TextView)
			((TextView)btnBack).setText(getBackTitle());
		}
	}
	
	/**
	 * Show/hide loading animation block
	 * @param isLoading If true, loading block becomes visible, gone otherwise
	 */
	public void setLoadingInterface(boolean isLoading) {
		View v = findViewById(R.id.il_loading);
		if (v != null)
			v.setVisibility(isLoading ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Get string by its key 
	 * @param id The key of the string
	 * @return Requested string
	 */
	protected String getString(int id) {
		return getContext().getString(id);
	}
}
