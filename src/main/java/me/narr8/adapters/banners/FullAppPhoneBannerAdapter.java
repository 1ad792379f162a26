/*
 * Phone version of the banner page: it inflates the phone layout, writes the title, makes the
 * cover image fill the page without rounded corners, hides the optional border, and loads the
 * banner's large image.
 */
package me.narr8.adapters.banners;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import me.narr8.adapters.BitmapClearableAdapter;
import me.narr8.android.R;
import me.narr8.extended.views.ImageViewRounded;
import me.narr8.models.Banner;

public class FullAppPhoneBannerAdapter extends BannersAdapter {
	@Override
	public int getTemplateId() {
		return R.layout.banner_item_view_phone;
	}

	@Override
	public void initBannerWrapper(View inView, Banner item) {
		inView.setOnClickListener(onBannerViewClick);
		TextView lbl = (TextView) inView.findViewById(R.id.lbl_title);
		String title = item.getTitle();
		if (lbl != null)
			lbl.setText(title);
		ImageView img_shadow = (ImageView) inView.findViewById(R.id.img_shadow);
		if (img_shadow != null)
			img_shadow.setVisibility(title==null?View.INVISIBLE:View.VISIBLE);
		ImageView img_top = (ImageView) inView.findViewById(R.id.img_cover_top);
		// img_cover_top must exist in the layout and must be an ImageViewRounded, because the
		// lines below use it without a null check and cast it.
		img_top.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
		img_top.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

		((ImageViewRounded)img_top).setRounded(false);
		if (inView.findViewById(R.id.border) != null)
			inView.findViewById(R.id.border).setVisibility(View.INVISIBLE);
		BitmapClearableAdapter.displayImage(img_top, item.getImageBig(), -1, -1, null);
	}
}
