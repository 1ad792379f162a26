/*
 * Pages a list of image URLs as square views in a ViewPager, inflating a fresh media view for each
 * position. An optional DotsCounter.ICountUpdater is told the item count at construction and after
 * each setItems, so page indicators stay in step. Because getItemPosition reports every page as
 * gone, replacing the items rebuilds all pages. No state is saved or restored.
 */
package me.narr8.adapters;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import me.narr8.android.dev.R;
import me.narr8.utils.Constants;
import me.narr8.utils.DotsCounter;

public class MediaAdapter extends PagerAdapter
{
	private int size;
	private ArrayList <String> items = null;
	private DotsCounter.ICountUpdater onCounterUpdated;

	public MediaAdapter(ArrayList <String> items, DotsCounter.ICountUpdater onCounterUpdated)
	{
		this.items = items;
		this.onCounterUpdated = onCounterUpdated;
		// Page side is 90% of the screen width. For example, 1080 pixels gives (int)972.0 = 972.
		this.size = (int)(Constants.SCREEN_WIDTH.intValue() * 0.9);
		if (onCounterUpdated != null)
		{
			onCounterUpdated.onCountUpdated(items == null ? 0 : items.size());
		}
	}

	@Override
	public int getCount()
	{
		return items == null ? 0 : items.size();
	}

	public String getItem(int position)
	{
		// Positions outside the list give null instead of throwing. The list itself must be
		// non-null here.
		return  (position < items.size() && position >= 0) ? items.get(position) : null;
	}

	public long getItemId(int position)
	{
		return 0;
	}

	public ArrayList <String> getItems()
	{
		return items;
	}

	public void setItems(ArrayList <String> items)
	{
		this.items = items;
		// The pager is notified before the counter, so both reflect the new list.
		notifyDataSetChanged();
		if (onCounterUpdated != null)
		{
			onCounterUpdated.onCountUpdated(getCount());
		}
	}

	@Override
	public int getItemPosition(Object object)
	{
		// POSITION_NONE makes the pager destroy and re-instantiate every page after
		// notifyDataSetChanged.
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		final View itemView = BitmapClearableAdapter.inflate(null, R.layout.media_layout);
		itemView.setLayoutParams(new RelativeLayout.LayoutParams(size, size));
		// The view id is set to its position, so each page can be looked up by index.
		itemView.setId(position);
		final String url = getItem(position);
		BitmapClearableAdapter.displayImage(itemView.findViewById(R.id.content), url);

		// The view is attached only if it has no parent yet, and it is inserted at index 0 of the
		// container.
		if (itemView.getParent() == null)
		{
			container.addView(itemView, 0);
		}
		return itemView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object view)
	{
		container.removeView((View) view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return view.equals(object);
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) { }

	@Override
	public Parcelable saveState()
	{
		return null;
	}
}
