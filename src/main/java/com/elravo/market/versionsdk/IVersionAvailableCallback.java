/*
 * Receiver for a found update: handleNewVersion presents it, and dismissViews, reached through
 * GIMarketVersion.dismiss, removes whatever that presentation created.
 */
package com.elravo.market.versionsdk;

import android.content.Context;

public interface IVersionAvailableCallback {
	/**
	 * Receive notification about new version existing on market
	 * @param version Object contains info about the available version
	 */
	void handleNewVersion(Context context, VersionObject version);

	/**
	 * Called by GIMarketVersion.dismiss, handle interrupt, destroy all views created by handleNewVersion;
	 * @param context Context to find corresponding created views
	 */
	void dismissViews(Context context);
}
