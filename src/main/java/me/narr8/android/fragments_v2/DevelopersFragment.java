/*
 * Provides the developers page name, mode, menu id and title to CategoryFragment, which loads the
 * matching asset, for example developers_en.html.
 */
package me.narr8.android.fragments_v2;

import android.content.Context;

import me.narr8.android.dev.R;
import me.narr8.android.fragment.GlobalMode;

public class DevelopersFragment extends CategoryFragment {

	@Override
	public String getUrl() {
		return "developers";
	}

	@Override
	public GlobalMode getMode() {
		return GlobalMode.FRAGMENT_DEVELOPERS;
	}

	@Override
	public int getMenuId() {
		return R.id.menu_btn_social;
	}

	@Override
	public String getTitleString(Context context) {
		return context.getString(R.string.ABOUT_DEVELOPERS);
	}
}
