/*
 * Plays the visual transition between an outgoing and an incoming scene view and reports its start
 * and end through a TransitionListener. Integer codes are mapped to a TransictionType, and
 * startTransition dispatches on that type. Slide and cross-dissolve types use two view animations
 * loaded from resources, flip types rotate the parent view with a FlipAnimator, and curl types
 * drive the shared static CurlView. The curl path needs curl to be assigned and
 * prepareCurlAnimation to have supplied the two scene bitmaps before startTransition runs.
 * Whenever there is nothing to animate, begin and end are both called immediately, so callers can
 * rely on receiving the end callback.
 */
package me.narr8.engines.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import me.narr8.android.dev.R;
import me.narr8.extended.classes.ExActivity;
import me.narr8.utils.Log;
import me.narr8.utils.curlAnimation.CurlPage;
import me.narr8.utils.curlAnimation.CurlView;
import me.narr8.utils.curlAnimation.RenderListener;

public class TransitionUtils
{
	public static interface TransitionListener
	{
		void onTransitionBegin();
		
		void onTransitionEnd();		
	}
	
	public static enum TransictionType
	{
		NONE,
		FlipFromLeft,
		FlipFromRight,
		CurlUp,
		CurlDown,
		CrossDisolve,
		FlipFromTop,
		FlipFromBottom,
		SlideToTop,
		SlideToRight,	
		SlideToBottom,
		SlideToleft;
		
		/**
		 * Maps an incoming bit code to a type. Any unlisted code, for example 0x600000, falls back
		 * to NONE.
		 */
		static public TransictionType getByInt(int id)
		{
			switch (id)
			{
			case 0:
				return NONE;				
			case 0x100000:
				return FlipFromLeft;				
			case 0x200000:
				return FlipFromRight;
			case 0x300000:
				return CurlUp;			
			case 0x400000:
				return CurlDown;			
			case 0x500000:
				return CrossDisolve;			
			case 0x700000:
				return FlipFromTop;
			case 0x800000:
				return FlipFromBottom;
			case 0x10000000:
				return SlideToTop;
			case 0x20000000:
				return SlideToRight;
			case 0x30000000:
				return SlideToBottom;
			case 0x40000000:
				return SlideToleft;
			}
			return NONE;
		}
		
		/**
		 * Resource for the outgoing scene. Curl types and NONE get 0, which checkAnimation treats
		 * as "no animation".
		 */
		public int getFirstPiceAnimationId()
		{
			switch (this)
			{
				case SlideToTop:
					return R.anim.slide_top_pice1;
					
				case SlideToBottom:
					return R.anim.slide_bottom_pice1;
					
				case SlideToRight:
					return R.anim.slide_right_pice1;
					
				case SlideToleft:
					return R.anim.slide_left_pice1;
					
				case CrossDisolve:
					return R.anim.cross_disolve_pice1;
					
				case FlipFromLeft:
					return R.anim.flip_left;
					
				case FlipFromRight:
					return R.anim.flip_right;
					
				case FlipFromTop:
					return R.anim.flip_top;
					
				case FlipFromBottom:
					return R.anim.flip_bottom;
					
				default:		
					return 0;
			}
		}

		/**
		 * Resource for the incoming scene. Both curl types reuse the slide-left piece, and flip
		 * types get 0.
		 */
		public int getSecondPiceAnimationId()
		{
			switch (this)
			{
				case SlideToTop:
					return R.anim.slide_top_pice2;
					
				case SlideToBottom:
					return R.anim.slide_bottom_pice2;
					
				case SlideToRight:
					return R.anim.slide_right_pice2;
					
				case SlideToleft:
				case CurlDown:
				case CurlUp:
					return R.anim.slide_left_pice2;
					
				case CrossDisolve:
					return R.anim.cross_disolve_pice2;
					
				default:
					return 0;
			}
		}
	}
	
	public static class Transition
	{
		private static final String TAG = "NARR8";
		
