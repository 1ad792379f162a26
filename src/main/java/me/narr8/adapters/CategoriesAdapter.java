/*
 * Shows categories with an extra "all" cell at position 0, followed by each category. getView
 * resizes the shared cover layout from size, then fills it either as the "all" cell or as a
 * category cell. The border is marked selected when the category is in selectedCategories, or, for
 * the "all" cell, when nothing is selected. The add, remove and clear methods change the selection
 * without refreshing the list.
 */
package me.narr8.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

import me.narr8.android.dev.R;
import me.narr8.extended.views.ExImageView;
import me.narr8.models.Category;
import me.narr8.utils.images.ImageLoader;

public class CategoriesAdapter extends BitmapClearableAdapter {

	
	private ArrayList<Category> items = new ArrayList<Category>();
	private ArrayList<Category> selectedCategories = new ArrayList<Category>();
	/**
	 * The initial value reads a dimension through ExActivity.lastActivity. The constructor then
	 * replaces it.
	 */
	private int size = getDimen(R.dimen.cover_height_medium);
	
	public View.OnClickListener onClick = null;
	
	public CategoriesAdapter(ArrayList<Category> items, int size)
	{
		this.items = items;
		this.size = size;
	}
	
	@Override
	public int getCount() 
	{
		// Adds one row for the "all" cell. For example, 3 categories give 4 rows. A null or empty
		// list gives 0 rows, with no lone "all" cell.
		return items == null || items.size() == 0 ? 0 : items.size()+1;
	}

	@Override
	public Category getItem(int position) 
	{
		// Position 0 returns null, meaning the "all" cell. Position 1 maps to items[0].
		return position==0?null:items.get(position-1);
	}

	@Override
	public long getItemId(int position) { return 0; }


	@Override
	public View getView(int position, View inView, ViewGroup inParent) {
		Category item = getItem(position);
		View view = inflate(
				inView, 
				R.layout.category_item_view);
		// Inflate views
		ExImageView img_top = (ExImageView)view.findViewById(R.id.img_cover_top);
		ExImageView img_bottom = (ExImageView)view.findViewById(R.id.img_cover_bottom);
		ImageView img_bottom_fake= (ImageView)view.findViewById(R.id.img_cover_bottom_fake);
	
		img_top.setScaleType(ImageView.ScaleType.MATRIX);
		// Shifts both images up by 44/280 of size in integer arithmetic, multiplying before
		// dividing. For example, size 280 gives -44 and size 100 gives -4400/280 = -15.
		int yPadding = size*-1*44/280;
		img_top.setYPadding (yPadding);
		img_bottom.setYPadding (yPadding);
		
		// The top image takes two thirds of the height and the bottom one third. For example, size
		// 300 gives 200 and 100.
		img_top.getLayoutParams().height = size*2/3;
		img_top.getLayoutParams().width = size;
		img_bottom.getLayoutParams().height = size/3;
		img_bottom.getLayoutParams().width = size;
		img_bottom_fake.getLayoutParams().height = size/3;
		img_bottom_fake.getLayoutParams().width = size;
		// apply on click event
		view.setOnClickListener(onClick);
		/// apply data to this views
		return item == null
			? inflateAllCategoryView(view)
			: inflateCategoryView(view, item);
	}
	
	public View inflateCategoryView(View inView, Category item)
	{
		//apply data to this view
		ExImageView img_top = (ExImageView)inView.findViewById(R.id.img_cover_top);
		ExImageView img_bottom = (ExImageView)inView.findViewById(R.id.img_cover_bottom);
		img_top.setPadding(0, 0, 0, 0);
		// Loads the cover with stub -1 and queueTag -1. The image options are built from
		// img_bottom.
		displayImage(img_top, item.getCoverURL(), -1, -1, ImageLoader.ImageOptions.getPairNormalBlurOptions(img_bottom));	
		setText(inView, R.id.lbl_title, item.getName());
		// Shows the bottom image again because the "all" cell sets it to GONE and views are
		// recycled between cells.
		inView.findViewById(R.id.img_cover_bottom)		.setVisibility(View.VISIBLE);
		inView.findViewById(R.id.img_cover_bottom_fake)	.setVisibility(View.INVISIBLE);
		
		// contains relies on Category.equals.
		inView.findViewById(R.id.img_category_border).setSelected(selectedCategories.contains(item));
		
		
		inView.setTag(item);
		// Return view
		return inView;
	}

	public View inflateAllCategoryView(View inView)
	{
		//apply data to this view
		ExImageView img_top = (ExImageView)inView.findViewById(R.id.img_cover_top);
		// The full height is undone for recycled views because getView resets the height to two
		// thirds on every call.
		img_top.getLayoutParams().height = size;
		// Applies negative padding of size/15 on each side. For example, size 300 gives -20.
		img_top.setPadding(size/-15, size/-15, size/-15, size/-15);
		img_top.setScaleType(ImageView.ScaleType.CENTER_CROP); 
		img_top.setImageResource(R.drawable.categories_all);
		setText(inView, R.id.lbl_title, R.string.COMMON_ALL);
		inView.findViewById(R.id.img_cover_bottom_fake)	.setVisibility(View.VISIBLE);
		inView.findViewById(R.id.img_category_border).setSelected(selectedCategories.size() == 0);
		
		// A null tag marks the "all" cell for the click listener.
		inView.setTag(null);

		inView.findViewById(R.id.img_cover_bottom)		.setVisibility(View.GONE);
		// Return view
		return inView;
	}
	
	
	public void setItems(ArrayList<Category> items){
		this.items = items;
		// The current selection is kept when the list is replaced.
		this.notifyDataSetChanged();
	}
	
	public ArrayList<Category> getItems(){
		return items;
	}
	
	public void setSize(int size) { this.size = size; }
	public int getSize(){ return size;}

	public void addSelected(Category category) 
	{
		// Adding a category that is already selected does nothing.
		if(!selectedCategories.contains(category))
			selectedCategories.add(category);
	}

	public void removeSelected(Category category) 
	{
		if(selectedCategories.contains(category))
			selectedCategories.remove(category);
	}	
	
	public void clearSelected() { selectedCategories.clear(); }
	/**
	 * Returns the live list, so changes made by the caller alter the selection.
	 */
	public ArrayList<Category> getSelected() { return selectedCategories; }
}
