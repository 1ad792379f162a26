/*
 * Tablet version of the banner page. When a banner has a non-empty title, the page is split into a
 * top image and a bottom strip. The large image is loaded into the top view with options built
 * from the bottom view, and the two views are linked. The border is hidden and the title is
 * written into lbl_title.
 */
package me.narr8.adapters.banners;

import android.view.View;
import android.widget.ImageView;

import me.narr8.adapters.BitmapClearableAdapter;
import me.narr8.android.R;
import me.narr8.extended.views.ExImageView;
import me.narr8.models.Banner;
import me.narr8.utils.images.ImageLoader;

public class FullAppTabletBannerAdapter extends BannersAdapter {
	@Override
	public int getTemplateId() {
		return R.layout.banner_item_view;
	}

	@Override
	public void initBannerWrapper(View inView, Banner item) {
		inView.setOnClickListener(onBannerViewClick);
		ImageView img_top = (ImageView) inView.findViewById(R.id.img_cover_top);
		final int width = getItemWidth();
		final int heigth = getItemHeigth();
        final ExImageView img_bottom = (ExImageView) inView.findViewById(R.id.img_cover_bottom);
		img_top.setScaleType(ImageView.ScaleType.MATRIX);
		String title = item.getTitle();
		// A non-empty title gives the top image two thirds of the height and the bottom strip one
		// third; a height of 208 gives 138 and 69. With no title, the top image takes the full
		// height and the bottom strip is GONE.
		boolean showBlurrBg = title!=null && !title.equals("");
		img_top.getLayoutParams().height = showBlurrBg?heigth*2/3: heigth;
		img_top.getLayoutParams().width = width;
		img_bottom.getLayoutParams().height = heigth/3;
		img_bottom.getLayoutParams().width = width;
		img_bottom.setVisibility(showBlurrBg?View.VISIBLE:View.GONE);
		inView.findViewById(R.id.img_border).setVisibility(View.INVISIBLE);
        // The bottom view is linked to the top view before the image loads, and the load options
        // are built for the bottom view.
        img_bottom.setSecondPiceOfCake((ExImageView)img_top);
		BitmapClearableAdapter.displayImage(img_top, item.getImageBig(), -1, -1, ImageLoader.ImageOptions.getPairNormalBlurOptions(img_bottom));
		BitmapClearableAdapter.setText(inView,R.id.lbl_title,item.getTitle());
	}


}
