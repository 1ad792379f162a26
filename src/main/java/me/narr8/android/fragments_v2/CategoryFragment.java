/*
 * Displays a bundled HTML asset in a WebView, where subclasses choose the page through getUrl. The
 * file name is made from the page name, the app language and, on phones, a "_phone" suffix. In
 * social mode on certain build targets, a target-specific variant of the page is loaded instead.
 */
package me.narr8.android.fragments_v2;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import me.narr8.android.dev.R;
import me.narr8.android.fragment.GlobalMode;
import me.narr8.extended.classes.ExActivity;
import me.narr8.utils.Constants;
import me.narr8.utils.Utils;

public abstract class CategoryFragment extends ExFragment {

	private WebView web_category;

	@Override
	public int getLayoutId() {
		return R.layout.fragment_category;
	}

	@Override
	public void onViewCreated(View v, Bundle savedStateInstance) {
		super.onViewCreated(v, savedStateInstance);
		Utils.fixBackgroundRepeat(findViewById(R.id.rl_wrapper));
		web_category = (WebView) findViewById(R.id.web_category);
		web_category.setScrollContainer(true);
		web_category.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
		if (Constants.DeviceType.PHONE.isCurrentDeviceType()) {
			// On phones the WebView background is made fully transparent, so the wrapper
			// background behind it shows through.
			web_category.setBackgroundColor(0x00000000);
			web_category.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		String suffix = Constants.DeviceType.PHONE.isCurrentDeviceType() ? "_phone"
				: "";
		String path = String.format("file:///android_asset/%s_%s%s.html",
				getUrl(), ExActivity.getAppLang(), suffix);
		// T-Store builds use their own variant of the social page
		if (GlobalMode.FRAGMENT_SOCIAL.isCurrentMode()
				&& (Constants.Target.TSTORE.isCurrentTarget() || Constants.Target.TSTORE_DEV
						.isCurrentTarget())) {
			path = path.replace(".html", "_tstore.html");
		}
		// Setting the minimum font size to the default keeps page text from rendering smaller than
		// the WebView default.
		web_category.getSettings().setMinimumFontSize(
				web_category.getSettings().getDefaultFontSize());
		web_category.loadUrl(path);
	}

	/**
	 * Returns the asset's base name only. Language, device suffix and extension are added by
	 * onViewCreated.
	 */
	public abstract String getUrl();
}
