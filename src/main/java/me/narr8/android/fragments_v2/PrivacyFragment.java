/*
 * Configures a CategoryFragment for the privacy page, giving it the "privacy" url key, the
 * FRAGMENT_PRIVACY mode, the social menu button and the ABOUT_PRIVACY title.
 */
package me.narr8.android.fragments_v2;

import android.content.Context;

import me.narr8.android.dev.R;
import me.narr8.android.fragment.GlobalMode;

public class PrivacyFragment extends CategoryFragment {

	@Override
	public String getUrl() {
		return "privacy";
	}

	@Override
	public GlobalMode getMode() {
		return GlobalMode.FRAGMENT_PRIVACY;
	}

	@Override
	public int getMenuId() {
		return R.id.menu_btn_social;
	}


	
	@Override
	public String getTitleString(Context context) {
		return context.getString(R.string.ABOUT_PRIVACY);
	}

}
