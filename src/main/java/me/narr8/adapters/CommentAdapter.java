/*
 * Lists comments plus at most one trailing placeholder row. That row is a progress row while
 * flShowLoading is set, or an empty-state row when there are no comments and neither hideEmptyView
 * nor isRefreshing is set. getItem returns a Comment for positions inside items and a sentinel
 * object beyond them. getView picks the layout from that item and tags the view with it. setItems
 * and addItems do not call notifyDataSetChanged.
 */
package me.narr8.adapters;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;

import java.util.ArrayList;
import java.util.Collection;

import me.narr8.android.dev.R;
import me.narr8.models.Comment;
import me.narr8.utils.Utils;

public class CommentAdapter extends BitmapClearableAdapter {

	private ArrayList<Comment> items = new ArrayList<Comment>();
	private boolean flShowLoading = false;
	private boolean isRefreshing = false;

	private boolean hideEmptyView = false;
	
	/**
	 * Sentinel rows, compared by identity in getView.
	 */
	private static final Object PROGRESS = "progress";
	private static final Object EMPTY = "empty";
	
	// Consumes all touches so the rating bar stays read-only
	private static View.OnTouchListener onRbTouch = new View.OnTouchListener(){
		@Override public boolean onTouch(View v, MotionEvent event) { return true; }
	};
	
	public CommentAdapter(Collection<Comment> items)
	{
		// Copies the given comments into the adapter's own list.
		if(items != null) this.items.addAll(items);
	}
	
	public void hideEmptyView(){ hideEmptyView = true; }

	@Override
	public View getView(int position, View inView, ViewGroup parent) 
	{
		Object item = getItem(position);
		if(item instanceof Comment)
		{	
			inView = inflate(
					inView, 
					R.layout.comments_item);
			// Inflate views
			inView = inflateComment(inView, ((Comment)item));
		}
		else if(item == EMPTY) inView = inflate(inView, R.layout.comments_empty);
		else if(item == PROGRESS) inView = inflate(inView, R.layout.comments_progress);
		inView.setTag(item);
		// Return view
		return inView;
	}
	
	public View inflateComment(View inView, Comment comment)
	{
		// Joins the user name and formatted date with an en dash.
		String by = comment.getUserName()+" \u2013 "+Utils.getDate(comment.getDate());
		setText(inView, R.id.by, by);
		setText(inView, R.id.title	, comment	.getTitle());
		setText(inView, R.id.message, comment	.getText());
		ImageView img = (ImageView)inView.findViewById(R.id.img_avatar);
		// The avatar is optional in the layout. Its stub is a dummy circle drawable.
		if(img != null) displayImage(img, comment.getUserImage(), R.drawable.cover_dummy_circle);
		RatingBar rb = (RatingBar)inView.findViewById(R.id.rb_comment);
		// The comment value must parse as a float.
		rb.setRating(Float.parseFloat(comment.getValue()));
		rb.setOnTouchListener(onRbTouch);
		return inView;
	}
	
	public void setItems(Collection<Comment> items){ this.items.clear(); if(items != null) this.items.addAll(items); }
	public void addItems(Collection<Comment> items){ if(items != null) this.items.addAll(items); }

	public Collection<Comment> getItems() {  return items; }

	@Override
	public int getCount() 
	{
		int count = items.size(); if(count == 0) count = 0; 
		if(flShowLoading) count++;
		// For example, with no comments, not loading, not hidden and not refreshing, the count is
		// 1, the EMPTY row. With no comments while loading, the PROGRESS row already makes the
		// count 1.
		if(count==0) if(!hideEmptyView && !isRefreshing) count++;
		return count;
	}

	@Override
	public Object getItem(int position) { return position < items.size()? items.get(position) : flShowLoading?PROGRESS:EMPTY;}
	@Override
	public long getItemId(int position) { return 0; }

	public void setFlShowLoading(boolean flShowLoading) { this.flShowLoading = flShowLoading; }

	public void setRefreshing(boolean isRefreshing) { this.isRefreshing = isRefreshing; }
}
