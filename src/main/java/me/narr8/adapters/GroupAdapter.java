/*
 * Wraps another BaseAdapter so that each outer row stacks up to rows of its items vertically in a
 * LinearLayout. With rows 2 and 5 items there are 3 outer rows, and the last holds only item 4.
 * Child views are reused by passing them back to the inner adapter as convert views. A data
 * observer keeps the cached item count in step with the inner adapter.
 */
package me.narr8.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import me.narr8.extended.classes.ExActivity;
import me.narr8.utils.Log;

public class GroupAdapter extends BitmapClearableAdapter {

    private BaseAdapter adapter;
    private int rows = 2;
    /**
     * Holds the inner item count; the observer keeps it current and getView uses it as the upper
     * bound.
     */
    private int adapterRows = 0;

    public GroupAdapter(BaseAdapter adapter, int rows) {
        this.rows = rows;
        this.adapter = adapter;
        this.adapterRows = this.adapter.getCount();
        this.adapter.registerDataSetObserver(adapterObserver);
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View inView, ViewGroup inParent) {

        Log.w("NARR8_Group", "getView " + position + "; isNULL = " + (inView == null));

        LinearLayout parent;

        if (inView == null) {
            parent = new LinearLayout(ExActivity.lastActivity);
            parent.setOrientation(LinearLayout.VERTICAL);
            inView = parent;
        } else {
            parent = (LinearLayout) inView;
        }

        // Row 2 with rows 2 starts at inner position 4 and ends before min(6, 5) = 5, so it shows
        // one item.
        int finalPosition = position * rows;
        int finalStep = Math.min(rows + finalPosition, adapterRows);

        int index = 0;
        for (int subPosition = finalPosition; subPosition < finalStep; subPosition++) {
            Log.w("NARR8_Group", "        getSubView " + subPosition);
            View subView = parent.getChildAt(index);
            boolean needAddView = (subView == null);
            // The inner adapter gets no parent view, and it receives the existing child at this
            // slot as its view to reuse.
            subView = adapter.getView(subPosition, subView, null);
            if (needAddView) {
                parent.addView(subView);
            }
            index++;
        }

        // A reused row may hold more children than this row needs, so the extras are removed from
        // the end backwards to keep the indices valid.
        if (index < parent.getChildCount()) {
            for (int subPosition = parent.getChildCount() - 1; subPosition >= index; subPosition--) {
                View subView = parent.getChildAt(subPosition);
                if (subView != null) {
                    Log.w("NARR8_Group", "        removeSubView " + subPosition);
                    parent.removeView(subView);
                }
            }
        }

        return inView;
    }

    @Override
    public int getCount() {
        // Multiplying by 1.d forces a floating-point division so that ceil rounds up: 5 items over
        // 2 rows gives 3, and 0 items gives 0.
        return (int) Math.ceil(1.d * adapter.getCount() / rows);
    }

    /**
     * Field initialisers run before the constructor body, so this observer already exists when the
     * constructor registers it.
     */
    private DataSetObserver adapterObserver = new DataSetObserver() {

        @Override
        public void onChanged() {
            adapterRows = adapter.getCount();
            notifyDataSetChanged();
            super.onChanged();
        }
    };
}