		public TransictionType type = TransictionType.NONE;
		public long duration = 800;
		/**
		 * Shared across all Transition instances; startCurlAnimation and prepareCurlAnimation both
		 * read this single view.
		 */
		public static CurlView curl;
		
		private TransitionListener onTransitionListener = null;				
		
		/**
		 * Duration is given in seconds and is never shorter than 1.3 s. For example, 0.5 becomes
		 * 1300 ms and 2.0 becomes 2000 ms.
		 */
		public Transition(int type, double duration)
		{
			this.type = TransictionType.getByInt(type);
			this.duration = (long) (Math.max(duration, 1.3) * 1000);
		}
		
		/**
		 * Duration is used as given, and horizontal slides are replaced by a cross dissolve.
		 */
		public Transition(int type, int duration)
		{
			this.type = TransictionType.getByInt(type);
			this.duration = duration;			
			
			if (this.type == TransictionType.SlideToRight || this.type == TransictionType.SlideToleft)
				this.type = TransictionType.CrossDisolve;
		}
	
		public void startTransition(final TransitionListener listener, View sceneOut)
		{
			startTransition(listener, sceneOut, null, null);			
		}
		
		public void startTransition(final TransitionListener listener, View sceneOut, View sceneIn, SurfaceView video)
		{
			Log.w("NARR8_EP", String.format("TRANSITION START: %s, duration %d", this.type.toString(), this.duration));		
			
			// The listener is stored so that animation callbacks created later can reach it.
			onTransitionListener = listener;
			
			switch (type)
			{
			case SlideToTop:
			case SlideToBottom:
			case SlideToRight:
			case SlideToleft:			
			case CrossDisolve:
				startTwoPiceAnimation(sceneOut, sceneIn);
				break;					
			case FlipFromLeft:
			case FlipFromRight:
			case FlipFromTop:
			case FlipFromBottom:
				startFlipAnimation(sceneOut, sceneIn);
				break;
			case CurlUp:
			case CurlDown:
				startCurlAnimation();
				break;
			default:
				listener.onTransitionBegin();
				listener.onTransitionEnd();				
			}
		}

		private void startFlipAnimation(View sceneOut, View sceneIn)
		{
			FlipAnimator.FlipDirection direction;
			switch (type)
			{
			case FlipFromTop:
				direction = FlipAnimator.FlipDirection.ToBottom;
				break;
			case FlipFromBottom:
				direction = FlipAnimator.FlipDirection.ToTop;
				break;
			case FlipFromLeft:
				direction = FlipAnimator.FlipDirection.ToRight;
				break;
			case FlipFromRight:
				direction = FlipAnimator.FlipDirection.ToLeft;
				break;
			default:
				onTransitionListener.onTransitionBegin();
				onTransitionListener.onTransitionEnd();
				return;				
			}			
			
			// Flipping needs both views; without the incoming scene the transition completes at
			// once.
			if (sceneIn == null)
			{
				onTransitionListener.onTransitionBegin();
				onTransitionListener.onTransitionEnd();
				return;
			}
			
			// The pivot is the centre of the incoming view.
			FlipAnimator anim = new FlipAnimator(sceneOut, sceneIn, sceneIn.getWidth() / 2, sceneIn.getHeight() / 2, direction);

			sceneOut.setVisibility(View.VISIBLE);
			sceneIn.setVisibility(View.GONE);			
			
			anim.setDuration(duration);
			anim.setAnimationListener(new Animation.AnimationListener()
			{
				
				public void onAnimationStart(Animation animation)
				{
					onTransitionListener.onTransitionBegin();
				}
				
				public void onAnimationRepeat(Animation animation)
				{
					
				}
				
				public void onAnimationEnd(Animation animation)
				{	
					onTransitionListener.onTransitionEnd();					
				}
			});		
			
			View parent = (View)sceneOut.getParent();
			
			// The animation runs on the common parent so that both scenes move together.
			parent.startAnimation(anim);
		}
		
