/*
 * Shows a capped, randomly picked subset of the user's friends as invite rows. The caller hands
 * over the full list with setFriends, which stores that same list rather than a copy. The visible
 * subset is rebuilt only inside notifyDataSetChanged, so a new list shows up only after that call.
 * Every adapter read (getCount, getItem, getView, getFriends) goes through randomFriends. Each row
 * reuses a shared catalog layout: it hides the episode-specific widgets and fills only the name
 * and picture.
 */
package me.narr8.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;

import java.util.ArrayList;
import java.util.Random;

import me.narr8.android.dev.R;
import me.narr8.extended.classes.ExActivity;
import me.narr8.utils.images.ImageLoader;

public class InviteFriendsAdapter extends EditableSerialsAdapter
{
	/**
	 * Full source list set by the caller. It is reordered in place whenever a random pick happens.
	 */
	private ArrayList <Friend>	friends = new ArrayList <Friend>();
	/**
	 * Subset actually displayed, replaced wholesale on every notifyDataSetChanged.
	 */
	private ArrayList <Friend>	randomFriends = new ArrayList <Friend>();
	/**
	 * Square image options for row pictures, with both sides set to the medium cover width
	 * dimension.
	 */
	private ImageLoader.ImageOptions size = new ImageLoader.ImageOptions(getDimen(R.dimen.cover_width_medium), getDimen(R.dimen.cover_width_medium), true);

	/**
	 * Empties both lists, but only when a source list is set; with a null source neither list is
	 * touched.
	 */
	public void clear()
	{
		if (friends != null)
		{
			friends.clear();
			randomFriends.clear();
		}
	}

	public void setFriends(ArrayList<Friend> friends)
	{
		this.friends = friends;
	}

	/**
	 * Returns the displayed subset, not the full source list.
	 */
	public ArrayList <Friend> getFriends()
	{
		return randomFriends;
	}

	@Override
	public int getCount()
	{
		return randomFriends == null ? 0 : randomFriends.size();
	}

	@Override
	public Object getItem(int position)
	{
		return randomFriends.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public void notifyDataSetChanged()
	{
		// A fresh list each time, so each call gives a new random pick.
		randomFriends = new ArrayList <Friend>();

		// pick a random subset of at most the allowed count, keeping all friends in the source list
		final int count = ExActivity.getInviteFriendsMaxCount();
		// Example with 5 friends and a cap of 3: three random indexes are removed one by one from
		// the shrinking list, leaving 2. addAll then restores all 5, with the picked three now at
		// the end.
		if (friends != null && friends.size() > count)
		{
			Random r = new Random();
			for (int i = 0; i < count; i ++)
			{
				randomFriends.add(friends.remove(r.nextInt(friends.size())));
			}
			friends.addAll(randomFriends);
		}
		else if (friends != null)
		{
			// At or under the cap, every friend is shown in source order, copied so that later
			// picks do not alias it.
			randomFriends = new ArrayList <Friend>(friends);
		}
		// The superclass notification runs last so views read the rebuilt subset.
		super.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final Object item = getItem(position);
		if (item instanceof Friend)
		{
			convertView = inflateFriendRow(convertView, (Friend)item);
		}
		return convertView;
	}

	private View inflateFriendRow(View convertView, Friend item)
	{
		// The layout is shared with catalog rows, so every optional widget is null-checked before
		// it is hidden. The cover wrapper is used without a check, so the layout must contain it.
		final View view = inflate(convertView, R.layout.dialog_invite_row_view);
		view.setTag(item);
		if (view.findViewById(R.id.img_sep) != null)
		{
			view.findViewById(R.id.img_sep).setVisibility(View.INVISIBLE);
			// todo move if to view
		}

		final Button btn = (Button)view.findViewById(R.id.btn_getEpisode);
		if (btn != null)
		{
			btn.setVisibility(View.GONE);
			// todo move if to view
		}

		final String  title = item.getName();
		final int coverBgId = R.drawable.catalog_episode_frame_bg;

		final RatingBar rb = (RatingBar)view.findViewById(R.id.rb_episode);
		if (rb != null)
		{
			rb.setVisibility(View.GONE);
			// todo move if to view
		}

		setText(view, R.id.lbl_title, title);

		displayImage(view.findViewById(R.id.img_cover), item.getPicture(), 0, 0, size);

		if (view.findViewById(R.id.lbl_episode) != null)
		{
			view.findViewById(R.id.lbl_episode).setVisibility(View.GONE);
			// todo move if to view
		}

		if (view.findViewById(R.id.lbl_number) != null)
		{
			view.findViewById(R.id.lbl_number).setVisibility(View.GONE);
			// todo move if to view
		}

		if (view.findViewById(R.id.lbl_votes) != null)
		{
			view.findViewById(R.id.lbl_votes).setVisibility(View.GONE);
			// todo move if to view
		}

		view.findViewById(R.id.rl_cover_wrapper).setBackgroundResource(coverBgId);
		// The cover hook runs last, after the title, picture and background are in place.
		viewChache.onGetView.onGetCoverView(view, item);
		return view;
	}

	public static class Friend
	{
		private String name;
		private String picture;
		private String id;
		private String description;

		public String getPicture()
		{
			return picture;
		}

		public void setPicture(String picture)
		{
			this.picture = picture;
		}

		public String getName()
		{
			return name;
		}

		public void setName(String name)
		{
			this.name = name;
		}

		public String getId()
		{
			return id;
		}

		public void setId(String id)
		{
			this.id = id;
		}

		public String getDescription()
		{
			return description;
		}

		public void setDescription(String description)
		{
			this.description = description;
		}
	}
}
