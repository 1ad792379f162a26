/*
 * Base adapter plus static helpers that let every live adapter release its bitmaps at once. Each
 * instance adds a weak reference to a static list when constructed. clearBitmaps sets a global
 * flag and asks each reachable adapter to redraw. While the flag is set, displayImage sets a null
 * bitmap instead of loading the URL. stopClearBitmaps only clears the flag and triggers no redraw.
 * The other helpers inflate, find and fill child views without failing on missing children, and
 * read resources from ExActivity.lastActivity.
 */
package me.narr8.adapters;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import me.narr8.extended.classes.ExActivity;
import me.narr8.utils.images.ImageLoader;

abstract public class BitmapClearableAdapter extends BaseAdapter{

		
	/**
	 * A single flag shared by all adapters. It stays set until stopClearBitmaps is called.
	 */
	private static boolean flClearBitmaps = false;
	/**
	 * Weak references keep an adapter from being held alive by this registry. Cleared references
	 * are never removed from the list.
	 */
	private static ArrayList<WeakReference<BitmapClearableAdapter>> adapters = new ArrayList<WeakReference<BitmapClearableAdapter>>();
	
	public BitmapClearableAdapter() 
	{ 
		// Because registration happens in the base constructor, every subclass instance takes part
		// in clearBitmaps.
		adapters.add(new WeakReference<BitmapClearableAdapter>(this)); 
	}

	public static void clearBitmaps()
	{
		flClearBitmaps = true;
		for (WeakReference<BitmapClearableAdapter> adapterRef : adapters) {
			BitmapClearableAdapter adapter = adapterRef.get();
			// Skips adapters that have already been collected.
			if(adapter != null)adapter.updateViews();
		}
	}

	public static void stopClearBitmaps() { flClearBitmaps = false; }

	/**
	 * The redraw hook used by clearBitmaps. Subclasses may override it.
	 */
	protected void updateViews() { super.notifyDataSetChanged(); }
	
	//===============================================================================================================================
	// Utils functions
	//===============================================================================================================================
	

	protected static void displayImage(View img, String url, int stubId, int queueTag)
	{
		displayImage(img, url, stubId, queueTag, null);
	}
	public static void displayImage(View img, String url, int stubId, int queueTag, ImageLoader.ImageOptions size)
	{
		 // img must be an ImageView because of the cast. The flag decides between clearing the
		 // view and loading the URL.
		 if(flClearBitmaps) ImageLoader.setBitmap((ImageView) img, null);
		else ImageLoader.displayImage(url, (ImageView) img, stubId, queueTag, size);
	}
	protected static void displayImage(View img, String url, int stubId)
	{
		// Shorter overloads fill in a stub of -1 when none is given and a queueTag of 0.
		displayImage(img, url, stubId, 0);
	}
	public static void displayImage(View img, String url)
	{
		displayImage(img, url, -1, 0);
	}

	public static View inflate(View inView, int templateId)
	{
		// Reuses inView only when its id equals templateId. Because the id is set after inflating,
		// a freshly inflated view passes this check the next time.
		if(inView == null || inView.getId() != templateId)
		{
			inView = View.inflate(ExActivity.lastActivity, templateId, null);
			inView.setId(templateId);
		}
		return inView;
	}
	
	/**
	 * These setters do nothing when the child is missing. The text setters also require a present
	 * child to be a TextView.
	 */
	public static void setVisibility(View parent, int childId, int visibility){	View v = parent.findViewById(childId);if(v!=null)v.setVisibility(visibility); }
	public static void setBackgroundResource(View parent, int childId, int resId){	View v = parent.findViewById(childId);if(v!=null)v.setBackgroundResource(resId); }
	public static void setText(View parent, int childId, int stringId){	setText(parent.findViewById(childId), stringId); }
	public static void setText(View parent, int childId, String string){	setText(parent.findViewById(childId), string); }
	public static void setText(View child, int stringId){	if(child != null)((TextView)child).setText(stringId); }
	public static void setText(View child, String string){	if(child != null)((TextView)child).setText(string); }
	
	/**
	 * These helpers depend on ExActivity.lastActivity being set.
	 */
	public static String getString(int stringId){ return ExActivity.lastActivity.getString(stringId); }
	public static int getDimen(int id) { return ExActivity.lastActivity.getResources().getDimensionPixelSize(id); }
	public static int getIdentifier(String name, String type){ return ExActivity.lastActivity.getResources().getIdentifier(name, type, ExActivity.lastActivity.getPackageName()); }
	
}
