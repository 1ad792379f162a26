/*
 * Base for the catalog screen controllers: a static factory asks IGetObjectController for a tablet
 * or phone variant, and subclasses supply listeners, start state, tab content, data loading and
 * mode handling. initializeTabs asks the subclass which tabs are available and which views they
 * hold, then wraps each one with createTab inside rl_content. After a load, onLoadComplete
 * refreshes the UI. It then runs the callback set by setOnLoadCompleteCallback and handles, once,
 * a link stored by onActionLinkGetted. View and resource helpers read from
 * ExActivity.lastActivity, not catalogActivity, and the setter helpers skip ids that are not
 * found.
 */
package me.narr8.android.catalog;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import me.narr8.android.Catalog;
import me.narr8.android.dev.R;
import me.narr8.android.fragment.GlobalMode;
import me.narr8.android.fragments_v2.DialogSerialListFragment;
import me.narr8.android.fragments_v2.SerialFragment;
import me.narr8.engines.utils.AudioEpisodePlayer;
import me.narr8.extended.classes.ExActivity;
import me.narr8.gpuls.AchievmentHelper;
import me.narr8.models.Episode;
import me.narr8.models.NarrMedia;
import me.narr8.utils.Constants;
import me.narr8.utils.IGetObjectController;
import me.narr8.utils.LoadingListener;
import me.narr8.utils.Utils;

public abstract class ICatalogInterfaceController implements View.OnClickListener {
	/**
	 * Owning catalog screen, used for its actions, mode, page title and link handling.
	 */
	public Catalog catalogActivity = null;

	/**
	 * Optional callback run at the end of each onLoadComplete; null means none.
	 */
	private Runnable onLoadDataComplete = null;

	/**
	 * Link waiting for the next completed load; it is cleared once handled.
	 */
	private Uri actionLink = null;

	protected AudioEpisodePlayer audioEpisodePlayer = null;

	/**
	 * The factory receives true on tablets and false otherwise, together with the catalog.
	 */
	public static ICatalogInterfaceController getTabsController(Catalog catalog) {

		boolean isTablet = Constants.DeviceType.TABLET.isCurrentDeviceType();
		return IGetObjectController.getInstance().getInterfaceController(isTablet, catalog);

	}

	public ICatalogInterfaceController(Catalog catalog) {
		this.catalogActivity = catalog;
	}

	/**
	 * Initialize listeners
	 */
	public abstract void initializeListeners();

	/**
	 * Initialize data to default catalog open state
	 */
	public abstract void initializeStartState();

	public abstract void onMySubscriptionsDataUpdate();

	public abstract void onFullDataUpdate();

	/**
	 * Lookups go through the activity held in ExActivity.lastActivity, not through
	 * catalogActivity.
	 */
	protected View findViewById(int id) {
		return ExActivity.lastActivity.findViewById(id);
	}

	/**
	 * Does nothing when the id is not in the current layout.
	 */
	protected void setVisibility(int id, int vivibitlity) {
		View v = findViewById(id);
		if (v != null) {
			v.setVisibility(vivibitlity);
		}
	}

	protected void setVisibility(View parent, int id,int vivibitlity) {
		if (parent != null) {
			View v = parent.findViewById(id);
			if (v != null) {
				v.setVisibility(vivibitlity);
			}
		}
	}

	protected void setSelected(int id, boolean selected) {
		View v = findViewById(id);
		if (v != null) {
			v.setSelected(selected);
		}
	}
	
	protected void setSelected(View v, boolean selected) {
		if (v != null) {
			v.setSelected(selected);
		}
	}
	
	protected void setOnClickListener(int id, View.OnClickListener clickListener) {
		View v = findViewById(id);
		if (v != null) {
			v.setOnClickListener(clickListener);
		}
	}

	protected String getString(int id) {
		return ExActivity.lastActivity.getString(id);
	}
	
	/**
	 * Unlike the other helpers, this one falls back to ExActivity.mainActivity when lastActivity
	 * is null.
	 */
	protected Resources getResources() {
		return (ExActivity.lastActivity != null) ? ExActivity.lastActivity.getResources() : ExActivity.mainActivity.getResources();
	}

	protected void runOnUiThread(Runnable run) {
		ExActivity.lastActivity.runOnUiThread(run);
	}

	public Catalog.ActionsWrapper getActionsWrapper() {
		return catalogActivity.actions;
	}

	public CatalogUtils getMode() {
		return catalogActivity.mode;
	}

	/**
	 * Load data.
	 */
	public abstract void loadData();

	/**
	 * Load data.
	 */
	public abstract void loadData(boolean silentMode);

