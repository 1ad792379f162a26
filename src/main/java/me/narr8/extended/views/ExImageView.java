/*
 * Places an ImageView's drawable with an explicit matrix so the view acts as one slice of a larger
 * picture. Every input that changes the result recomputes the matrix through updateImageMatrix: y
 * padding, global size, the linked upper view, the drawable and the frame. That method does
 * nothing unless the scale type is MATRIX and both view and drawable have a size. A lower slice
 * reads the upper view's height when the matrix is built.
 */
package me.narr8.extended.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that, with the MATRIX scale type, shows its picture as one piece of a larger
 * cover: the picture is scaled to the cover width (or to cover globalWidth x globalHeight when
 * those are set), shifted down by yPadding, and a lower piece linked to the upper one with
 * setSecondPiceOfCake shows the part of the picture just below the upper piece, so the two views
 * read as one image (the lower one usually with a blurred copy).
 */
public class ExImageView extends ImageView {

	private int yPadding = 0;
	private int globalHeight = 0;
	private int globalWidth = 0;
	private ExImageView upperPiece = null;

	public ExImageView(Context context) {
		super(context);
	}

	public ExImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setYPadding(int yPadding) {
		this.yPadding = yPadding;
		// Has effect only once a global size, a drawable change or an upper piece has switched the
		// scale type to MATRIX.
		updateImageMatrix();
	}

	public void setGlobalHeight(int globalHeight) {
		this.globalHeight = globalHeight;
		// The scale type is switched to MATRIX because updateImageMatrix returns early for any
		// other type.
		setScaleType(ScaleType.MATRIX);
		updateImageMatrix();
	}

	public void setGlobalWidth(int globalWidth) {
		this.globalWidth = globalWidth;
		setScaleType(ScaleType.MATRIX);
		updateImageMatrix();
	}

	/**
	 * Makes this view the lower piece of upperPiece: it shows the picture from where the upper
	 * piece ends.
	 */
	public void setSecondPiceOfCake(ExImageView upperPiece) {
		this.upperPiece = upperPiece;
		setScaleType(ScaleType.MATRIX);
		updateImageMatrix();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		updateImageMatrix();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		updateImageMatrix();
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		boolean changed = super.setFrame(l, t, r, b);
		updateImageMatrix();
		return changed;
	}

	private void updateImageMatrix() {
		Drawable d = getDrawable();
		if (getScaleType() != ScaleType.MATRIX || d == null || d.getIntrinsicWidth() <= 0
				|| d.getIntrinsicHeight() <= 0 || getWidth() == 0) {
			return;
		}
		int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int areaWidth = globalWidth > 0 ? globalWidth : viewWidth;
		// The picture is scaled to fill the area width; with globalHeight the larger scale wins so
		// both dimensions are covered. Example: a 400x300 drawable, area width 800 and
		// globalHeight 900 give 2.0 and 3.0, so 3.0 is used.
		float scale = areaWidth / (float) d.getIntrinsicWidth();
		if (globalHeight > 0) {
			scale = Math.max(scale, globalHeight / (float) d.getIntrinsicHeight());
		}
		float dy = yPadding;
		if (upperPiece != null) {
			int upperHeight = upperPiece.getHeight();
			// Before the upper view is laid out its height is 0, so a fixed height from its layout
			// params is used; MATCH_PARENT and WRAP_CONTENT are negative and count as 0.
			if (upperHeight == 0 && upperPiece.getLayoutParams() != null) {
				upperHeight = Math.max(0, upperPiece.getLayoutParams().height);
			}
			// Shifting up by the upper view's height makes this slice start where the upper one
			// ends; yPadding 20 and upper height 300 give dy -280.
			dy -= upperHeight;
		}
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		// The picture is centred horizontally in the inner width, so a globalWidth wider than the
		// view overflows equally on both sides.
		matrix.postTranslate((viewWidth - d.getIntrinsicWidth() * scale) / 2f, dy);
		setImageMatrix(matrix);
	}
}
