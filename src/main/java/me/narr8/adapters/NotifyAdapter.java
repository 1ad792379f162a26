/*
 * Shows user notifications as a list of titles, newest first. The list passed in may be null,
 * which shows an empty list; otherwise it is sorted and filtered in place, so the caller's list
 * changes too. When narrs are disabled, narr entries are removed, and setItems also removes
 * daily-bonus entries.
 */
package me.narr8.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.narr8.android.dev.R;
import me.narr8.models.UserNotify;
import me.narr8.utils.Constants;

public class NotifyAdapter extends BitmapClearableAdapter {
	private List<UserNotify> items = null;
	public View.OnClickListener onClick;
	private Comparator<UserNotify> notifyDateComparator = new Comparator<UserNotify>() {

		@Override
		public int compare(UserNotify lhs, UserNotify rhs) {
			// свежие события сверху
			return lhs.getTime() < rhs.getTime() ? 1 : (lhs.getTime() > rhs.getTime() ? -1 : 0);
		}
	};

	public NotifyAdapter(List<UserNotify> items) {
		this.items = items; // может быть null
		
		if(items != null){
			Collections.sort(this.items, notifyDateComparator);
			if (!Constants.NARRS_ENABLED) {				
				// Walks backward so that a removal does not shift the entries still to be checked.
				for (int i = items.size() - 1; i >= 0; i--) {
					UserNotify item = items.get(i);
					if (item.getType().equals(UserNotify.Type.NARRS_GET) || item.getType().equals(UserNotify.Type.NARRS_SPEND))
					{
						items.remove(i);
					}
				}
			}
		}
	}

	public View getView(int inPosition, View inConvertView, ViewGroup inParent) {
		UserNotify item = getItem(inPosition);

		View outValue = inflate(inConvertView, R.layout.notify_row_view);
		outValue.setTag(item);
		// The row's tag holds its notification, so one shared onClick handler can tell rows apart.
		outValue.setOnClickListener(onClick);

		if (item != null) {
			TextView lbl_Title = (TextView) outValue.findViewById(R.id.lbl_title);
			lbl_Title.setText(item.toString());
		}
		return outValue;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public UserNotify getItem(int inPosition) {
		UserNotify outValue = null;

		// Positions outside the list give null, and getView then leaves that row's title
		// untouched.
		if (inPosition < items.size() && inPosition >= 0) {
			outValue = items.get(inPosition);
		}

		return outValue;
	}

	@Override
	public long getItemId(int inPosition) {
		return 0;
	}

	public void setItems(List<UserNotify> inArray) { // может быть null
		items = inArray;
		if(items != null){
			Collections.sort(this.items, notifyDateComparator);
			if (!Constants.NARRS_ENABLED) {				
				int size = items.size() - 1; //because items.size() is changing
				for(int i = size ; i >= 0; i--){
					if (items.get(i).getType().equals(UserNotify.Type.NARRS_GET) || 
						items.get(i).getType().equals(UserNotify.Type.NARRS_SPEND) ||
						items.get(i).getType().equals(UserNotify.Type.DBONUS))
					{
						items.remove(i);
					}
				}
			}
		}
		// The refresh also runs when the new list is null, which empties the view.
		notifyDataSetChanged();
	}

}
