/*
 * The dialog builds its WebView in onCreate and loads the URL in onStart. Every link the page
 * follows goes through handleRedirect. A URL starting with VkApp.CALLBACK_URL is the result: a URL
 * containing access_token= calls onComplete, anything else calls onError with the
 * error_description from the fragment. A cancel also calls onError. mAnswered makes sure the
 * listener hears at most once, even though both shouldOverrideUrlLoading and onPageFinished can
 * see the same redirect.
 */
package me.narr8.social.vk;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import me.narr8.utils.Log;

/**
 * WebView dialog that shows a VK page (the OAuth authorize page, or an API method page) and hands
 * the redirect to VkApp.CALLBACK_URL back to the listener: onComplete gets the whole redirect URL,
 * whose fragment holds access_token, expires_in and user_id; a redirect carrying an error, or the
 * user closing the dialog, gives onError.
 */
public class VkDialog extends Dialog {

	/**
	 * Shared full-size layout parameters for the WebView inside the content layout.
	 */
	static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT);

	private final String mUrl;
	private final VkApp.VkDialogListener mListener;
	private LinearLayout mContent;
	private WebView mWebView;
	/** Set once the listener has had its answer, so closing the dialog afterwards reports nothing. */
	private boolean mAnswered = false;

	public VkDialog(Context context, String url, VkApp.VkDialogListener listener) {
		super(context);
		this.mUrl = url;
		this.mListener = listener;
		// A cancel (back key or a touch outside) reports "canceled" unless the listener has
		// already been answered. dismiss() does not call this listener.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				answerError("canceled");
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be called before any content is added, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContent = new LinearLayout(getContext());
		mContent.setOrientation(LinearLayout.VERTICAL);

		// The WebView must exist before onStart, which loads the URL into it.
		setUpWebView();

		// Same size as the Twitter dialog: 95% of the display width and 90% of its height.
		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		// For example, a 1080 by 1920 display gives a dialog of 1026 by 1728 pixels.
		addContentView(mContent, new FrameLayout.LayoutParams((int) (metrics.widthPixels * 0.95),
				(int) (metrics.heightPixels * 0.9)));
	}

	private void setUpWebView() {
		mWebView = new WebView(getContext());
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true for the callback URL stops the WebView from loading it; all other
				// URLs return false and load normally.
				return handleRedirect(url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Some WebViews load the redirect page instead of asking shouldOverrideUrlLoading.
				handleRedirect(url);
			}
		});
		// JavaScript is turned on for the web authorisation page.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setLayoutParams(FILL);
		mContent.addView(mWebView);
	}

	/**
	 * True when url is the callback redirect: "...blank.html#access_token=...&user_id=..." completes,
	 * "...blank.html#error=...&error_description=..." (or one without a token) is an error.
	 */
	boolean handleRedirect(String url) {
		// Only the callback URL counts; every other page, including VK's login form, is left
		// alone.
		if (url == null || !url.startsWith(VkApp.CALLBACK_URL)) {
			return false;
		}
		// The token test is a substring check anywhere in the URL.
		if (url.contains("access_token=")) {
			if (!mAnswered) {
				mAnswered = true;
				Log.d("NARR8-VK", "VK redirect with token");
				if (mListener != null)
					mListener.onComplete(url);
			}
		} else {
			String fragment = Uri.parse(url).getFragment();
			// The fragment is parsed as a query string so getQueryParameter can read it, which
			// also decodes it. For example, "#error=x&error_description=User%20denied" gives "User
			// denied".
			String description = fragment != null ? Uri.parse("?" + fragment).getQueryParameter("error_description") : null;
			// When there is no fragment or no description, the whole URL is reported.
			answerError(description != null ? description : url);
		}
		// Every callback redirect closes the dialog, whatever the answer was.
		dismiss();
		return true;
	}

	private void answerError(String description) {
		if (!mAnswered) {
			mAnswered = true;
			if (mListener != null)
				mListener.onError(description);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.w("NARR8-VK", "loadUrl = " + mUrl);
		// Runs on each start of the dialog, so showing it again reloads the URL.
		mWebView.loadUrl(mUrl);
	}
}
