/*
 * Static front for a single GICenter created by init. The lifecycle forwarders do nothing when
 * init has not run or has failed, and they log errors instead of throwing. An offer event is sent
 * only when the app-start count matches the rules in the gicenter_offer settings.
 */
package me.narr8.external.gicenter;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import me.narr8.extended.classes.ExActivity;
import me.narr8.utils.Log;
import me.narr8.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class GICenterHelper
{
	/**
	 * Stays null until init succeeds; an exception during construction, such as a missing fzView,
	 * leaves it null.
	 */
	private static GICenter giCenter;

	public static final String	TAG		= "NARR8-GICenter";
	
	/**
	 * Replaces any earlier instance; errors are logged and never reach the caller.
	 */
	public static void init(Activity activity)
	{
		try 
		{
			giCenter = new GICenter(activity);
		} 
		catch (Exception e) 
		{
			Log.e(TAG, "Error: ", e);

		}
	}
	
	/**
	 * Unlike the forwarders below, this has no null check and no catch, so init must have
	 * succeeded first.
	 */
	public static void savePayment(String productId, String isoCurrency, Double price, String subjectCurrency, Double subjectAmount)
	{
		giCenter.getFzView().getController().savePayment(productId, isoCurrency, price, subjectCurrency, subjectAmount);
	}


	public static void testShow() 
	{
		try 
		{
			if (giCenter != null)
				giCenter.testShow();
		} 
		catch (Exception e) 
		{
			Log.e(TAG, "Error: ", e);
		}
	}
	
	public static void onResume() 
	{
		try 
		{
			if (giCenter != null)
				giCenter.onResume();
		} 
		catch (Exception e) 
		{
			Log.e(TAG, "Error: ", e);
		}
	}

	public static void onPause() 
	{
		try 
		{
			if (giCenter != null)
				giCenter.onPause();
		} 
		catch (Exception e) 
		{
			Log.e(TAG, "Error: ", e);
		}
	}

	public static void onDestroy() 
	{
		try 
		{
			if (giCenter != null)
				giCenter.onDestroy();
		} 
		catch (Exception e) 
		{
			Log.e(TAG, "Error: ", e);
		}
	}
	
	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try 
		{
			if (giCenter != null)
				giCenter.onActivityResult(requestCode, resultCode, data);
		} 
		catch (Exception e) 
		{
			Log.e(TAG, "Error: ", e);
		}
	}
	
	public static boolean onKeyDown(int keyCode, KeyEvent event)
	{
		try 
		{
			// Returns true only when the view consumed the key.
			if (giCenter != null && giCenter.onKeyDown(keyCode, event))
			{
				return true;
			}
		} 
		catch (Exception e) 
		{
			Log.e(TAG, "Error: ", e);
		}
		return false;
	}
	
	/**
	 * If giCenter is null, the resulting exception is caught and logged.
	 */
	public static void setUserLevel(int lvl){
		try
		{
			giCenter.getFzView().getController().setPlayerLevel(lvl);
		} catch (Exception e) {
			Log.e(TAG, "Error: ", e);
		}
	}
	
	public static void fireEventIfNeccessarry(String group){
		if(itsTimeToShowOfferWindow()){
			try
			{
				// The group is sent wrapped in double quotes, so group gold becomes the argument
				// "gold" with the quotes included.
				giCenter.getFzView().getController().launchEvent("game.callOffer","\"" + group + "\"");
			} catch (Exception e) {
				Log.e(TAG, "Error: ", e);
			}
		}
	}

	/**
	 * Example: with showOfferEvery 3, showOfferOn [1] and an app-start count of 1, the modulo test
	 * fails, but the list match returns true; a count of 6 passes the modulo test. The count
	 * defaults to 1, and a parse error keeps whatever result was reached before it.
	 */
	public static boolean itsTimeToShowOfferWindow(){
		
		boolean show = false;
		if(ExActivity.SETTINGS != null && ExActivity.SETTINGS.has("gicenter_offer")){
			try {
				// Converting to a string and parsing again works whether the setting is stored as
				// an object or as a JSON string.
				JSONObject obj = new JSONObject(ExActivity.SETTINGS.get("gicenter_offer").toString());
				int appStarts = Utils.getSettingByKey("appStartsCount", 1);
				int showEvery = obj.optInt("showOfferEvery", 0); 
				if(showEvery > 0 && (appStarts % showEvery) == 0){
					show = true;	
				} else 
					show = false;

				if(obj.has("showOfferOn")){
					JSONArray showOn = obj.getJSONArray("showOfferOn");
					for(int i = 0; i < showOn.length(); i++) {
					   if(appStarts == showOn.getInt(i))
					   {
						   show = true;
						   break;
					   }
					}
				}

			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
		
		return show;
		
	}
	
	
}
