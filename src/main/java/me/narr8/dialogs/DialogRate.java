/*
 * Lets the user rate an episode or serial, with an optional review subject and comment. rate()
 * checks the inputs and passes them to rate(value, title, text). That method picks the URL by
 * media type, builds a multipart body, disables the send button and posts it. On success the
 * response updates the media object, which is saved to the database; a statistic is logged, the
 * listener is told and the dialog cancels. A failed request just cancels. Cancelling hides the
 * keyboard for the comment field.
 */
package me.narr8.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import me.narr8.android.dev.R;
import me.narr8.android.fragment.GlobalMode;
import me.narr8.database.DBHelper;
import me.narr8.extended.classes.ExActivity;
import me.narr8.http.AsyncHttpRequest;
import me.narr8.models.Episode;
import me.narr8.models.NarrMedia;
import me.narr8.models.Serial;
import me.narr8.statistic.Narr8Stat;
import me.narr8.statistic.StatActions;
import me.narr8.statistic.StatReferers;
import me.narr8.utils.Constants;
import me.narr8.utils.Log;
import me.narr8.utils.RateUpdateListener;
import me.narr8.utils.Utils;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogRate extends Dialog implements View.OnClickListener
{
	/**
	 * Each rate URL takes the media id and then the app language.
	 */
	private final String urlEpisodeRate= Constants.HOST+"rating/episode_rate/%s.json?lang=%s";
	private final String urlBookRate= Constants.HOST+"rating/book_rate/%s.json?lang=%s";
	private final String urlSerialRate= Constants.HOST+"rating/serial_rate/%s.json?lang=%s";
	
	private Integer dialogWidth= ViewGroup.LayoutParams.MATCH_PARENT;
	
	private final RateUpdateListener rateUpdateListener;
	
	/**
	 * Updated in place with the rating values the server returns.
	 */
	private final NarrMedia parentTag;
	private View parentView;
	
	public DialogRate(Context context, NarrMedia parentTag, View parentView, RateUpdateListener rateUpdateListener)
	{
		super(context);
		this.parentTag= parentTag;
		this.parentView= parentView;
		this.rateUpdateListener= rateUpdateListener;
		
		// Any exception while hiding the keyboard is swallowed, so a missing comment view cannot
		// break cancelling.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog)
			{
				try {
					InputMethodManager imm= (InputMethodManager)ExActivity.lastActivity.getSystemService (Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(findViewById(R.id.txt_comment).getWindowToken(), 0);
				}
				catch(Exception ex) {}
			}
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_rate);
		
		initializeListeners();
		initializeStartState();
		
		getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.MATCH_PARENT);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	}
	
	public void initializeStartState()
	{
		// An Episode gets the episode title; any other type gets the series title.
		Utils.fixBackgroundRepeat(findViewById(R.id.ll_wrapper));
		
		// Runs before the title and label strings are read below.
		ExActivity.languageManager.updateConfiguration();
		
		((TextView)findViewById(R.id.rate_title)).setText((parentTag instanceof Episode)? 
				getContext().getResources().getString(R.string.DIALOG_RATE_EPISODE):
				getContext().getResources().getString(R.string.DIALOG_RATE_SERIES));
		
		// These labels are optional in the layout and are filled only when present.
		if(findViewById(R.id.average_rating_value)!= null) ((TextView)findViewById(R.id.average_rating_value)).setText(parentTag.getRating().toString());
		if(findViewById(R.id.btn_back)!= null) ((TextView)findViewById(R.id.btn_back)).setText(GlobalMode.getCurrentMode().getTitleString());
		if(findViewById(R.id.rate_count_value)!= null) ((TextView)findViewById(R.id.rate_count_value)).setText(parentTag.getRated().toString());
		
		// The rating can never drop below one star
		((RatingBar)findViewById(R.id.dialog_rb_episode)).setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
			{
				if(rating< 1) ratingBar.setRating(1.0f);
			}
		});
		
	}
	
	public void initializeListeners()
	{
		int [] ids ={  R.id.btn_back, R.id.btn_close, R.id.btn_rate_send, R.id.dialog_bg };
		
		for(int id: ids) {
			if(findViewById(id)!= null) findViewById(id).setOnClickListener(this);
		}
	}
	
	private void rate()
	{
		String subject= ((EditText)findViewById(R.id.txt_subject)).getText().toString();
		String comment= ((EditText)findViewById(R.id.txt_comment)).getText().toString();
		// The cast truncates a fractional rating, so 3.5 stars are sent as 3.
		Integer value= (int)((RatingBar)findViewById(R.id.dialog_rb_episode)).getRating();
		
		// Without subject and comment only the rating value is sent
		if(comment.replaceAll("\\n", "").trim().length()<= 0 && subject.length()<= 0 && value> 0) rate(value, null, null);
		else 
		{
			// A value of 0 always reaches this branch, even with no text. A subject of only spaces
			// fails the quick path, because that test uses the untrimmed length, and is then
			// reported as an empty title.
			if(value<= 0) {
				DialogCustom.showErrorDialog(getContext(), getContext().getResources().getString(R.string.RATE_EPISODE_DESC));
			}
			else if(subject.trim().length()<= 0) {
				DialogCustom.showErrorDialog(getContext(), getContext().getResources().getString(R.string.DIALOG_RATE_ERROR_EMPTY_TITLE));
			}
			else if(comment.replaceAll("\\n", "").trim().length()<= 0) {
				DialogCustom.showErrorDialog(getContext(), getContext().getResources().getString(R.string.DIALOG_RATE_ERROR_EMPTY_COMMENT));
			}
			else rate(value, subject, comment);
		}	
	}
	
	private void rate(final Integer value, final String title, final String text)
	{
		String url= null;
		
		// A Serial uses the serial URL. An Episode whose serial isFake uses the book URL, and
		// other episodes use the episode URL. Any other type returns without sending.
		if(parentTag instanceof Serial)
			url= urlSerialRate;
		else if(parentTag instanceof Episode) {
			if(((Episode)parentTag).getSerial().isFake()) url= urlBookRate;
			else url= urlEpisodeRate;
		}
		if(url== null) return;
		
		MultipartEntity entity= new MultipartEntity();
		
		try {
			Charset charset= Charset.defaultCharset();
			
			// Title and text are added together only when a title is given; the quick path passes
			// null for both, so only "value" is sent.
			if(title!= null)
			{
				entity.addPart("title", new StringBody(title, charset));
				entity.addPart("text", new StringBody(text , charset));
			}
			
			entity.addPart("value", new StringBody(value.toString(), charset));
		}
		catch (UnsupportedEncodingException e) {}
		
		// The button is disabled so it cannot be sent twice. When a progress view exists, the
		// button's label is cleared and the progress is shown in its place.
		findViewById(R.id.btn_rate_send).setEnabled(false);
		if(findViewById(R.id.pb_waiting)!= null) {
			((Button)findViewById(R.id.btn_rate_send)).setText("");
			findViewById(R.id.pb_waiting).setVisibility(View.VISIBLE);
		}
		
		// This call passes the multipart entity as the request body.
		AsyncHttpRequest.run(new AsyncHttpRequest.HttpJSONResponse() {
			@Override
			public void onResponse(boolean succesfull, JSONObject response)
			{
				// A failed request closes the dialog with no message.
				if(!succesfull) cancel();
				else {
					try {
						// Only the fields present in the response are changed, but the user's own
						// rating is always stored.
						if(response.has("rating")) parentTag.setRating((float)response.getDouble("rating"));
						if(response.has("rated")) parentTag.setRated(response.getInt("rated"));
						
						parentTag.setUserRating(value);
						
						// Saving by concrete type keeps the database in step with the values just
						// changed.
						if(parentTag instanceof Episode) DBHelper.updateEpisode((Episode)parentTag);
						if(parentTag instanceof Serial) DBHelper.updateSerial((Serial)parentTag);
						
						// The review-received message appears only when a subject and comment were
						// sent.
						if(title!= null) 
							DialogCustom.showMessageDialog(getContext(), getContext().getResources().getString(R.string.COMMENT_ON_REVIEW));
						
						// Anything that is not an Episode is logged as a serial vote under
						// serial_id.
						int statAction = parentTag instanceof Episode? StatActions.EPISODE_VOTE: StatActions.SERIAL_VOTE;
						String idKey= (parentTag instanceof Episode)?"episode_id":"serial_id";
						
						Narr8Stat.addEvent(statAction, ExActivity.toStrArr(StatReferers.REFERER_ID, idKey), ExActivity.toObjArr(StatReferers.POPUP_SERIAL, parentTag.getId()), ExActivity.FIRST_START);
						
						if(rateUpdateListener!= null) rateUpdateListener.onRateUpdate();
						
						cancel();
					}
					catch(JSONException ex) {
						Log.e("NARR8", ex.getMessage());
					}
				}
			}
		}, String.format(url, parentTag.getId(), ExActivity.getAppLang()), entity);
	}
	
	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		
		// Close, dialog_bg and any other id cancel, just as back does.
		if(id == R.id.btn_back) cancel();
		else if(id == R.id.btn_rate_send) rate();
		else cancel();
	}
}