		private void startTwoPiceAnimation(final View sceneOut, final View sceneIn)
		{
			Log.d("NARR8_EP", "startTwoPiceAnimation");			
			
			int pice1ResId = type.getFirstPiceAnimationId();				
			int pice2ResId = type.getSecondPiceAnimationId();
						
			// The incoming animation owns the listener callbacks when it can run; otherwise the
			// outgoing one does. For example, the single-view startTransition passes a null
			// sceneIn, so sceneOut's animation reports begin and end.
			boolean useInAnimation = checkAnimation(sceneIn, pice2ResId);
			boolean outResult = startAnimation(sceneOut, pice1ResId, !useInAnimation);
						
			startAnimation(sceneIn, pice2ResId, useInAnimation);
			
			// Neither piece could animate, so the transition is reported as finished immediately.
			if (!outResult && !useInAnimation)
			{
				onTransitionListener.onTransitionBegin();
				onTransitionListener.onTransitionEnd();
			}
		}
		
		private boolean startAnimation(final View sceneB, int resId, boolean runCallback)		
		{
			if (!checkAnimation(sceneB, resId))
				return false;
			
			Log.d("NARR8_EP", "startAnimation; runCallback = " + runCallback + " animId = " + resId);		
			
			// Loads the animation through ExActivity.lastActivity, then overrides the duration
			// stored in the resource with this transition's duration.
			Animation anim1 = AnimationUtils.loadAnimation(ExActivity.lastActivity, resId);						
			
			anim1.setDuration(duration);
			anim1.setInterpolator(ExActivity.lastActivity, android.R.interpolator.accelerate_decelerate);
			
			// Only one of the two animations has runCallback set, so begin and end each fire once
			// per transition.
			final boolean runCallback1 = runCallback;
			
			anim1.setAnimationListener(new Animation.AnimationListener()
			{						
				public void onAnimationStart(Animation animation)
				{
					if (runCallback1)				
						onTransitionListener.onTransitionBegin();						
				}
												
				public void onAnimationRepeat(Animation animation)
				{						
				}
										
				public void onAnimationEnd(Animation animation1)
				{
					Log.d("NARR8_EP", "onAnimationEnd; runCallback = " + runCallback1);
					
					sceneB.clearAnimation();
					
					if (runCallback1)
						onTransitionListener.onTransitionEnd();									
					
					// After a cross dissolve the view gets the restore animation, started after
					// the end callback has already fired.
					if (type == TransictionType.CrossDisolve)
					{
						sceneB.startAnimation(AnimationUtils.loadAnimation(ExActivity.lastActivity, R.anim.cross_disolve_restore));
					}					
				}								
			});									
		
			sceneB.startAnimation(anim1);
			
			return true;
		}
		
		private boolean checkAnimation(final View scene, int resId)		
		{
			return !(scene == null || resId == 0);
		}
		
		private void startCurlAnimation()
		{
			if (curl != null)
			{					
				// The curl begins only after the renderer reports a rendered frame, so the curl
				// does not start until the view has rendered. The curl runs for twice the
				// duration, for example 1600 ms for the default 800.
				curl.getRenderer().setOnRederedLinener(new RenderListener()				
				{							
					public void onRendered()
					{
						// curl is a shared static and may have been cleared before this callback
						// arrives.
						if (curl == null)
							return;
						
						switch (type)
						{
						case CurlDown:
							curl.curlOnePageRightDown(duration * 2);
							break;
						
						case CurlUp:
							curl.curlOnePageLeftUp(duration * 2);
							break;
						default:
							onTransitionListener.onTransitionBegin();
							onTransitionListener.onTransitionEnd();							
							return;						
						}
						
						// Begin is reported only after the curl has been started.
						onTransitionListener.onTransitionBegin();
					}
				});
				
				curl.onAnimationEnds = new Runnable()
				{						
					public void run()
					{
						// The end handling is posted through ExActivity.handler rather than run
						// inside the CurlView callback.
						ExActivity.handler.post(new Runnable()
						{							
							public void run()
							{
								if (curl == null)
									return;
								
								Log.w(TAG, "CURL ANIMATION END");
				
								curl.setVisibility(View.INVISIBLE);
								
								onTransitionListener.onTransitionEnd();
							}
						});								
					}
				};
				curl.setVisibility(View.VISIBLE);
			}
		}
		
