/*
 * Shows Twitter's sign-in page in a WebView inside a dialog and hands the sign-in result back to
 * Tweet. The constructor stores the dialog as the static instance, so
 * Tweet.dealWithTwitterResponse can cancel it when a verifier arrives. When the page is asked to
 * load a URL containing "oauth_verifier" or "denied", that URL is wrapped in an Intent and passed
 * to Tweet instead of being loaded. If the dialog stops while the social callback is still set,
 * the callback gets an error; a verifier redirect clears the callback first, so a successful
 * sign-in closes without an error.
 */
package me.narr8.social.tweet;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import me.narr8.android.fragments_v2.AuthFragment;
import me.narr8.extended.classes.ExActivity;
import me.narr8.utils.LoadingListener;
import me.narr8.utils.Log;

public class TwitterDialog extends Dialog {

    static final FrameLayout.LayoutParams    FILL         = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                                                  FrameLayout.LayoutParams.MATCH_PARENT);
    private String                           mUrl;
    private AuthFragment.IGetUserFormSocial onGetInfo;
    private LoadingListener                  listener;
    private LinearLayout                     mContent;
    private ProgressDialog                   mSpinner;
    private WebView                          mWebView;

    /**
     * Holds the most recently constructed dialog; the constructor sets it and nothing in this
     * class resets it.
     */
    private static TwitterDialog            mInstance    = null;

    public WebView getWebView() {
        return mWebView;
    }

    public LinearLayout getContent() {
        return mContent;
    }
    
    public static TwitterDialog getInstance() {
        return mInstance;
    }

    public TwitterDialog(Context context, String url, AuthFragment.IGetUserFormSocial onGetInfo, LoadingListener listener) {
        super(context);
        mInstance = this;
        this.onGetInfo = onGetInfo;
        this.listener = listener;
        this.mUrl = url;
        if (mUrl.startsWith("http://"))
            mUrl = mUrl.replace("http:", "https:");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner = new ProgressDialog(getContext());

        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner.setMessage("Loading...");
        mContent = new LinearLayout(getContext());
        mContent.setOrientation(LinearLayout.VERTICAL);
        
        setUpWebView();
        
        // Measures the last activity's display, not the dialog's context; on a 1080x1920 display
        // the content is sized (int)(1080*0.95)=1026 by (int)(1920*0.9)=1728.
        Point size = new Point(ExActivity.lastActivity.getWindowManager().getDefaultDisplay().getWidth(),
                ExActivity.lastActivity.getWindowManager().getDefaultDisplay().getHeight());
        
        addContentView(mContent, new FrameLayout.LayoutParams((int) (size.x * 0.95),
                (int) (size.y * 0.9)));
    }

    private void setUpWebView() {
        mWebView = new WebView(getContext());

        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The OAuth result (granted or denied) is handled by Tweet instead of the WebView
                if (url.contains("oauth_verifier") || url.contains("denied")) {
                    Intent intent = new Intent();
                    intent.setData(Uri.parse(url));
                    // Only a verifier clears the callback, so onStop stays silent when Tweet
                    // cancels the dialog; a denial keeps the callback, so closing the dialog
                    // reports the x02 error.
                    if (url.contains("oauth_verifier"))
                        onGetInfo = null;
                    Tweet.dealWithTwitterResponse(intent, listener);
                    // Returning true stops the WebView from navigating to the redirect URL itself.
                    return true;
                }
                return false;
            }
            
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setLayoutParams(FILL);
        mContent.addView(mWebView);
    }

    @Override
    protected void onStart() {
        Log.w("NARR8-TWEET", "loadUrl = " + mUrl);
        // mWebView exists here because onCreate runs before onStart; each time the dialog starts,
        // the page is loaded again.
        mWebView.loadUrl(mUrl);
        super.onStart();
    }

    /**
     * Reports an error whenever the dialog stops while a callback is set. The callback is
     * cleared once a successful redirect arrives.
     */
    protected void onStop() {
        if (onGetInfo != null) {
            // Posts the error to the UI thread of the last activity.
            ExActivity.lastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onGetInfo.onError("twitter", "Twitter auth error x02, try again later");
                }
            });
        }
    }
}
