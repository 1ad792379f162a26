/*
 * Runs HTTP requests on daemon worker threads and delivers the body either to a Handler, which
 * moves it onto the thread that built that Handler, or straight on the worker thread. The JSON
 * entry points run and runNotUI send the body through handleWithCheck, which separates success
 * from a server error object, calls the caller's callback, clears user data on 401 and may show a
 * single shared error dialog whose repeat button reissues the request. runWithoutCheck passes the
 * raw string through instead. Dialogs and resources are reached through ExActivity.lastActivity
 * and mainActivity, so both must be set before a request completes.
 */
package me.narr8.http;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import me.narr8.android.dev.R;
import me.narr8.dialogs.DialogCustom;
import me.narr8.extended.classes.ExActivity;
import me.narr8.utils.Log;

import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncHttpRequest extends Thread {

	/**
	 * Most recent error dialog; showErrorOrRepeatDialog cancels it before creating the next, so
	 * this class keeps at most one open.
	 */
	public static DialogCustom					dialog				= null;
	private static final String					TAG					= "NARR8";

	/**
	 * successful is false on network, parse or server failure, and response is then either null or
	 * the server's error object.
	 */
	public static interface HttpResponse<T> {
		public void onResponse(boolean successful, T response);
	}

	public static interface HttpStringResponse extends HttpResponse<String> {
	}

	public static interface HttpJSONResponse extends HttpResponse<JSONObject> {
	}

	/**
	 * onPreAction runs before the worker thread starts: on the calling thread in run, and posted
	 * to the UI thread in runNotUI.
	 */
	public static interface HttpJSONResponseWithPreAction extends HttpJSONResponse {
		public void onPreAction();
	}

	/**
	 * Carries a caller-chosen tag into the callback; nothing in this class reads it.
	 */
	public static abstract class TaggedHttpJSONResponse implements HttpJSONResponse {
		public Object	tag	= null;

		public TaggedHttpJSONResponse() {
		}

		public TaggedHttpJSONResponse(Object tag) {
			this.tag = tag;
		}
	}

	private static interface Receiver<T> {
		public void onResponse(T response);
	}

	/**
	 * Being both Handler and Receiver lets runImpl recognise it and post the body as a Message
	 * instead of calling onResponse on the worker thread; subclasses override handleMessage.
	 */
	private static class UIHandler extends Handler implements Receiver<String> {
		@Override
		public void onResponse(String response) {

		}
	}

	private String						url;
	private MultipartEntity				entity;
	private Receiver<String>			receiver;
	private boolean						addHeaders			= true;

	public AsyncHttpRequest(Receiver<String> receiver, String url, MultipartEntity entity, boolean addHeaders) {
		super();
		// Daemon, so an unfinished request does not keep the VM from exiting.
		setDaemon(true);
		this.receiver = receiver;
		this.url = url;
		this.entity = entity;
		this.addHeaders = addHeaders;
	}

	@Override
	public void run() {

		// Catches every Throwable so a failure in the request or in a non-Handler callback ends
		// only this thread; on OutOfMemoryError it also requests garbage collection.
		try {
			runImpl();
		} catch (Throwable e) {
			Log.e("NARR8", "Error: " + e.getMessage());

			if (e instanceof OutOfMemoryError) {
				System.gc();
			}
		}
	}

	private void runImpl() {

		// Null when the request failed; it is still delivered so the receiver can report the
		// failure.
		String response = HttpRequest.sendRequest(url, entity, addHeaders);

		if (receiver != null) {
			// A Handler receives the body as msg.obj with what set to 1, on its own looper thread;
			// any other receiver is called here on the worker thread.
			if (receiver instanceof Handler) {
				Message msg = Message.obtain();
				msg.what = 1;
				msg.obj = response;
				((Handler) receiver).sendMessage(msg);
			} else {
				receiver.onResponse(response);
			}
		}
	}

	public static void run(final HttpJSONResponse response, final String url, final MultipartEntity entity) {
		run(response, url, entity, true, true);
	}

	public static void run(final HttpJSONResponse response, final String url, final MultipartEntity entity, final boolean showRepeatDialog) {
		run(response, url, entity, showRepeatDialog, true);
	}

	/**
	 * Must be called on a thread with a Looper, normally the UI thread, because the UIHandler
	 * binds to the caller's thread and handleWithCheck then runs there.
	 */
	public static void run(final HttpJSONResponse response, final String url, final MultipartEntity entity, final boolean showRepeatDialog, final boolean addHeaders) {
		if (response instanceof HttpJSONResponseWithPreAction) {
			((HttpJSONResponseWithPreAction) response).onPreAction();
		}

		new AsyncHttpRequest(new UIHandler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// String.valueOf turns a null body into the text "null", which does not parse as
				// an object, so handleWithCheck treats it as a failure.
				String body = String.valueOf(msg.obj);
				handleWithCheck(body, response, url, entity, showRepeatDialog, addHeaders);
			}
		}, url, entity, addHeaders).start();
	}

	/**
	 * The reply is handled on the worker thread, so the callback must not touch views directly;
	 * only the pre-action and the dialogs are posted to the UI thread.
	 */
	public static void runNotUI(final HttpJSONResponse response, final String url, final MultipartEntity entity, final boolean showRepeatDialog, final boolean addHeaders) {
		if (response instanceof HttpJSONResponseWithPreAction) {
			ExActivity.lastActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					((HttpJSONResponseWithPreAction) response).onPreAction();
				}
			});
		}

		new AsyncHttpRequest(new Receiver<String>() {

			@Override
			public void onResponse(String body) {

				handleWithCheck(body, response, url, entity, showRepeatDialog, addHeaders);
			}
		}, url, entity, addHeaders).start();
	}

	private static void handleWithCheck(String body, final HttpJSONResponse response, final String url, final MultipartEntity entity, final boolean showRepeatDialog,
			final boolean addHeaders) {
		JSONObject resp = null;
		boolean succesfull = false;
		boolean hasError = false;
		// A body with an error key yields that error object and failure; otherwise the response
		// object, or the whole body if it has none, counts as success. Any parse failure leaves
		// resp null and succesfull false.
		try {
			final JSONObject data = new JSONObject(body);

			if (data.has("error")) {
				resp = data.getJSONObject("error");
				succesfull = false;
				hasError = true;
			} else {
				if (data.has("response")) {
					resp = data.getJSONObject("response");
				} else {
					resp = data;
				}
				succesfull = true;
			}
		} catch (Exception e1) {

		}

		if (response != null) {
			// A throwing callback is logged, and in non-PUBLISH builds also shown in a dialog, so
			// the error handling below still runs.
			try {
				response.onResponse(succesfull, resp);
			} catch (Exception e) {
				Log.e(TAG, "Error: ", e);
				if (!ExActivity.PUBLISH) {
					final Exception e1 = e;
					ExActivity.lastActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							new DialogCustom(ExActivity.lastActivity, "Error").setDescription(e1.toString()).show();
						}
					});
				}
			}
		}

		// For an error such as {"code":401,"msg":"Not subscribed"}, user data is cleared if
		// authorized, then the method returns before any dialog because that message needs no
		// retry.
		if (!succesfull && resp != null) {
			int code;
			if (resp.has("code")) {
				code = resp.optInt("code");
			} else {
				code = 0;
			}
			handleErrorCode(code);
			try {
				String msg;
				if (resp.has("msg")) {
					msg = resp.getString("msg");
				} else {
					msg = "";
				}
				if (noNeedRepeat(msg)) {
					return;
				}
			} catch (JSONException e1) {
				Log.e(TAG, e1.getMessage());
			}
		}

		// Only a server error object gets a caption, and a missing msg makes getErrorCaption throw
		// and leaves desc null; that case and network or parse failures show the no-connection
		// text with repeat, while a caption turns repeat off.
		if (!succesfull && showRepeatDialog) {
			String desc = null;
			if (hasError) {
				try {
					desc = getErrorCaption(resp);
				} catch (JSONException e1) {
					Log.e(TAG, "Error: ", e1);
				}
			}

			boolean repeat;
			if (desc == null) {
				repeat = true;
			} else {
				repeat = false;
			}
			final String finalDesc = desc == null ? ExActivity.mainActivity.getString(R.string.ERROR_NO_CONNECTION) : desc;
			final boolean repeatEnabled = repeat;

			ExActivity.lastActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {

					showErrorOrRepeatDialog(finalDesc, new View.OnClickListener() {
						public void onClick(View v) {
							// A retry always goes through run, so a request first made with
							// runNotUI is repeated on the UI-handler path.
							AsyncHttpRequest.run(response, url, entity, showRepeatDialog, addHeaders);
						}
					}, repeatEnabled);
				}
			});
		}
	}

	private static void handleErrorCode(int code) {
		switch (code) {
		case 401:
			if (ExActivity.AUTHORIZED) {
				ExActivity.clearUserData();
			}
			break;

		default:
			break;
		}
	}

	private static boolean noNeedRepeat(String msg) {
		return msg != null && (msg.equals("Not subscribed") || msg.equals("Already subscribed"));
	}

	/**
	 * For errorCode "-12" the key becomes F12 and ERROR_F12 is looked up; if it does not exist msg
	 * is tried, and if neither matches the server msg is returned unchanged.
	 */
	private static String getErrorCaption(JSONObject response) throws JSONException {
		String msg = response.getString("msg");

		String errorId = msg;

		if (response.has("errorCode")) {
			errorId = response.getString("errorCode").replace("-", "F");
		}

		int stringId = getStringId(errorId);

		if (stringId == 0 && !errorId.equals(msg)) {
			stringId = getStringId(msg);
		}

		if (stringId != 0) {
			msg = ExActivity.lastActivity.getString(stringId);
		}

		return msg;
	}

	// Looks up an ERROR_* string resource by name, 0 if none exists
	private static int getStringId(String id) {
		// Spaces become underscores and letters upper case, so "Not subscribed" is looked up as
		// ERROR_NOT_SUBSCRIBED.
		return ExActivity.lastActivity.getResources().getIdentifier("ERROR_" + id.replace(" ", "_").toUpperCase(), "string", ExActivity.lastActivity.getPackageName());
	}

	/**
	 * Skips JSON parsing: a null body means failure, otherwise its text goes to the callback with
	 * true. This dialog always offers repeat, and a retry passes showRepeatDialog and addHeaders
	 * as true whatever was given here.
	 */
	public static void runWithoutCheck(final HttpStringResponse response, final String url, final MultipartEntity entity, final boolean showRepeatDialog, final boolean addHeaders) {
		new AsyncHttpRequest(new UIHandler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Object data = msg.obj;
				boolean succesfull = false;
				try {
					if (data == null) {
						throw new Exception();
					}
					if (response != null) {
						response.onResponse(true, data.toString());
					}
					succesfull = true;
				} catch (Exception e) {
					Log.e(TAG, "Error: ", e);

					if (response != null) {
						response.onResponse(false, null);
					}
				}

				if (!succesfull && showRepeatDialog) {
					showErrorOrRepeatDialog(ExActivity.lastActivity.getString(R.string.ERROR_NO_CONNECTION), new View.OnClickListener() {
						public void onClick(View v) {
							runWithoutCheck(response, url, entity, true, true);
						}
					});
				}
			}
		}, url, entity, addHeaders).start();

	}

	public static void showErrorOrRepeatDialog(String description, View.OnClickListener onClick) {
		showErrorOrRepeatDialog(description, onClick, true);
	}

	/**
	 * Expects the UI thread. In PUBLISH builds with repeat false only an OK button is shown;
	 * otherwise the yes button runs onClick under the repeat label. Failures to build or show the
	 * dialog are only logged.
	 */
	public static void showErrorOrRepeatDialog(String description, View.OnClickListener onClick, boolean repeat) {

		try {
			// Errors while cancelling the previous dialog are ignored so the new one is still
			// shown.
			if (dialog != null) {
				dialog.cancel();
			}
		} catch (Exception e) {
		}

		try {
			dialog = new DialogCustom(ExActivity.lastActivity, ExActivity.mainActivity.getString(R.string.ERROR));
			dialog.setDescription(description);

			if (repeat || !ExActivity.PUBLISH) {
				dialog.setOnClickListener_Yes(onClick);
				dialog.setTitle_Yes(ExActivity.mainActivity.getString(R.string.COMMON_REPEAT));
				dialog.setTitle_No(ExActivity.mainActivity.getString(R.string.COMMON_CANCEL));
			} else {
				dialog.setTitle_No(ExActivity.mainActivity.getString(R.string.COMMON_OK));
			}
			dialog.show();
		} catch (Exception e) {
			Log.e(TAG, "Error: ", e);
		}
	}

}