		public void prepareCurlAnimation(Bitmap scene1, Bitmap scene2)
		{					
			// The old provider is detached before the one-page mode is changed and the new
			// provider is set.
			curl.setPageProvider(null);
			curl.setOnePageMode(type == TransictionType.CurlUp ? 1 : 2);
			
			// Supplies both pages. For CurlDown index 0 shows scene2, and for CurlUp index 0 shows
			// scene1. The grey fill covers the whole white bitmap before the scene is drawn over
			// it, and any exception is logged while the page is left as it was.
			curl.setPageProvider(new PageBitmapProvider(scene1, scene2)
			{				
				public void updatePage(CurlPage page, int mwidth, int mheight, int index)
				{		
					try
					{
						Bitmap bitmap;					
						bitmap = Bitmap.createBitmap(mwidth, mheight, Bitmap.Config.ARGB_8888);
						bitmap.eraseColor(0xFFFFFFFF);
					
						Canvas canvas = new Canvas(bitmap);
						Rect mRect1 = new Rect(0, 0, mwidth, mheight);					
						
						final Paint mPaint = new Paint();
						mPaint.setColor(0xffc0c0c0);
						
						canvas.drawRect(mRect1, mPaint);
					
						if (type == TransictionType.CurlDown)				
						{
							if (index == 0)					
							{
								image2.setBounds(mRect1);				
								image2.draw(canvas);					
							}					
							else					
							{
								image1.setBounds(mRect1);				
								image1.draw(canvas);					
							}					
						}					
						else if (type == TransictionType.CurlUp)				
						{
							if (index == 0)					
							{
								image1.setBounds(mRect1);				
								image1.draw(canvas);					
							}					
							else					
							{
								image2.setBounds(mRect1);				
								image2.draw(canvas);				
							}					
						}	
	
						page.setTexture(bitmap, 3);
						page.setColor(Color.argb(127, 255, 255, 255), type == TransictionType.CurlUp ? 2 : 1);					
					}
					catch(Exception ex)
					{
						Log.e("NARR8", "Error: ", ex);
					}
				}
			});			
			
			// CurlUp starts at index 0 and every other type at index 2.
			curl.setCurrentIndex(type == TransictionType.CurlUp ? 0 : 2);			
		}

		/**
		 * Converts the two scene bitmaps to drawables. CurlDown uses horizontally mirrored copies,
		 * and any other type leaves both images null.
		 */
		private abstract class PageBitmapProvider implements CurlView.PageProvider
		{
			protected Drawable image2;
			protected Drawable image1;

			public PageBitmapProvider(Bitmap scene1, Bitmap scene2)
			{
				if (type == TransictionType.CurlUp)
				{				
					image1 = getDrawable(scene1);
					image2 = getDrawable(scene2);
				}				
				else if (type == TransictionType.CurlDown)				
				{
					image1 = getDrawable(getMirroredBitmap(scene1));
					image2 = getDrawable(getMirroredBitmap(scene2));
				}					
			}					
			
			public int getPageCount()
			{
				return 2;
			}
			
			private Drawable getDrawable(Bitmap bitmap)
			{						
				BitmapDrawable drawable = new BitmapDrawable(ExActivity.lastActivity.getResources(), bitmap);				
				
				return drawable;
			}
			
			private Bitmap getMirroredBitmap(Bitmap bitmap)
			{
				Matrix matrix = new Matrix();								
				matrix.preScale(-1,1);
				
				// Copies the whole bitmap through the preScale(-1,1) matrix, which mirrors it
				// left-to-right.
				return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
			}
		}		
	}
}
