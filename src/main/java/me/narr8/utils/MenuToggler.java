/*
 * Slides a content wrapper sideways to reveal a side menu by animating it and then rewriting the
 * wrapper's left and right margins. A zero left margin on the wrapper means closed and any other
 * value means open, so the state lives in the layout params rather than a field. toggleMenu
 * animates and ignores calls while an animation runs, and setMenuOpened jumps straight to a state.
 * updateMenuWidth sets the menu width that both of them use as the slide distance.
 */
package me.narr8.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import me.narr8.android.dev.R;
import me.narr8.extended.classes.ExActivity;

public class MenuToggler {
	/**
	 * Direction sign: a LEFT menu pushes the wrapper to a positive margin and a RIGHT menu to a
	 * negative one.
	 */
	public static final int LEFT = 1;
	public static final int RIGHT = -1;

	private View wrapper, menu, dummy;
	private int menuSide;
	private Context context;
	/**
	 * Set at animation start and cleared at its end. It blocks toggleMenu and makes isMenuOpened
	 * report false in between.
	 */
	private boolean flPanelMoving = false;

	public MenuToggler(Context context, View wrapper, View menu, View dummy, int position) {
		this.context = context;
		this.wrapper = wrapper;
		this.dummy = dummy;
		this.menu = menu;
		this.menuSide = position;
		menu.setVisibility(View.INVISIBLE);
	}

