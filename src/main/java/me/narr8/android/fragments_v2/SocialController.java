/*
 * Sets up WebViews for a host fragment and handles their navigation. Ordinary links open in a
 * DialogWeb popup. Links starting with "call:" carry a JSON payload, and its "total" field updates
 * the forum counter in the fragment's view. A companion WebChromeClient reports to a callback only
 * when the page moves between finished and not finished.
 */
package me.narr8.android.fragments_v2;

import android.graphics.Color;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.net.URLDecoder;

import me.narr8.android.dev.R;
import me.narr8.dialogs.DialogWeb;
import me.narr8.utils.DotsCounter;
import me.narr8.utils.Log;

import org.json.JSONObject;

public class SocialController {
    protected ExFragment fragment;

    public SocialController(ExFragment fragment) {
        this.fragment = fragment;
    }


    /**
     * Shows the count as text and hides the label when the count is zero or negative.
     */
    private DotsCounter.ICountUpdater onForumCountUpdate = new DotsCounter.ICountUpdater() {
        @Override
        public void onCountUpdated(Integer count) {
            TextView counter = (TextView) fragment.findViewById(R.id.lbl_counter_forum);
            if (counter != null) {
                counter.setText(count.toString());
                counter.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            }
        }
    };

    public WebView initWebView(WebView web) {
        web.getSettings().setJavaScriptEnabled(true);
        web.setVerticalScrollBarEnabled(false);
        web.setHorizontalScrollBarEnabled(false);
        web.getSettings().setSupportZoom(false);
        web.setWebViewClient(new WebClient());
        web.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        web.setBackgroundColor(Color.TRANSPARENT);
        web.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        return web;
    }

    protected interface BooleanRunnable {
        public void run(boolean value);
    }

    public static class WebChromeClient extends android.webkit.WebChromeClient {

        /**
         * Starts as true, so the first callback fires when progress first drops below 100; for
         * progress 10, 50, 100 it calls run(false) at 10 and run(true) at 100, and nothing at 50.
         */
        private boolean lastState = true;
        private BooleanRunnable onPageFinished;

        public WebChromeClient(final BooleanRunnable onPageFinished) {
            this.onPageFinished = onPageFinished;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            boolean newState = newProgress == 100;
            if (lastState != newState) {
                lastState = newProgress == 100;
                if (onPageFinished != null) {
                    onPageFinished.run(newState);
                }
            }
        }
    }

    public class WebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            Log.w("NARR8", "WEB FORUM: " + url);
            if (!url.startsWith("call:")) {
                DialogWeb web = new DialogWeb(fragment.getActivity(), url);
                web.setWebClient(new WebViewClient());
                web.show();
            } else {
                try {
                    String command = URLDecoder.decode(url, "UTF-8");
                    Log.w("NARR8", "FORUM: " + command);
                    // Searching from index 6 skips the colon of "call:" and finds the next one;
                    // for "call:ab:{"total":3}" that colon is at 7, leaving {"total":3}.
                    command = command.substring(command.indexOf(":", 6) + 1);
                    JSONObject json = new JSONObject(command);
                    if (json.has("total")) {
                        onForumCountUpdate.onCountUpdated(json.getInt("total"));
                    }
                } catch (Exception e) {
                    Log.e("NARR8", "Error: ", e);
                }
            }
            return true;
        }
    }
}
