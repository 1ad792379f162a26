/*
 * Builds click handlers for catalog views and keeps one shared instance of them. The static
 * factories wrap an item listener in a View.OnClickListener that passes the clicked view's tag as
 * the item. The instance listeners open a popup for packages, serials and episodes, open partner
 * apps, follow banner targets or links, or show a buy dialog from an episode's get button. Each
 * popup is followed by a statistics event keyed by item type and referer. The shared instance is
 * rebuilt whenever a different non-null controller is passed, so the listeners use that
 * controller's actions wrapper and activity.
 */
package me.narr8.android.catalog;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import me.narr8.android.Catalog;
import me.narr8.android.TargetManager;
import me.narr8.android.dev.R;
import me.narr8.extended.classes.ExActivity;
import me.narr8.models.Banner;
import me.narr8.models.Episode;
import me.narr8.models.NarrMedia;
import me.narr8.models.PartnersApp;
import me.narr8.models.Serial;
import me.narr8.statistic.Narr8Stat;
import me.narr8.statistic.StatActions;
import me.narr8.statistic.StatReferers;
import me.narr8.utils.Log;

public class CatalogListeners {
	/**
	 * Replaced by getInstance when a new controller arrives, so callers holding an older instance
	 * keep the old controller's wrapper.
	 */
	private static CatalogListeners instance;

	/**
	 * A new instance is built when none exists or when a different controller is passed. Otherwise
	 * the existing instance is returned.
	 */
	public static CatalogListeners getInstance(ICatalogInterfaceController iCatalogInterfaceController) {
		// A null controller returns the existing instance unchanged. The first call needs a
		// non-null controller, because the constructor reads from it.
		if (instance == null || (iCatalogInterfaceController != null && instance.iCatalogInterfaceController != iCatalogInterfaceController)) {
			instance = new CatalogListeners(iCatalogInterfaceController);
		}
		return instance;
	}

	/**
	 * These are read once in the constructor. A controller that later swaps its wrapper is not
	 * seen until a new instance is built for it.
	 */
	private final Catalog.ActionsWrapper actionsWrapper;
	protected final ICatalogInterfaceController iCatalogInterfaceController;
	protected final Catalog catalogActivity;

	public CatalogListeners(ICatalogInterfaceController iCatalogInterfaceController) {
		actionsWrapper = iCatalogInterfaceController.getActionsWrapper();
		catalogActivity = iCatalogInterfaceController.catalogActivity;
		this.iCatalogInterfaceController = iCatalogInterfaceController;

	}

	private Catalog.ActionsWrapper getActionsWrapper() {
		return actionsWrapper;
	}

