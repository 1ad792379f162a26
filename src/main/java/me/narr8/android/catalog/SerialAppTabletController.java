/*
 * Tablet controller for the serial shelf. Its single list uses a SerialShelfAdapter built from the
 * serials, the fanBooks section, the banners and the apps, with clicks routed through
 * CatalogListeners. Mode changes mark the menu tap and toggle the title. onSetMode shows only the
 * chosen mode's page wrapper and action tab, working directly on the calling thread.
 */
package me.narr8.android.catalog;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import me.narr8.adapters.BitmapClearableAdapter;
import me.narr8.adapters.SerialShelfAdapter;
import me.narr8.android.Catalog;
import me.narr8.android.R;
import me.narr8.extended.classes.ExActivity;
import me.narr8.utils.IGetObjectController;
import me.narr8.utils.Log;

public final class SerialAppTabletController extends SerialShelfController {

    /**
     * Clears catalog.mode after super, so getMode() returns null until a mode is set.
     */
    public SerialAppTabletController(Catalog catalog) {
        super(catalog);
        // have no mode
        catalog.mode = null;
    }

    /**
     * A new adapter is built on each call, reading CatalogData as it is at that moment.
     */
    @Override
    public BitmapClearableAdapter getAdapter() {
        SerialShelfAdapter shelfAdapter = new SerialShelfAdapter(ExActivity.lastActivity, CatalogData.serialsMap.values(), CatalogData.getBooksSection("fanBooks"), CatalogData.bannerList,
                CatalogData.appsList);
        shelfAdapter.onClick = CatalogListeners.getInstance(this).onEpisodeClick;
        shelfAdapter.onBannersClick=CatalogListeners.getInstance(this).onEpisodeClickFromBanner;
        return shelfAdapter;
    }

    @Override
    public LinearLayout createTab(CatalogUtils forMode, ViewGroup.LayoutParams lp, Integer idsActions, View child, View emptyChild) {
        LinearLayout tab = super.createTab(forMode, lp, idsActions, child, emptyChild);
        return tab;
    }

    @Override
    public void initializeListeners() {
    }

    @Override
    public void onModeChanged(CatalogUtils mode) {
        super.onModeChanged(mode);
        View parent = findViewById(R.id.il_menu_main);
        for (CatalogUtils value : IGetObjectController.getInstance().getCatalogUtils().getValues()) {
            View tap = parent.findViewById(value.getTapId());
            if (tap != null) {
                tap.setSelected(mode == value);
            }
        }
        // If il_top or lbl_title is missing, the chained lookup throws; the error is logged and
        // setPageTitle still runs.
        try {
        	findViewById(R.id.il_top).findViewById(R.id.lbl_title).setVisibility(mode == CatalogUtils.Featured ?View.GONE:View.VISIBLE);
        } catch (Exception e) {
        	Log.e("NARR8", e.getMessage(), e);
        }
        catalogActivity.setPageTitle();

    }

	/**
	 * mode must be non-null because its toString is logged first; the wrapper and tab of every
	 * other value are set to GONE.
	 */
	@Override
	public void onSetMode(CatalogUtils mode) {
		Log.d("NARR8", "onSetMode " + mode.toString());

		for (CatalogUtils value : IGetObjectController.getInstance().getCatalogUtils().getValues()) {
			View pageWrapper = findViewById(value.getWrapperId());
			if (pageWrapper != null) {
				pageWrapper.setVisibility(mode == value ? View.VISIBLE : View.GONE);
			}
			View actionTab = findViewById(value.getInterfaceTabId());
			if (actionTab != null) {
				Log.d("NARR8", "rl_tabs_vivibility " + value.toString());
				actionTab.setVisibility(mode == value ? View.VISIBLE : View.GONE);
			}
		}

	}
	
	@Override
	public void onClick(View view) {
	}
}
