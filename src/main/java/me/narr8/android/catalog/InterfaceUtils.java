/*
 * Static helpers for tablet controllers. One shows only the chosen mode's page wrapper and action
 * tab. The other marks the chosen menu tap, toggles the title and refreshes the page title.
 */
package me.narr8.android.catalog;

import android.view.View;

import me.narr8.android.dev.R;
import me.narr8.utils.IGetObjectController;
import me.narr8.utils.Log;

/**
 * Class accumulates some useful functions for controllers. 
 *
 */
public class InterfaceUtils {

	/**
	 * Visibility changes are posted to each view's queue, so they run later on the UI thread and
	 * the call can come from any thread. Each runnable captures its own value to compare with
	 * mode.
	 */
	public static void onSetModeTablet(ICatalogInterfaceController controller, final CatalogUtils mode) {

		Log.d("NARR8", "onSetMode " + mode.toString());

		for (final CatalogUtils value : IGetObjectController.getInstance().getCatalogUtils().getValues()) {
			final View pageWrapper = controller.findViewById(value.getWrapperId());
			if (pageWrapper != null) {
				
				pageWrapper.post(new Runnable() {
					
					@Override
					public void run() {
						pageWrapper.setVisibility(mode == value ? View.VISIBLE : View.GONE);
					}
				});
				
			}
			final View actionTab = controller.findViewById(value.getInterfaceTabId());
			if (actionTab != null) {
				actionTab.post(new Runnable() {
					
					@Override
					public void run() {
						Log.d("NARR8", "rl_tabs_vivibility " + value.toString());
						actionTab.setVisibility(mode == value ? View.VISIBLE : View.GONE);
						
					}
				});
				
			}
		}

	}

	public static void onModeChangedTablet(ICatalogInterfaceController controller, CatalogUtils mode) {
		View parent = controller.findViewById(R.id.il_menu_main);
		for (CatalogUtils value : IGetObjectController.getInstance().getCatalogUtils().getValues()) {
			View tap = parent.findViewById(value.getTapId());
			if (tap != null) {
				tap.setSelected(mode == value);
			}
		}
		// The title is hidden only for Featured; lookup failures are logged and setPageTitle still
		// runs.
		try {
			View top = controller.findViewById(R.id.il_top);
			if(top!=null)
			{
				View title = top.findViewById(R.id.lbl_title);
				if(title!=null)
				title.setVisibility(mode == CatalogUtils.Featured ?View.GONE:View.VISIBLE);
			}			
			
		} catch (Exception e) {
			Log.e("NARR8", e.getMessage(), e);
		}
		controller.catalogActivity.setPageTitle();
	}

}
