/*
 * Shows a full-screen dialog with a swipeable pager of images and a row of dots. The adapter
 * reports its count to onMediaCountUpdate, which rebuilds the dots, and a page listener moves the
 * highlighted dot. A config-change Runnable is registered with the supplied register while the
 * dialog is set up and removed in onStop. On a change it rebinds the adapter and keeps the current
 * page. The close button goes through onBackPressed.
 */
package me.narr8.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.util.ArrayList;

import me.narr8.adapters.MediaAdapter;
import me.narr8.android.catalog.CatalogUtils;
import me.narr8.android.dev.R;
import me.narr8.extended.classes.ExActivity;
import me.narr8.extended.views.viewpager.FancyPager;
import me.narr8.utils.DotsCounter;

public class DialogMedia extends Dialog implements View.OnClickListener
{
	
	private FancyPager gallery_media;
	private MediaAdapter mediaAdapter;
	private CatalogUtils.IOnConfigChangedRegister onConfigChangedRegister;
	/**
	 * Handed directly to the adapter.
	 */
	private ArrayList<String> images;
	
	
	/**
	 * Rebuilds the dots inside ll_dots each time the adapter reports a count.
	 */
	private DotsCounter.ICountUpdater onMediaCountUpdate = new DotsCounter.ICountUpdater() {
		
		@Override
		public void onCountUpdated(Integer count) {
			LinearLayout ll = (LinearLayout)findViewById(R.id.ll_dots);
			DotsCounter.createAdapterDots(count, ll);
			
		}
	};
	
	// Re-attaches the adapter after a configuration change, keeping the current page
	private Runnable onConfigChanged = new Runnable()
	{
		
		@Override
		public void run()
		{
			// The page is read first so it can be restored after the adapter is detached and
			// reattached.
			final int position= gallery_media.getCurrentItem();

			// The pager stays hidden while it is rebound and is shown again through the last
			// activity's delayed task with a delay of 300.
			gallery_media.setVisibility(View.GONE);
			gallery_media.setAdapter(null);
			
			gallery_media.setAdapter(mediaAdapter);
						
			gallery_media.setSelection(position);
			
			ExActivity.lastActivity.runDelayedTask(new Runnable()
			{
				@Override
				public void run()
				{
					gallery_media.setVisibility(View.VISIBLE);
				}
			}, 300);
		}
	};

	public DialogMedia(Context context, CatalogUtils.IOnConfigChangedRegister onConfigChangedRegister, ArrayList<String> images)
	{
		super(context);
		this.onConfigChangedRegister= onConfigChangedRegister;
		this.images=images;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_gallery);
		
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		// Must run before initializeListeners, which uses the pager and adapter created here.
		initializeStartState();
		initializeListeners();
	}
	
	public void initializeStartState()
	{
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		gallery_media =((FancyPager)findViewById(R.id.gv_media));
		mediaAdapter= new MediaAdapter(images, onMediaCountUpdate);
		gallery_media.setAdapter(mediaAdapter);
	}
	
	public void initializeListeners()
	{
		// Paired with the removal in onStop, so the register does not keep calling a stopped
		// dialog.
		onConfigChangedRegister.addListener(onConfigChanged);
		
		gallery_media.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				
				DotsCounter.setSelectedDotPosition(position, 
						(LinearLayout)findViewById(R.id.ll_dots));
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});
		
		// Highlights the first dot, or passes -1 when the adapter has no images.
		DotsCounter.setSelectedDotPosition(mediaAdapter.getCount()==0? -1: 0, (LinearLayout)findViewById(R.id.ll_dots));
		int [] ids ={  R.id.btn_close };
		
		for(int id: ids)
		{
			if(findViewById(id)!= null) findViewById(id).setOnClickListener(this);
		}
	}
	
	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		// Back handling cancels a cancelable dialog, so close behaves like the back key.
		if(id == R.id.btn_close) onBackPressed();
	}

	
	@Override
	protected void onStop()
	{
		onConfigChangedRegister.removeListener(onConfigChanged);
		super.onStop();
	}
	
}
