/*
 * Configures CategoryFragment for the technology page: the "technology" url key, its mode, the
 * library title, and the same menu button as the social page.
 */
package me.narr8.android.fragments_v2;

import android.content.Context;

import me.narr8.android.dev.R;
import me.narr8.android.fragment.GlobalMode;

public class TechnologyFragment extends CategoryFragment {
    @Override
    public String getUrl() {
        return "technology";
    }

    @Override
    public GlobalMode getMode() {
        return GlobalMode.FRAGMENT_TECHNOLOGY;
    }

    @Override
    public int getMenuId() {
        return R.id.menu_btn_social;
    }

    @Override
    public String getTitleString(Context cx) {
        return cx.getString(R.string.ABOUT_LIB);
    }
}