	public void toggleMenu() {
		if(!flPanelMoving) {
			int margin = 0;
			if(wrapper.getLayoutParams() instanceof FrameLayout.LayoutParams) {
				margin = ((FrameLayout.LayoutParams)wrapper.getLayoutParams()).leftMargin;
			} else {
				margin = ((RelativeLayout.LayoutParams)wrapper.getLayoutParams()).leftMargin;
			}
					
			// With a menu width of 300, a LEFT menu gives 300 when opening and -300 when closing,
			// and a RIGHT menu gives -300 and 300. The animation moves relative to the current
			// position, hence the sign flip when closing.
			final int newMargin = menu.getLayoutParams().width * ( margin == 0 ? menuSide : menuSide * -1);

			TranslateAnimation anim_wrapper = new TranslateAnimation(0, newMargin, 0, 0);	
			// The margin the wrapper ends with: the full offset when opening, 0 when closing.
			final int finalMargin = margin == 0 ? newMargin : 0;
				
			if(margin == 0) {
				dummy.setVisibility(View.VISIBLE);
				menu.setVisibility(View.VISIBLE);
			}

			Animation anim_menu = AnimationUtils.loadAnimation(context, finalMargin == 0 ? R.anim.menu_fade_out : R.anim.menu_fade_in);
			Animation anim_dummy = AnimationUtils.loadAnimation(context, finalMargin == 0 ? R.anim.menu_fade_out_dummy : R.anim.menu_fade_in_dummy);

			// Kids app types slide the menu in from its side over 300 ms instead of fading it, and
			// the dummy is not animated.
			if(Constants.isCurrentAppType(Constants.AppType.KIDS_RIPOL, Constants.AppType.KIDS_DISNEY, Constants.AppType.KIDS_RIPOL_LISTEN)) {
				anim_menu = new TranslateAnimation(margin == 0 ? menuSide * -menu.getLayoutParams().width : 0,
													  margin == 0 ? 0 : menuSide * -menu.getLayoutParams().width, 0, 0);

				anim_menu.setDuration(300);
			}

			// Keeps the wrapper slide in step with the menu animation's length.
			anim_wrapper.setDuration(anim_menu.getDuration());
						
			final ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(wrapper.getLayoutParams());
			anim_wrapper.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					flPanelMoving = true;
				}
				@Override public void onAnimationRepeat(Animation animation) {}
						
				@Override
				public void onAnimationEnd(Animation animation) {
					wrapper.clearAnimation();
					// The right margin is the negative of the left, so the wrapper keeps its width
					// and is shifted, e.g. (300, 0, -300, 0). The animation is cleared first so
					// the new params are not offset again by the finished translation.
					marginParams.setMargins(finalMargin, 0, finalMargin * -1, 0);

					if(wrapper.getLayoutParams() instanceof FrameLayout.LayoutParams) {
						wrapper.setLayoutParams(new FrameLayout.LayoutParams(marginParams));
					} else {
						wrapper.setLayoutParams(new RelativeLayout.LayoutParams(marginParams));
					}

					if(finalMargin == 0) {
						dummy.setVisibility(View.GONE);
						menu.setVisibility(View.INVISIBLE);
					}
					
					flPanelMoving = false;
				}
			});
			
			wrapper.startAnimation(anim_wrapper);
			menu.startAnimation(anim_menu);
			if(!Constants.isCurrentAppType(Constants.AppType.KIDS_RIPOL, Constants.AppType.KIDS_DISNEY, Constants.AppType.KIDS_RIPOL_LISTEN)) {
				dummy.startAnimation(anim_dummy);
			}
		}
	}

	public void updateMenuWidth(Activity activity, boolean landscape) {
 		int navigationBarHeight =
 				activity.getResources().getDimensionPixelSize(activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android"));

		// Subtracted on tablets only, when the navigation bar sits on the right in landscape.
		int dx = landscape && ExActivity.rightNavigationBar ? navigationBarHeight : 0;

		if(Constants.DeviceType.TABLET.isCurrentDeviceType()) {
			// Tablets give the menu the gap between screen height and width, less dx; a height of
			// 1280 and width of 800 give 480.
			menu.getLayoutParams().width = Constants.SCREEN_HEIGHT.intValue() - Constants.SCREEN_WIDTH.intValue() - dx;
			wrapper.getLayoutParams().width = Constants.SCREEN_WIDTH;
		} else {
			// Phones give the menu the screen width less its own right margin; the cast assumes
			// the menu sits in a FrameLayout.
			menu.getLayoutParams().width = Constants.SCREEN_WIDTH.intValue() - ((FrameLayout.LayoutParams)menu.getLayoutParams()).rightMargin;
		}
	}

	public void setMenuOpened(boolean flOpened, boolean flResize) {
		int margin = 0;
		if(wrapper.getLayoutParams() instanceof FrameLayout.LayoutParams) {
			margin = ((FrameLayout.LayoutParams)wrapper.getLayoutParams()).leftMargin;
		} else {
			margin = ((RelativeLayout.LayoutParams)wrapper.getLayoutParams()).leftMargin;
		}
				
		int newMargin = menu.getLayoutParams().width * ( flOpened ? menuSide : menuSide * -1);
		final int finalMargin = flOpened ? newMargin : 0;
				
		if(flOpened) {
			menu.setVisibility(View.VISIBLE);
		}
				
		// Does nothing when already in the requested state unless flResize forces the margins to
		// be rewritten.
		if(finalMargin != margin || flResize) {
			final ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(wrapper.getLayoutParams());
					
			wrapper.clearAnimation();
			int left = finalMargin;
			int right = finalMargin * -1;
			// With flResize, the margin opposite the menu is set to 0 instead of the negative
			// offset, so a LEFT menu of width 300 gets (300, 0, 0, 0).
			if(flResize) {
				if(menuSide == LEFT) {
					right = 0;
				} else if(menuSide == RIGHT) {
					left = 0;
				}
			}

			marginParams.setMargins(left, 0, right, 0);
			if(wrapper.getLayoutParams() instanceof FrameLayout.LayoutParams) {
				wrapper.setLayoutParams(new FrameLayout.LayoutParams(marginParams));
			} else {
				wrapper.setLayoutParams(new RelativeLayout.LayoutParams(marginParams));
			}
					
			if(finalMargin == 0) {
				menu.setVisibility(View.INVISIBLE);
			}
		}
	}

	public boolean isMenuOpened() {
		// Open means visible and not in mid-animation; a null menu reports closed.
		return menu != null ? !flPanelMoving && menu.getVisibility() == View.VISIBLE : false;
	}
}
