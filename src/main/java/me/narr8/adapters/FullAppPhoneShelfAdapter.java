/*
 * Sets up the shelf for the full app on phones: it hands the activity, serials, featured episodes,
 * banners and partner apps to ShelfAdapter, with null as the second argument.
 */
package me.narr8.adapters;

import android.app.Activity;

import java.util.Collection;

import me.narr8.adapters.banners.BannersAdapter;
import me.narr8.adapters.banners.FullAppPhoneBannerAdapter;
import me.narr8.models.Banner;
import me.narr8.models.Episode;
import me.narr8.models.PartnersApp;
import me.narr8.models.Serial;

/**
 * Адаптер для полной версии на телефон
 */
public class FullAppPhoneShelfAdapter extends ShelfAdapter {

	public FullAppPhoneShelfAdapter(final Activity inActivity, final Collection<Serial> inData, 
			final Collection<Episode> featured, final Collection<Banner> banners, final Collection<PartnersApp> partnersApps) {
		super(inActivity, null, inData, featured, banners, partnersApps);
	}

	@Override
	protected BannersAdapter getBannerAdapter() {
		// A new phone banner adapter is created on each call.
		return new FullAppPhoneBannerAdapter();
	}

}
