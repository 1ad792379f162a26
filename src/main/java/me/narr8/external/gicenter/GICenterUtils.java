/*
 * Observer attached to the FzView by GICenter. Most callbacks only log, and getPlayerInfo returns
 * null. The one exception is an availability message for an offer group, which is passed to
 * GICenterHelper so it can decide whether to fire the offer event.
 */
package me.narr8.external.gicenter;

import com.elravo.fzmobile.common.PlayerInfo;
import com.elravo.fzmobile.fzview.observer.FzObserver;

import me.narr8.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;

class GICenterUtils
{
	private static final String TAG = "NARR8-GICenter";
	
	public static class FzObserverImpl implements FzObserver
	{
		@Override
		public void onUserReward(String currency, int amount)
		{
			Log.d(TAG, String.format("onUserReward(%s, %s)", currency, amount));
		}
		
		@Override
		public void didReceiveUnknownJSMessage(String name, String args)
		{
			Log.d(TAG, "didReceiveUnknownJSMessage() " + name + " " + args);
			
			try
			{
				// args must be a JSON array with at least two entries, the group and then the
				// flag. Anything else throws JSONException, which is ignored. Example:
				// fz_fz_setOfferGroupAvailability with ["gold","true"] calls
				// fireEventIfNeccessarry("gold"), which still applies its own timing check.
				JSONArray json = new JSONArray(args);
				String offerGroup = json.getString(0);
				String params = json.getString(1);
				if(name.equals("fz_fz_setOfferGroupAvailability") && params.equals("true"))
				{
					GICenterHelper.fireEventIfNeccessarry(offerGroup);
				}
			}
			catch(JSONException e)
			{
				//do nothing when args is not json
			}
		}

		@Override
		public void onNewsUpdate(int count)
		{
			Log.d(TAG, "onNewsUpdate() " + count);
		}

		@Override
		public void onShow()
		{
			Log.d(TAG, "onShow()");
		}

		@Override
		public void onHide()
		{
			Log.d(TAG, "onHide()");
		}

		@Override
		public void onOfferShow()
		{
			Log.d(TAG, "onOfferShow()");
		}

		@Override
		public void onOfferHide()
		{
			Log.d(TAG, "onOfferHide()");
		}

		@Override
		public PlayerInfo getPlayerInfo()
		{
			return null;
		}

		@Override
		public void onEventsCountChange(int count)
		{
			Log.d(TAG, String.format("onEventsCountChange(%s)", count));
		}

		@Override
		public void onUserData(String data)
		{
			Log.d(TAG, String.format("onUserData(%s)", data));
		}	
	}
}
