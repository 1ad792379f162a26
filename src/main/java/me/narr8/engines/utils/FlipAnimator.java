package me.narr8.engines.utils;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class FlipAnimator extends Animation {

	public enum FlipDirection {
		ToLeft, ToRight, ToTop, ToBottom
	}

	private Camera camera;

	private View fromView;

	private View toView;

	private float centerX, centerY;

	private boolean forward = true;

	private FlipDirection direction = FlipDirection.ToLeft;

	private boolean visibilitySwapped;

	public FlipAnimator(View fromView, View toView, int centerX, int centerY, FlipDirection direction) {
		this.direction = direction;
		this.fromView = fromView;
		this.toView = toView;
		this.centerX = centerX;
		this.centerY = centerY;
		setInterpolator(new AccelerateDecelerateInterpolator());
	}

	public void reverse() {
		forward = false;
		View switchView = toView;
		toView = fromView;
		fromView = switchView;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		camera = new Camera();
		visibilitySwapped = false;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {

		// Angle of the rotation at the given time
		// calculated both in radians and degrees.
		final double radians = Math.PI * interpolatedTime;

		float degrees = (float) (180.0 * radians / Math.PI);

		// Once we reach the midpoint in the animation, we need to hide the
		// source view and show the destination view. We also need to change
		// the angle by 180 degrees so that the destination does not come in
		// flipped around
		if (interpolatedTime >= 0.5f) {
			// Past the midpoint the angle is reduced by 180 so the incoming view is not drawn
			// mirrored; e.g. 0.75 gives 135 and then -45 degrees.
			degrees -= 180.f;

			// The swap happens only once per run; the flag is cleared in initialize() so a
			// reused instance swaps again.
			if (!visibilitySwapped) {
				fromView.setVisibility(View.GONE);
				toView.setVisibility(View.VISIBLE);
				visibilitySwapped = true;
			}
		}

		if (forward)
			degrees = -degrees; // determines direction of rotation when
		// flip begins

		final Matrix matrix = t.getMatrix();

		camera.save();
		// The view moves away from the camera by up to 150 units at the midpoint, where sin(pi *
		// 0.5) = 1, and returns at both ends.
		camera.translate(0, 0, (float) (150.0 * Math.sin(radians)));
		switch (direction) {
		case ToLeft:
			camera.rotateY(degrees);
			break;
		case ToRight:
			camera.rotateY(-1 * degrees);
			break;
		case ToTop:
			camera.rotateX(degrees);
			break;
		case ToBottom:
			camera.rotateX(-1 * degrees);
			break;

		}

		camera.getMatrix(matrix);
		camera.restore();

		// Rotate around the given center point.
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}

};
