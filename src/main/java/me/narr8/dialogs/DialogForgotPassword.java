/*
 * Shows a password-recovery dialog that reads an email address, asks the server to send a recovery
 * email and reports the result. The back, close and send buttons all go through onClick. Send
 * checks the trimmed input, replaces the send button with a progress indicator and starts an async
 * request. The callback either shows a confirmation and cancels the dialog, or shows an error
 * toast and brings the send button back. Cancelling ends in dismiss, which also hides the soft
 * keyboard for the email field.
 */
package me.narr8.dialogs;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import me.narr8.android.dev.R;
import me.narr8.extended.classes.ExActivity;
import me.narr8.http.AsyncHttpRequest;
import me.narr8.utils.Constants;
import me.narr8.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogForgotPassword extends DialogBase implements View.OnClickListener
{
	/**
	 * Both placeholders are filled by String.format with the app language and the URL-encoded trimmed email,
	 * in that order.
	 */
	private static final String urlForgotPassword = Constants.HOST+ "user/forgot_password.json?lang=%s&email=%s";
	
	/**
	 * Used only on phones; other device types size the wrapper view instead of the window.
	 */
	private int dialogWidth = ViewGroup.LayoutParams.MATCH_PARENT;
	
	public DialogForgotPassword(Context context)
	{
		super(context);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, so this order is
		// required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_forgot_password);
		
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		// Phones fill the window; any other device type sets the wrapper width to SCREEN_HEIGHT
		// minus SCREEN_WIDTH.
		if(Constants.DeviceType.PHONE.isCurrentDeviceType()) getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.MATCH_PARENT);
		else findViewById(R.id.rl_wrapper).getLayoutParams().width= Constants.SCREEN_HEIGHT- Constants.SCREEN_WIDTH;
		
		initializeListeners();
		initializeStartState();
	}
	
	public void initializeStartState()
	{
		Utils.fixBackgroundRepeat(findViewById(R.id.rl_wrapper));
	}
	
	public void initializeListeners()
	{
		int [] ids ={  R.id.btn_back, R.id.btn_close, R.id.btn_send };
		
		for(int id: ids)
		{
			// Ids missing from the inflated layout are skipped, so a layout may leave out any of
			// these buttons.
			if(findViewById(id)!= null) findViewById(id).setOnClickListener(this);
		}
	}
	
	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		
		// Any id other than send cancels, so close behaves the same as back.
		if(id == R.id.btn_back) cancel();
		else if(id == R.id.btn_send) forgotPassword();
		else cancel();
	}
	
	@Override
	public void dismiss()
	{
		hideSofInput();
		super.dismiss();
	}
	
	protected void hideSofInput()
	{
		if(findViewById(R.id.txt_email)!= null) {
			// The keyboard service comes from the last active activity, not from the dialog's own
			// context.
			InputMethodManager imm= (InputMethodManager)ExActivity.lastActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(findViewById(R.id.txt_email).getWindowToken(), 0);
		}
	}
	
	private void forgotPassword()
	{
		String email= ((TextView)findViewById(R.id.txt_email)).getText().toString().trim();
		
		// Input made only of spaces trims to empty, shows the empty-email toast and sends no
		// request.
		if(email.equals("")) Toast.makeText(getContext(), getString(R.string.ERROR_EMPTY_EMAIL), Toast.LENGTH_SHORT).show();
		else {
			// Progress is shown before the request starts, and only the failure paths turn it off
			// again.
			setProgressVisible(true);
			forgotPassword(email);
		}
	}
	
	private void setProgressVisible(boolean v)
	{
		if(v) {
			findViewById(R.id.btn_send).setVisibility(View.INVISIBLE);
			findViewById(R.id.pb_waiting).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.btn_send).setVisibility(View.VISIBLE);
			findViewById(R.id.pb_waiting).setVisibility(View.INVISIBLE);
		}
	}
	
	private void forgotPassword(String email)
	{
		AsyncHttpRequest.run(new me.narr8.http.AsyncHttpRequest.HttpJSONResponse() {
			@Override
			public void onResponse(boolean succesfull, JSONObject response)
			{
				if(!succesfull) {
					// A failure without a "code" field only restores the send button and shows no
					// message.
					if(!response.has("code")) {
						setProgressVisible(false);
					}
					else {
						try
						{
							Integer code= response.getInt("code");
							switch (code)
							{
								// Codes 400 and 404 both mean an invalid email. Any other code
								// appends the server's "msg"; for example, msg "busy" shows the
								// send-data error followed by " busy".
								case 400:
								case 404:
									Toast.makeText(getContext(), getString(R.string.ERROR_INVALID_EMAIL), Toast.LENGTH_SHORT).show();
								break;
								
								default:
									String msg=  response.has("msg")? response.getString("msg"): null;
									Toast.makeText(getContext(), getString(R.string.ERROR_SEND_DATA) +" "+ (msg== null? "": msg), Toast.LENGTH_SHORT).show();
								break;
							}
						}
						catch(JSONException ex) {
						}
						// This runs after the switch and also after a JSON parse error, so the
						// send button always comes back once a code is present.
						setProgressVisible(false);
					}
				}
				else {
					// On success the dialog closes after the confirmation is shown, and cancel
					// hides the keyboard on the way out.
					DialogCustom.showMessageDialog(getContext(), getString(R.string.PASSWORD_RECOVERY_EMAIL_SENT));
					cancel();
				}
			}
		}, String.format(urlForgotPassword, ExActivity.getAppLang(), Uri.encode(email)), null, false);
	}
}
