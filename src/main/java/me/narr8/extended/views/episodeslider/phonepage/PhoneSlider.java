/*
 * Forwards touches from the shared listener to the PageContainer, which is itself a touch
 * listener, once initializeStartState has stored it. Until then the listener returns false, so the
 * touched view handles the event normally.
 */
package me.narr8.extended.views.episodeslider.phonepage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import me.narr8.extended.views.episodeslider.AbstractSlider;
import me.narr8.extended.views.viewpager.PageContainer;

/**
 * The phone page of a serial's gallery. Its globalTouchListener is what the gallery adapter puts
 * on the page's buttons: once the page knows its PageContainer, touches on them go to the
 * container's own touch handling too; before that they are left to the buttons.
 */
public class PhoneSlider extends AbstractSlider {

	private View.OnTouchListener containerTouchListener;

	/**
	 * The container is looked up at each touch, so this listener can be attached to views before
	 * the page is initialized.
	 */
	public View.OnTouchListener globalTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (containerTouchListener != null) {
				return containerTouchListener.onTouch(v, event);
			}
			return false;
		}
	};

	public PhoneSlider(Context context) {
		super(context);
	}

	public PhoneSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void initializeStartState(PageContainer pageContainer) {
		super.initializeStartState(pageContainer);
		containerTouchListener = pageContainer;
	}
}
