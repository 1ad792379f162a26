/*
 * A sticky-header grid that stores the column count last passed to setNumColumns and reports it
 * back. setLandscapeMode is a shortcut that picks that count from the orientation.
 */
package me.narr8.extended.views.stickygridheaders;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The catalog's grid with sticky section headers (com.tonicartos stickygridheaders). Its column
 * count follows the orientation given to setLandscapeMode, and getNumColumns gives the count
 * asked for even before the grid is laid out.
 */
public class StickyGridHeadersGridView extends com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView {

	private static final int COLUMNS_PORTRAIT = 1;
	private static final int COLUMNS_LANDSCAPE = 2;

	/** Set by setNumColumns, which GridView's constructor already calls; so no initializer. */
	private int numColumns;

	public StickyGridHeadersGridView(Context context) {
		super(context);
	}

	public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Portrait gives one column and landscape two. The change goes through setNumColumns, so the
	 * stored count stays in step with the base grid.
	 */
	public void setLandscapeMode(boolean landscape) {
		setNumColumns(landscape ? COLUMNS_LANDSCAPE : COLUMNS_PORTRAIT);
	}

	@Override
	public void setNumColumns(int numColumns) {
		super.setNumColumns(numColumns);
		this.numColumns = numColumns;
	}

	@Override
	public int getNumColumns() {
		// A stored count of zero or less (none set yet, or GridView.AUTO_FIT, which is -1) falls
		// back to whatever the base grid reports.
		return numColumns > 0 ? numColumns : super.getNumColumns();
	}
}
