/*
 * Asks the user to rate the app, logging a statistic when it is created and another for each
 * button choice. Rate and No both save "rated" as true, and Rate also opens the market. Remind
 * resets the "episodesOpens" setting to 0. Close and the background only cancel. Every handled
 * button ends by cancelling the dialog.
 */
package me.narr8.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import me.narr8.android.dev.R;
import me.narr8.extended.classes.ExActivity;
import me.narr8.statistic.Narr8Stat;
import me.narr8.statistic.StatActions;
import me.narr8.statistic.StatReferers;
import me.narr8.utils.Utils;

public class DialogSquirrels extends Dialog
{
	/**
	 * A single listener shared by every button, which branches on the view id.
	 */
	private View.OnClickListener onClick= new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			int btnId= v.getId();
			
			if(btnId== R.id.btn_close) cancel();
			else if(btnId== R.id.btn_rate) {
				
				// The click is logged before the setting is saved and the market opens.
				Narr8Stat.addEvent(StatActions.POPUP_RATE_DO, StatReferers.REFERER_ID, StatReferers.POPUP_RATE, ExActivity.FIRST_START);
				
				Utils.setSettingByKey("rated", true);
				ExActivity.openMarket();
				
				cancel();
			}
			else if(btnId== R.id.btn_no) {
				Narr8Stat.addEvent(StatActions.POPUP_RATE_NO, StatReferers.REFERER_ID, StatReferers.POPUP_RATE, ExActivity.FIRST_START);
				Utils.setSettingByKey("rated", true);
				cancel();
			}
			else if(btnId== R.id.btn_remind) {
				
				Narr8Stat.addEvent(StatActions.POPUP_RATE_LATER, StatReferers.REFERER_ID, StatReferers.POPUP_RATE, ExActivity.FIRST_START);
				
				// Restarts the episode counter so the prompt shows up again later
				Utils.setSettingByKey("episodesOpens", 0);
				cancel();
			}
			else if(btnId== R.id.dialog_bg) cancel();
		}
	};

	public DialogSquirrels(Context context)
	{
		super(context);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_squirrels);
		
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		initializeListeners();
		initializeStartState();
		
		// The display event uses the EPISODE referer, while the button events use POPUP_RATE.
		Narr8Stat.addEvent(StatActions.POPUP_RATE, StatReferers.REFERER_ID, StatReferers.EPISODE, ExActivity.FIRST_START);
	}
	
	public void initializeStartState()
	{
		Utils.fixBackgroundRepeat(findViewById(R.id.rl_wrapper));
	}
	
	public void initializeListeners()
	{
		int [] ids ={ R.id.btn_remind, R.id.btn_close, R.id.btn_no, R.id.btn_rate, R.id.dialog_bg };
		
		// Views missing from the layout are skipped.
		for(int id: ids)
			if(findViewById(id)!= null) findViewById(id).setOnClickListener(onClick);
	}
}
