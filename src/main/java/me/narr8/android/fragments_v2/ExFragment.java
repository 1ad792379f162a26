/*
 * Base class for the app's screen fragments, tying each one to a GlobalMode and to a
 * ContainerActivity host. Subclasses supply the layout, menu button, mode and title. The base
 * inflates the layout, wires the back and side-menu buttons, and keeps the header and the
 * activity's side menu in step with the current mode and user. A user-update listener is added to
 * UserModel's static list in onViewCreated and removed in onDestroyView. Every lifecycle callback
 * clears GlobalMode.fragmentStarting when it points at this fragment, and show and hide add,
 * reveal or hide the fragment through transactions keyed by its hash code.
 */
package me.narr8.android.fragments_v2;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import me.narr8.android.dev.R;
import me.narr8.android.fragment.ContainerActivity;
import me.narr8.android.fragment.GlobalMode;
import me.narr8.android.fragment.IFragment;
import me.narr8.android.fragment.OnClickUtils;
import me.narr8.models.UserModel;
import me.narr8.statistic.GoogleStatUtils;
import me.narr8.utils.Constants;
import me.narr8.utils.IGetObjectController;
import me.narr8.utils.Log;
import me.narr8.utils.images.ImageLoader;

public abstract class ExFragment extends Fragment implements View.OnClickListener, IFragment{
	/**
	 * Reacts only when the updated model is the same instance as the controller's current user and
	 * the fragment is still attached; the hook is posted to the UI thread so subclasses can touch
	 * views in it.
	 */
	private UserModel.OnUserUpdate onUserUpdate = new UserModel.OnUserUpdate() {
		@Override
		public void onUpdate(UserModel user) {
			if (user == IGetObjectController.getInstance().getUser() && getActivity() != null)
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onUpdateUserModel();
					}
				});
		}
	};
	
	/**
	 * Empty hook, run on the UI thread after the current user changes; subclasses override it to
	 * refresh their views.
	 */
	protected void onUpdateUserModel(){
		
	}
	
	public Fragment getFragment()
	{
		return this;
	}
	
	/**
	 * Returns true after switching GlobalMode back to the previous mode, with false as the second
	 * argument; returns false when there is no previous mode, leaving back handling to the caller.
	 */
	public boolean handleBackEvent()
	{
		boolean result = false;
		if (GlobalMode.getPreviousMode() != null)
		{
			GlobalMode.setMode(GlobalMode.getPreviousMode(), false);
			result = true;
		}
		return result;
	}

	@Override
	public View findViewById(int id)
	{
		// Returns null before the view exists or after it is destroyed, so callers in this
		// hierarchy null-check the result.
		return getView() == null ? null : getView().findViewById(id);
	}

	public abstract int getLayoutId();
	
	public abstract int getMenuId();
	
	public abstract GlobalMode getMode();
	
	public abstract String getTitleString(Context context);
	
	public boolean handleOnActivityResult(int requestCode, int resultCode, Intent data) {
		// to override in concrete fragments
		return false;
	}
	
	/**
	 * With a previous mode the back arrow shows and the menu icon hides; otherwise the menu icon
	 * shows except in landscape. The label names the previous mode, or a generic back string when
	 * there is none, and the kids app types get a run of spaces instead.
	 */
	private void updateHeader()
	{
		TextView title = (TextView) findViewById(R.id.img_back_title);
		if (title != null)
		{
			if (findViewById(R.id.img_back)!=null) {
				if (GlobalMode.getPreviousMode()!=null) {
					findViewById(R.id.img_back).setVisibility(View.VISIBLE);
					findViewById(R.id.img_lmenu).setVisibility(View.GONE);
				} else {
					findViewById(R.id.img_back).setVisibility(View.GONE);
					findViewById(R.id.img_lmenu).setVisibility(isMenuHide() ? View.GONE : View.VISIBLE);
				}
			}
			String titleString = (GlobalMode.getPreviousMode() != null) ? GlobalMode.getPreviousMode().getTitleString() : getString(R.string.COMMON_BACK);
			title.setText( Constants.isCurrentAppType(Constants.AppType.KIDS_DISNEY, Constants.AppType.KIDS_RIPOL, Constants.AppType.KIDS_RIPOL_LISTEN)  ? "         " : titleString);
		       
			title.setGravity(Gravity.CENTER);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// isMenuHide depends on orientation, so the header is redrawn on every configuration
		// change.
		updateHeader();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.w("NARR8_FRAGMENT", "onCreateView "+getMode().getId()+" " +savedInstanceState);
		View result = null;
		// Without a container or controller no view is made and the fragment removes itself;
		// commitAllowingStateLoss lets the removal go through even after state was saved, and a
		// null view means onViewCreated is not called.
		if (container != null && IGetObjectController.getInstance() != null)
		{
			result = inflater.inflate(getLayoutId(), null);
		}
		else {
			FragmentTransaction fTrans = getActivity().getFragmentManager().beginTransaction();
			fTrans.remove(this);
			fTrans.commitAllowingStateLoss();
		}
		return result;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.w("NARR8_FRAGMENT", "onViewCreated "+getMode().getId()+" " +savedInstanceState);
		super.onViewCreated(view, savedInstanceState);
		// Forces the root to fill its parent as a FrameLayout child.
		view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		initializeListeners(view, new int[]{R.id.img_lmenu ,R.id.img_back}, this);
		updateHeader();
		
		// Paired with the removal in onDestroyView.
		UserModel.getOnUserUpdateListeners().add(onUserUpdate);
	}
	
	public void onActivityCreated(Bundle savedInstanceState)
	{
		Log.w("NARR8_FRAGMENT", "onActivityCreated "+getMode().getId()+" " +savedInstanceState);
		super.onActivityCreated(savedInstanceState);
		if (GlobalMode.fragmentStarting == this) { 
			GlobalMode.fragmentStarting = null;
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		UserModel.getOnUserUpdateListeners().remove(onUserUpdate);
	};
	
	protected void initializeListeners(View rootView, int[] buttons, final View.OnClickListener listener)
	{
		setListeners(buttons, rootView, null, listener);
	}
	
	/**
	 * Looks each id up under parentView when given, else under rootView; ids with no matching view
	 * are skipped, so one id array can serve layouts that lack some buttons.
	 */
	protected void setListeners(int[] buttons, View rootView, View parentView, final View.OnClickListener listener)
	{
		for (int button: buttons)
		{
			View v = (parentView == null) ? rootView.findViewById(button) : parentView.findViewById(button);
			if (v!=null)
				v.setOnClickListener(listener);
		}
	}
	
	/**
	 * Sets the top bar title from getTitleString, then, inside a ContainerActivity, selects only
	 * the menu button whose id equals getMenuId and deselects the rest.
	 */
	protected void updateUserInterface()
	{
		if (findViewById(R.id.il_top)!=null && findViewById(R.id.il_top).findViewById(R.id.lbl_title) != null)
			((TextView)findViewById(R.id.il_top).findViewById(R.id.lbl_title)).setText(getTitleString(getView().getContext()));
		if (getActivity() instanceof ContainerActivity)
		{
			ContainerActivity act = (ContainerActivity)getActivity();
			View menu = act.findViewById(R.id.il_menu_main);
			for (OnClickUtils mi: IGetObjectController.getInstance().getOnClickUtils().getValues())
			{
				View b = menu.findViewById(mi.getMenuId());
				if (b!=null)
					b.setSelected(mi.getMenuId()==getMenuId());
			}	
			// When the side menu has a user block, fills in the name and avatar; a recycled bitmap
			// is swapped for the app icon first, since a recycled bitmap cannot be drawn, and then
			// ImageLoader loads the small image.
			if (act.findViewById(R.id.il_menu_main).findViewById(R.id.ll_userBlock) != null) 
			{
				((TextView)act.findViewById(R.id.lbl_userName)).setText(IGetObjectController.getInstance().getUser().getName());
				BitmapDrawable userDrawable = ((BitmapDrawable)((ImageView)act.findViewById(R.id.img_user)).getDrawable());
				if (userDrawable != null && userDrawable.getBitmap().isRecycled())
					((ImageView)act.findViewById(R.id.img_user)).setImageResource(R.drawable.icon);
				ImageLoader.displayImage(IGetObjectController.getInstance().getUser().getImage_small(),(ImageView)act.findViewById(R.id.img_user));
			}
			act.updateUserInterface();
		}
	}
	
	public boolean isMenuHide()
	{
		// True only in landscape, where updateHeader hides the menu icon.
		return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? true : false;
	}
	
	public void onHiddenChanged(boolean hidden) 
	{
		Log.w("NARR8_FRAGMENT", "onHiddenChanged "+getMode().getId());
		super.onHiddenChanged(hidden);
		if (GlobalMode.fragmentStarting == this) { 
			GlobalMode.fragmentStarting = null;
		}
		// Being shown again counts as a fragment start for analytics and refreshes both the shared
		// menu and the header.
		if (!hidden) {
			GoogleStatUtils.addToGA_FragmentStart(this);
			updateUserInterface();
			updateHeader();
		}
	}

	public void setMode(GlobalMode mode) {
		
	}
	
	/**
	 * The tag is the hash code as text, so a fragment already added under that tag is just shown,
	 * while a new one is added into the activity's container; state loss is allowed so this can
	 * run after the activity saved its state.
	 */
	public void show(ContainerActivity fContainer)
	{
        FragmentTransaction fTrans = fContainer.getFragmentManager().beginTransaction();
        if( fContainer.getFragmentManager().findFragmentByTag(String.valueOf(hashCode()))!=null)
        {
        	fTrans.show(this);
        }
        else
        {
        	fTrans.add(fContainer.getContainer().getId(), this, String.valueOf(hashCode()));
        }
        fTrans.commitAllowingStateLoss();
	}
	
	public void hide(ContainerActivity fContainer)
	{
		 // Uses commit, which can throw after state is saved; any exception is logged by its
		 // message.
		 try
		 {
			FragmentTransaction fTrans = fContainer.getFragmentManager().beginTransaction();
	        fTrans.hide(this);
	        fTrans.commit();
		 }
		 catch (Exception e)
		 {
			 Log.e("NARR8_FRAGMENT", e.getMessage());
		 }
	}
	
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		// Only the side-menu and back buttons go to the activity's onClick; subclasses handle
		// their own ids and pass any others here.
		if (viewId == R.id.img_lmenu || viewId == R.id.img_back) {
			((ContainerActivity)getActivity()).onClick(v);
		}
	}
	
	@Override
	public void onStart() {
		Log.w("NARR8_FRAGMENT", "onStart "+getMode().getId());
		super.onStart();
		GoogleStatUtils.addToGA_FragmentStart(this);
		((ContainerActivity)getActivity()).closeAllMenus();
		// If the global mode no longer matches this fragment's mode, GlobalMode.finishFragment is
		// given this fragment and the fragment the mode itself holds.
		if (getMode().isCurrentMode()==false)
		{
			GlobalMode.finishFragment((ContainerActivity)getActivity(), this, getMode().getFragment(), false);
		}
		if (GlobalMode.fragmentStarting == this) { 
			GlobalMode.fragmentStarting = null;
		}
	}
	
	@Override
	public void onResume() {
		Log.w("NARR8_FRAGMENT", "onResume "+getMode().getId());
		super.onResume();
		// A hidden fragment skips the refresh; onHiddenChanged does it when the fragment is shown.
		if (!isHidden()) {
			updateUserInterface();
		}
		if (GlobalMode.fragmentStarting == this) { 
			GlobalMode.fragmentStarting = null;
		}
	}
	
	@Override
	public void onPause() {
		Log.w("NARR8_FRAGMENT", "onPause "+getMode().getId());
		super.onPause();
		if (GlobalMode.fragmentStarting == this) { 
			GlobalMode.fragmentStarting = null;
		}
	}
	
	@Override
	public void onStop() {
		Log.w("NARR8_FRAGMENT", "onStop "+getMode().getId());
		super.onStop();
		if (GlobalMode.fragmentStarting == this) { 
			GlobalMode.fragmentStarting = null;
		}
	}
	
	@Override
	public void onDestroy() {
		Log.w("NARR8_FRAGMENT", "onDestroy "+getMode().getId());
		super.onDestroy();
		if (GlobalMode.fragmentStarting == this) { 
			GlobalMode.fragmentStarting = null;
		}
	}
}