	/**
	 * The item is whatever tag the clicked view carries. A view without a tag passes null, which
	 * the listeners below ignore.
	 */
	public static View.OnClickListener getOnClickListener(final CatalogUtils.OnAbstractItemActionListener onAbstarctAction) {
		final View.OnClickListener cl = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAbstarctAction.onItemAction(v.getTag());
			}
		};
		return cl;
	}

	/**
	 * Also passes the view, so the listener can tell which button inside a row was pressed by its
	 * id.
	 */
	public static View.OnClickListener getOnClickListener(final CatalogUtils.OnWAbstractItemActionListener onWAbstarctAction) {
		final View.OnClickListener cl = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onWAbstarctAction.onItemAction(v, v.getTag());
			}
		};
		return cl;
	}

	/**
	 * Opens the popup through the activity's actions object rather than the stored wrapper. The
	 * statistic uses the current referer id and tests Package before Episode.
	 */
	public CatalogUtils.OnAbstractItemActionListener onEpisodeClick = new CatalogUtils.OnAbstractItemActionListener() {

		@Override
		public void onItemAction(Object item) {
			if (item != null && item instanceof NarrMedia) {

				// Any other NarrMedia type is ignored. A PartnersApp is handled only when it also
				// passes the NarrMedia check above.
				if ((item instanceof me.narr8.models.Package) || (item instanceof Serial) || (item instanceof Episode)) {
					catalogActivity.actions.showNarr8Popup((NarrMedia) item);

					if (item instanceof me.narr8.models.Package) {
						Narr8Stat.addEvent(StatActions.POPUP_PACKAGE.intValue(), ExActivity.toStrArr(StatReferers.REFERER_ID, "package_id"),
								ExActivity.toObjArr(ExActivity.CURRENT_REFERER_ID, ((me.narr8.models.Package) item).getId()), ExActivity.FIRST_START);
					} else if (item instanceof Episode) {
						Narr8Stat.addEvent(StatActions.POPUP_EPISODE.intValue(), ExActivity.toStrArr(StatReferers.REFERER_ID, "episode_id"),
								ExActivity.toObjArr(ExActivity.CURRENT_REFERER_ID, ((Episode) item).getId()), ExActivity.FIRST_START);
					} else {
						Narr8Stat.addEvent(StatActions.POPUP_SERIAL.intValue(), ExActivity.toStrArr(StatReferers.REFERER_ID, "serial_id"),
								ExActivity.toObjArr(ExActivity.CURRENT_REFERER_ID, ((Serial) item).getId()), ExActivity.FIRST_START);
					}
				} else if (item instanceof PartnersApp) {
					getActionsWrapper().showApp((PartnersApp) item);
				}

			}
		}
	};

	/**
	 * Checks a banner's targets in a fixed order: episode, package, serial, then URL, and only the
	 * first one present is used. For example, a banner with both an episode and a URL opens only
	 * the episode popup. Its statistics use BANNERS as the referer instead of the current referer
	 * id.
	 */
	public CatalogUtils.OnAbstractItemActionListener onEpisodeClickFromBanner = new CatalogUtils.OnAbstractItemActionListener() {

		@Override
		public void onItemAction(Object item) {
			if (item != null && item instanceof Banner) {
				Banner banner = (Banner) item;
				if (banner.getEpisode() != null) {
					getActionsWrapper().showNarr8Popup(banner.getEpisode());
					Narr8Stat.addEvent(StatActions.POPUP_EPISODE.intValue(), ExActivity.toStrArr(StatReferers.REFERER_ID, "episode_id"),
							ExActivity.toObjArr(StatReferers.BANNERS, banner.getEpisode().getId()), ExActivity.FIRST_START);
				} else if (banner.getPackage() != null) {
					getActionsWrapper().showNarr8Popup(banner.getPackage());
					Narr8Stat.addEvent(StatActions.POPUP_PACKAGE.intValue(), ExActivity.toStrArr(StatReferers.REFERER_ID, "package_id"),
							ExActivity.toObjArr(StatReferers.BANNERS, banner.getPackage().getId()), ExActivity.FIRST_START);
				} else if (banner.getSerial() != null) {
					getActionsWrapper().showNarr8Popup(banner.getSerial());
					Narr8Stat.addEvent(StatActions.POPUP_SERIAL.intValue(), ExActivity.toStrArr(StatReferers.REFERER_ID, "serial_id"),
							ExActivity.toObjArr(StatReferers.BANNERS, banner.getSerial().getId()), ExActivity.FIRST_START);
				} else if (!TextUtils.isEmpty(banner.getUrl())) {
					// Any exception from starting the view intent, such as no app handling the
					// URI, is logged and not rethrown.
					try {
						ExActivity.lastActivity
								.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(banner.getUrl())));
					} catch (Exception e) {
						Log.e("NARR8", "Error: ", e);
					}
				}
			}
		}
	};

	/**
	 * Only a tap on the get button of an Episode row opens the buy dialog. Every other tap on a
	 * NarrMedia row falls through to the background handler.
	 */
	public CatalogUtils.OnWAbstractItemActionListener onCatalogAdapterViewClick = new CatalogUtils.OnWAbstractItemActionListener() {

		@Override
		public void onItemAction(Object view, Object item) {
			if (view != null && item != null && item instanceof NarrMedia) {
				View v = (View) view;

				if (v.getId() == R.id.btn_getEpisode && (item instanceof Episode)) {

					// Passes the confirmation text, the episode, the tapped view and the
					// real-payments flag.
					getActionsWrapper().showBuyDialog(iCatalogInterfaceController.getString(R.string.COMMON_SURE), (Episode) item, v,
							TargetManager.isRealPaymentsEnabled());
				} else {
					// This field is declared further down, but it is only read at click time,
					// after construction has initialised it.
					onCatalogAdapterBgClick.onItemAction(item);
				}
			}
		}
	};

	/**
	 * Works like onEpisodeClick but goes through the stored actions wrapper, and tests Episode
	 * first when picking the statistic.
	 */
	public CatalogUtils.OnAbstractItemActionListener onCatalogAdapterBgClick = new CatalogUtils.OnAbstractItemActionListener() {

		@Override
		public void onItemAction(Object item) {
			if (item != null && item instanceof NarrMedia) {

				if ((item instanceof me.narr8.models.Package) || (item instanceof Serial) || (item instanceof Episode)) {
					getActionsWrapper().showNarr8Popup((NarrMedia) item);

					if (item instanceof Episode) {
						Narr8Stat.addEvent(StatActions.POPUP_EPISODE.intValue(), ExActivity.toStrArr(StatReferers.REFERER_ID, "episode_id"),
								ExActivity.toObjArr(ExActivity.CURRENT_REFERER_ID, ((Episode) item).getId()), ExActivity.FIRST_START);

					} else if (item instanceof me.narr8.models.Package) {
						Narr8Stat.addEvent(StatActions.POPUP_PACKAGE.intValue(), ExActivity.toStrArr(StatReferers.REFERER_ID, "package_id"),
								ExActivity.toObjArr(ExActivity.CURRENT_REFERER_ID, ((me.narr8.models.Package) item).getId()), ExActivity.FIRST_START);
					} else {
						Narr8Stat.addEvent(StatActions.POPUP_SERIAL.intValue(), ExActivity.toStrArr(StatReferers.REFERER_ID, "serial_id"),
								ExActivity.toObjArr(ExActivity.CURRENT_REFERER_ID, ((Serial) item).getId()), ExActivity.FIRST_START);
					}
				} else if (item instanceof PartnersApp) {
					getActionsWrapper().showApp((PartnersApp) item);
				}

			}
		}
	};
}