	/**
	 * Steps run in this order: the loading UI is hidden and onFullDataUpdate rebuilds the data,
	 * then any open serial fragments are told to redraw, and only then do the user callback and
	 * the pending link run.
	 */
	public void onLoadComplete() {
		new LoadingListener(ExActivity.lastActivity).setLoadingInterface(false);
		onFullDataUpdate();

		// serial
		if (GlobalMode.FRAGMENT_SERIAL.isCurrentMode())
			SerialFragment.notifyDataSetChanged();
		// Unlike the notify call above, the serial progress indicator is hidden whatever the
		// current mode.
		SerialFragment.setProgressVisible(false);
		
		// serial list
		if(GlobalMode.FRAGMENT_SERIAL_LIST.isCurrentMode())
			DialogSerialListFragment.notifyDataSetChanged();

		if (onLoadDataComplete != null) {
			onLoadDataComplete.run();
		}
		// Runs after the data update; clearing the link means later reloads do not handle the same
		// link again.
		if (actionLink != null) {
			catalogActivity.handleExtraActionsWithoutRepeat(actionLink);
			actionLink = null;
		}
		// Achievement info is sent only when both flags in Constants are on.
		if (Constants.GPLUS_ENABLED && Constants.GPLAY_ENABLED)
			AchievmentHelper.sendInitialInfoIfNeccessery();
	}

	public void setOnLoadCompleteCallback(Runnable listener) {
		onLoadDataComplete = listener;
	}

	/**
	 * Each CatalogUtils value either gets a tab appended to rl_content or, if the subclass rejects
	 * it, has its tap view hidden. For example, a controller accepting only Featured ends with one
	 * tab. rl_content must already be in the layout.
	 */
	public void initializeTabs() {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		final ViewGroup rl_content = (ViewGroup) findViewById(R.id.rl_content);
		for (final CatalogUtils val : IGetObjectController.getInstance().getCatalogUtils().getValues()) {

			if (!isTabAvialable(val)) {
				if (findViewById(val.getTapId()) != null)
					findViewById(val.getTapId()).setVisibility(View.GONE);
				continue;
			}

			View tab = createTab(val, lp, val.getInterfaceTabId(), getTabView(val), getTabDummy(val));

			rl_content.addView(tab);

		}
	}

	public abstract boolean isTabAvialable(CatalogUtils val);

	/**
	 * Builds a vertical wrapper with the id from forMode.getWrapperId(), holding a trimmed action
	 * bar above a RelativeLayout where emptyChild, when given, sits under child. idsActions must
	 * be non-null because it is unboxed to pick the action bar child.
	 */
	public LinearLayout createTab(final CatalogUtils forMode, ViewGroup.LayoutParams lp, Integer idsActions, View child, View emptyChild) {
		LinearLayout ll = new LinearLayout(ExActivity.lastActivity);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setId(forMode.getWrapperId());
		ll.setLayoutParams(lp);
		ll.setDrawingCacheEnabled(true);

		RelativeLayout rl_actions = (RelativeLayout) View.inflate(ExActivity.lastActivity, R.layout.ab_top_actions, null);

		// keep only the action bar child that belongs to this tab
		final int lastPosition = rl_actions.getChildCount() - 1;
		// Walking from the last index down means that removing a child never shifts the indexes
		// still to be checked.
		for (int i = lastPosition; i >= 0; i--) {
			if (rl_actions.getChildAt(i).getId() != idsActions.intValue()) {
				rl_actions.removeViewAt(i);
			}
		}

		ll.addView(rl_actions);
		RelativeLayout rl = new RelativeLayout(ExActivity.lastActivity);
		rl.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		if (emptyChild != null) {
			emptyChild.setLayoutParams(lp);
			rl.addView(emptyChild);
		}
		// The featured list is kept across starts: a catalog started again takes it from the old tab.
		if (child.getParent() != null) ((ViewGroup) child.getParent()).removeView(child);
		// A view can have only one parent, hence the detach above; child is added after
		// emptyChild, so it is drawn over it.
		rl.addView(child);
		ll.addView(rl);
		Utils.fixBackgroundRepeat(rl_actions);
		return ll;
	}

	public abstract View getTabView(CatalogUtils val);

	/**
	 * Default has no placeholder view, so createTab adds only the content.
	 */
	public View getTabDummy(CatalogUtils val) {
		return null;
	}

	protected void setListeners(int[] ids) {
		setListeners(ids, null);
	}

	/**
	 * Registers this controller as the click listener, so clicks arrive in the subclass onClick.
	 * Ids are searched in parent when it is given, otherwise in the activity, and missing ids are
	 * skipped.
	 */
	protected void setListeners(int[] ids, View parent) {
		for (int id : ids) {
			View v = null;
			if (parent == null) {
				v = findViewById(id);
			} else {
				v = parent.findViewById(id);
			}
			if (v != null) {
				v.setOnClickListener(this);
			}
		}
	}

	public void onActionLinkGetted(Uri action) {
		actionLink = action;
	}

	public void playAudioBook(Episode episode) {
	}

	public void onResume() {

	}

	public abstract void showNarrPopup(NarrMedia media, Object param);

	/**
	 * Persists the chosen mode through CatalogUtils.storeMode; the subclass overrides in this
	 * package call super before updating their own views.
	 */
	public void onModeChanged(CatalogUtils mode) {
		mode.storeMode();
	}

	public boolean onBackPressed() {
		return true;
	}

	/**
	 * Reads the orientation through getResources(), so it still works when lastActivity is null as
	 * long as mainActivity is set.
	 */
	protected boolean isInLandscape() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public abstract void onSetMode(CatalogUtils featured);

	public abstract void onConfigurationChanged();
}
