/*
 * Serves a fixed set of pre-built tab views to a MainTabViewPager, each keyed by a CatalogUtils
 * mode. pagesIndex gives each mode's position and pages maps the mode to its view. instantiateItem
 * finds the view through that pair. Selection is stored as a mode and turned into a position with
 * indexOf, which lets setSelected keep the pager's current item in step.
 */
package me.narr8.adapters;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.narr8.android.catalog.CatalogUtils;
import me.narr8.extended.views.viewpager.MainTabViewPager;

public class MainTabPagerAdapter extends PagerAdapter
{
	private List <CatalogUtils>				pagesIndex      = new ArrayList <CatalogUtils>();
	private HashMap <CatalogUtils, View>	pages			= new HashMap <CatalogUtils, View>();

	private CatalogUtils		selected;

	public MainTabViewPager pager;

	public MainTabPagerAdapter(MainTabViewPager pager, View.OnClickListener onClick)
	{
		super();
		this.pagesIndex = new ArrayList <CatalogUtils>();
		this.pager		= pager;
	}

	public void addPage(CatalogUtils mode, View page)
	{
		// Null modes or pages are ignored. Adding the same mode twice gives it two positions that
		// share the last view added.
		if (page != null && mode != null)
		{
			pagesIndex.add(mode);
			pages.put(mode, page);
		}
	}

	public void setSelected(CatalogUtils selected)
	{
		this.selected = selected;
		// The pager is only moved when its position differs, which avoids redundant page changes.
		// A mode that was never added maps to -1.
		if (pager.getCurrentItem() != getItemPosition(selected))
		{
			pager.setCurrentItem(getItemPosition(selected));
		}
	}

	public int getSelected()
	{
		return getItemPosition(selected);
	}

	public CatalogUtils getItem(int position)
	{
		return  (pagesIndex.size() > position && position >= 0) ? pagesIndex.get(position) : null;
	}

	@Override
	public int getCount()
	{
		return pagesIndex.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return view.equals(object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		final CatalogUtils   key = getItem(position);
		// The page view itself is returned as the key object, which is why isViewFromObject
		// compares by equals.
		final View page = pages.get(key);
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		container.removeView((View)object);
	}

	@Override
	public void restoreState(Parcelable arg0, ClassLoader arg1) { }

	@Override
	public Parcelable saveState()
	{
		return null;
	}

	@Override
	public int getItemPosition(Object object)
	{
		// The pager passes page views here, and indexOf over the modes does not find them. The
		// result is -1, which PagerAdapter reads as POSITION_UNCHANGED, so pages are never rebuilt
		// on change notifications.
		return pagesIndex.indexOf(object);
	}
}
