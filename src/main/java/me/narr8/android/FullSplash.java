/*
 * Installs the full-app object controller if none is set, and sets the Google Plus, Google Play
 * and free gold flags before the base splash's onCreate runs.
 */
package me.narr8.android;

import android.os.Bundle;

import me.narr8.utils.Constants;
import me.narr8.utils.FullAppGetObjectController;
import me.narr8.utils.IGetObjectController;
import me.narr8.utils.freegold.FreeGoldController;

public class FullSplash extends Splash {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		if (IGetObjectController.getInstance() == null)
			IGetObjectController.setInstance(new FullAppGetObjectController());
		
		// Both this flag and the free gold flag are true only for the full app type on a
		// non-Amazon target.
		Constants.GPLUS_ENABLED = Constants.AppType.FULL.isCurrentAppType() && !Constants.Target.AMAZON.isCurrentTarget();
		Constants.GPLAY_ENABLED = false;
		FreeGoldController.ENABLED = Constants.AppType.FULL.isCurrentAppType() && !Constants.Target.AMAZON.isCurrentTarget();
		
		super.onCreate(savedInstanceState);
	}
}
