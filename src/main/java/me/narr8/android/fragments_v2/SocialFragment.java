/*
 * Configures CategoryFragment for the community page: the "social" url key, its mode and menu
 * button, and the community title.
 */
package me.narr8.android.fragments_v2;

import android.content.Context;

import me.narr8.android.dev.R;
import me.narr8.android.fragment.GlobalMode;

public class SocialFragment extends CategoryFragment {
    @Override
    public String getUrl() {
        return "social";
    }

    @Override
    public GlobalMode getMode() {
        return GlobalMode.FRAGMENT_SOCIAL;
    }

    @Override
    public int getMenuId() {
        return R.id.menu_btn_social;
    }

    @Override
    public String getTitleString(Context cx) {
        return cx.getString(R.string.ABOUT_COMMUNITY);
    }
}
