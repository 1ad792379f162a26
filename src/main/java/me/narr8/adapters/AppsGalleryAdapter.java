/*
 * Supplies PartnersApp entries to a Gallery. Each row is inflated from the configured layout,
 * tagged with its app, and filled by inflateAppPoppup. That method is static, so other screens can
 * fill the same popup layout. Button click handlers are attached only when a row view is first
 * inflated, so onClick must be set before rows are created. setItems swaps the list, refreshes,
 * and reports the new count.
 */
package me.narr8.adapters;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.TextView;

import java.util.ArrayList;

import me.narr8.android.dev.R;
import me.narr8.extended.classes.ExActivity;
import me.narr8.models.PartnersApp;
import me.narr8.utils.DotsCounter;
import me.narr8.utils.Utils;

public class AppsGalleryAdapter extends BaseAdapter {

	/**
	 * Wired to the action buttons inside inflate. Assigning it later does not reach views that
	 * already exist.
	 */
	public View.OnClickListener onClick = null;
	public DotsCounter.ICountUpdater onCountUpdated = null;
	public Gallery gallery = null;

	/**
	 * The constructor always replaces this default.
	 */
	private int template_id = R.layout.app_view;
	private ArrayList<PartnersApp> apps;

	public AppsGalleryAdapter(ArrayList<PartnersApp> apps, int template_id) {
		this.apps = apps;
		this.template_id = template_id;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return apps == null ? 0 : apps.size();
	}

	@Override
	public PartnersApp getItem(int position) {
		return apps.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View inView, ViewGroup inParent) {
		PartnersApp item = getItem(position);
		View view = inflate(inView, template_id, null);
		view.setTag(item);
		return inflateAppPoppup(view, item, onClick);
	}

	/**
	 * Fills the app popup view with the data of the given app
	 */
	public static View inflateAppPoppup(View wrapper, PartnersApp app,
			View.OnClickListener onCLick) {
		// cover is the region handed to CoverAdapter. It is the inner ll_wrapper when the layout
		// has one, otherwise the whole wrapper.
		View cover;
		// Use the wrapper itself when it has no inner ll_wrapper
		if (wrapper.findViewById(R.id.ll_wrapper) == null)
			cover = wrapper;
		else
			cover = wrapper.findViewById(R.id.ll_wrapper);

		// apply data to most of this views specially all common
		CoverAdapter.inflateCoverView(cover, app, null, "normal");

		((TextView) wrapper.findViewById(R.id.lbl_description))
				.setText(app.getDescription());
		// Setup button
		Button btn_getEpizode = ((Button) wrapper
				.findViewById(R.id.btn_getEpisode));
		btn_getEpizode.setGravity(Gravity.CENTER);
		// The button is tagged with its app so the shared click handler can tell which app was
		// pressed.
		wrapper.findViewById(R.id.btn_getEpisode).setTag(app);
		// Boolean.TRUE.equals treats a null installed state as not installed, which shows the
		// download label.
		btn_getEpizode
				.setText(Boolean.TRUE.equals(app.getAppInstalled()) ? R.string.COMMON_PLAY
						: R.string.COMMON_DOWNLOAD);

		return wrapper;
	}

	/**
	 * Inflates the template by ID
	 */
	private View inflate(View inView, int templateId, ViewGroup parent) {
		// Check if we have the same cell, this means that all data preloaded,
		// there is no point to reget resources by identifier
		if (inView == null || inView.getId() != templateId) {
			// Setting the id to the template id marks the view so later calls can reuse it instead
			// of inflating again.
			inView = View.inflate(ExActivity.lastActivity, templateId, parent);
			inView.setId(templateId);
			// Fix background
			Utils.fixBackgroundRepeat(inView.findViewById(R.id.ll_wrapper));
			Utils.fixBackgroundRepeat(inView.findViewById(R.id.rl_wrapper));
			// We use array to de-redudant common things
			int[] ids = { R.id.btn_getEpisode, R.id.btn_preview,
					R.id.btn_close, R.id.btn_video };
			// Only the buttons present in the layout get the listener. Missing ones are skipped.
			for (int id : ids) {
				if (inView.findViewById(id) != null)
					inView.findViewById(id).setOnClickListener(onClick);
			}
		}
		return inView;
	}

	public void setItems(ArrayList<PartnersApp> apps) {
		this.apps = apps;
		this.notifyDataSetChanged();
		// Runs after the refresh. A null list reports 0.
		if (onCountUpdated != null)
			onCountUpdated.onCountUpdated(getCount());
	}
}
