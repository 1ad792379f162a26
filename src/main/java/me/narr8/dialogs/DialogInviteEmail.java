/*
 * Shows a dialog that emails an invitation about one media item. Yes reads the trimmed address,
 * checks it against Android's email pattern and, if it matches, calls the static inviteFriends
 * with a Runnable that cancels this dialog. No and close cancel the dialog. inviteFriends can also
 * be called without the dialog. It marks the given parent as loading before the request and clears
 * that state when any response arrives.
 */
package me.narr8.dialogs;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import me.narr8.android.dev.R;
import me.narr8.extended.classes.ExActivity;
import me.narr8.http.AsyncHttpRequest;
import me.narr8.models.NarrMedia;
import me.narr8.utils.Constants;
import me.narr8.utils.LoadingListener;
import me.narr8.utils.Utils;

import org.json.JSONObject;

public class DialogInviteEmail extends DialogBase implements View.OnClickListener {

	/**
	 * Supplies the id for the invite URL; inviteFriends calls getId on it, so it must be non-null
	 * when Yes is pressed.
	 */
	private NarrMedia item = null;

	public DialogInviteEmail(Context context, NarrMedia _item) {
		super(context);
		this.item = _item;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_invite_email);

		initializeListeners();
		initializeStartState();
		
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		
	}

	private void initializeStartState() {
		Utils.fixBackgroundRepeat(findViewById(R.id.ll_wrapper));
		
		// Phones get a white title colour and other devices black; the next line turns the
		// resource id into a colour value.
		int txtColor= (Constants.D_TYPE== Constants.DeviceType.PHONE)?R.color.titleWhite:R.color.titleBlack;
		 txtColor= getContext().getResources().getColor(txtColor);
		 ((TextView)findViewById(R.id.txt_email)).setTextColor(txtColor);
	}

	private void initializeListeners() {
		
		int [] ids={ R.id.btn_yes, R.id.btn_no, R.id.btn_cancel, R.id.btn_close};
		
		for(int id: ids)
		{
			View v= findViewById(id);
			// Only views present in the layout get the listener.
			if(v!= null) v.setOnClickListener(this);
		}
	}

	private void checkAndSendEmailInvation() {
		
		String email = ((TextView) findViewById(R.id.txt_email)).getText().toString().trim();

		if (!checkEmailIsValid(email)) {
			Toast.makeText(getContext(), getContext().getString(R.string.ERROR_FORMAT_EMAIL), Toast.LENGTH_LONG).show();
		}
		else {
			inviteFriends(this, email, item, new Runnable() {
				@Override
				public void run()
				{
					cancel();
				}
			});
		}
	}
	
	@Override
	public void onClick(View v) 
	{
		int id= v.getId();
		
		// Only yes, no and close have a branch here.
		if (id ==R.id.btn_yes) 
			checkAndSendEmailInvation();
		else if (id ==R.id.btn_no || id== R.id.btn_close) cancel();
	}

	
	
	public static boolean checkEmailIsValid(String email) {
		if (email == null || email.length() == 0)
			return false;
		else
			return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
	
	/**
	 * Returns without a request and without running onFinish when the email is null or empty.
	 */
	public static void inviteFriends(Object parent, String email, NarrMedia item, final Runnable onFinish) {

		if (email == null || email.length() == 0)
			return;

		// The loading state belongs to whatever parent object is passed in.
		final LoadingListener ll= new LoadingListener(parent);
		
		String urlInvite = Constants.HOST + "portal/send_email.json?id=%s&type=%s&email=%s&provider_id=web&lang=%s";
		// The type sent is always "episode", whatever subclass item is.
		final String type = "episode";
		
		AsyncHttpRequest.HttpJSONResponseWithPreAction l = new AsyncHttpRequest.HttpJSONResponseWithPreAction() {
			@Override
			public void onResponse(boolean successful, JSONObject response) {
				// Loading is cleared on every response, but onFinish runs only on success, so a
				// failed invite leaves the caller open with no message.
				ll.setLoadingInterface(false);
				if (successful) {
					Toast.makeText(ExActivity.lastActivity, ExActivity.lastActivity.getString(R.string.USER_SUPPORT_SUCCS), Toast.LENGTH_SHORT).show();
					if(onFinish!= null)
					{
						onFinish.run();
					}
				}
			}
			
			@Override
			public void onPreAction() {
				ll.setLoadingInterface(true);
			}
		};

		// The placeholders are filled in order: item id, type, encoded email and app language.
		AsyncHttpRequest.run(l, String.format(urlInvite, item.getId(), type, Uri.encode(email), ExActivity.getAppLang()),  null, true);
	}
	
}
