/*
 * Configures CategoryFragment for the terms page: the "terms" url key, its mode, the terms title,
 * and the same menu button as the social page.
 */
package me.narr8.android.fragments_v2;

import android.content.Context;

import me.narr8.android.dev.R;
import me.narr8.android.fragment.GlobalMode;

public class TermsFragment extends CategoryFragment {
    @Override
    public String getUrl() {
        return "terms";
    }

    @Override
    public GlobalMode getMode() {
        return GlobalMode.FRAGMENT_TERMS;
    }

    @Override
    public int getMenuId() {
        return R.id.menu_btn_social;
    }

    @Override
    public String getTitleString(Context cx) {
        return cx.getString(R.string.ABOUT_TERMS);
    }
}
