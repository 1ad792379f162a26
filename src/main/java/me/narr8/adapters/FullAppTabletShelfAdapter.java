/*
 * Sets up the shelf for the full app on tablets: it hands the activity, serials, featured
 * episodes, banners and partner apps to ShelfTabletAdapter, with null as the second argument.
 */
package me.narr8.adapters;

import android.app.Activity;

import java.util.Collection;

import me.narr8.adapters.banners.BannersAdapter;
import me.narr8.adapters.banners.FullAppTabletBannerAdapter;
import me.narr8.models.Banner;
import me.narr8.models.Episode;
import me.narr8.models.PartnersApp;
import me.narr8.models.Serial;

/**
 * Адаптер для полной версии на планшет
 * @see ShelfTabletAdapter
 */
public class FullAppTabletShelfAdapter extends ShelfTabletAdapter {

    public FullAppTabletShelfAdapter(final Activity inActivity, final Collection<Serial> inData,
    		final Collection<Episode> featured, final Collection<Banner> banners, 
    		final Collection<PartnersApp> partnersApps) {
        super(inActivity, null, inData, featured, banners, partnersApps);
    }

	@Override
	protected BannersAdapter getBannerAdapter() {
		// Each call returns a new tablet banner adapter for the shelf's banners.
		return new FullAppTabletBannerAdapter();
	}

}
