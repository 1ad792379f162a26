/*
 * Shows a full-screen dialog holding a WebView that loads a given URL with JavaScript enabled. The
 * two setWebClient overloads store an optional WebViewClient and WebChromeClient. Those clients
 * are applied only when the view is built in onCreate, so they must be set before the dialog is
 * first shown. When the dialog stops, the page is paused through a reflective call to
 * WebView.onPause and then replaced with about:blank.
 */
package me.narr8.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import me.narr8.android.dev.R;
import me.narr8.utils.Log;

public class DialogWeb extends Dialog implements View.OnClickListener {

	private WebView web_video;
	private String url;
	private static final String TAG = "NARR8";
	private WebViewClient webViewClient;
	private WebChromeClient chromeClient;
	/**
	 * Records whether pause() has already paused the page; the next pause() call dismisses the
	 * dialog instead.
	 */
	private Boolean paused = false;

	public DialogWeb(Context context, String url) {
		super(context);
		this.url = url;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_web);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		initializeStartState();
		initializeListeners();

	}

	public void initializeStartState() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		web_video = (WebView) findViewById(R.id.web_video);

		// The clients are applied before loadUrl, so they already receive the first page load.
		if (webViewClient != null) {
			web_video.setWebViewClient(webViewClient);
		}
		if (chromeClient != null) {
			web_video.setWebChromeClient(chromeClient);
		}
		web_video.getSettings().setJavaScriptEnabled(true);
		web_video.loadUrl(url);

		Log.w(TAG, "DialogWeb.loadUrl = " + url);
	}

	public void setWebClient(WebViewClient client) {
		this.webViewClient = client;
	}

	public void setWebClient(WebChromeClient client) {
		this.chromeClient = client;
	}

	/**
	 * Does nothing before onCreate, while web_video is still null. The first call pauses the page
	 * and the second call dismisses the dialog.
	 */
	public void pause() {
		if (web_video != null) {
			if (paused) {
				this.dismiss();
				return;
			}
			paused = true;
			try {
				Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(findViewById(R.id.web_video), (Object[]) null);
			} catch (Exception e) {
			}
		}
	}

	public void initializeListeners() {
		int ids[] = { R.id.btn_close };
		for (int id : ids) {
			if (findViewById(id) != null)
				findViewById(id).setOnClickListener(this);
		}
	}

	private void stopWebView(final WebView web) {
		try {
			// Looks up WebView.onPause by name at run time; any failure is logged rather than
			// thrown, so onStop still goes on.
			Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(web, (Object[]) null);
		} catch (Exception e) {
			Log.e(TAG, "Error: ", e);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_close) {
			// Sends the close button down the same path as the back key, which by default cancels
			// a cancelable dialog.
			onBackPressed();
		}
	}

	@Override
	protected void onStop() {
		Log.w(TAG, "DialogWeb.onStop();");
		stopWebView(web_video);
		// Replaces the loaded page with an empty one after it has been paused.
		web_video.loadUrl("about:blank");
		super.onStop();
	}

}
