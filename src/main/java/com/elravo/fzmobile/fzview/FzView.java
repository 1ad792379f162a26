/*
 * Shows the GI center pages in a WebView that is created lazily and carries messages both ways.
 * showPanel builds the page URL from the host that FzService stored and from the Controller's
 * stored values, loads it and tells the observers. Page calls to fzmobile.postMessage are posted
 * to the view's thread, checked against the SDK host and dispatched to the observers. Controller
 * calls become javascript: URLs that wait in pendingScripts until onPageFinished. The observer
 * list and the pending queue are plain ArrayLists with no locking.
 */
package com.elravo.fzmobile.fzview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.fzview.observer.FzObserver;
import com.elravo.fzmobile.service.FzService;
import com.elravo.fzmobile.utils.SettingsStore;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The view in the game's layout that holds the GI center panel: a web page from the SDK host,
 * hidden until the game opens it. The page talks to the game through the "fzmobile" JavaScript
 * object (fzmobile.postMessage(name, argsJsonArray)); the game talks to the page through
 * getController().
 */
public class FzView extends FrameLayout {

	private static final String TAG = "FzView";
	private static final String JS_OBJECT = "fzmobile";

	/**
	 * Notified in the order they were added; addObserver skips null and duplicates.
	 */
	private final List<FzObserver> observers = new ArrayList<FzObserver>();
	private final Controller controller = new Controller();
	/** Page calls made before the page finished loading; they run once it has. */
	private final List<String> pendingScripts = new ArrayList<String>();
	/**
	 * Created on the first showPanel and reused for every later page.
	 */
	private WebView panel;
	/**
	 * Set to false at each load in showPanel and to true in onPageFinished; runScript queues its
	 * script while it is false.
	 */
	private boolean pageLoaded;
	/** The address of the page the panel shows, as its client last reported it. */
	private String pageUrl;

	public FzView(Context context) {
		super(context);
		// The view starts hidden and becomes visible only through showPanel.
		setVisibility(View.GONE);
	}

	public FzView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVisibility(View.GONE);
	}

	public Controller getController() {
		return controller;
	}

	public void addObserver(FzObserver observer) {
		if (observer != null && !observers.contains(observer)) {
			observers.add(observer);
		}
	}

	/**
	 * Passes the activity's resume on to the panel's WebView; it does nothing before the panel is
	 * first opened.
	 */
	public void onResume() {
		if (panel != null) {
			panel.onResume();
		}
	}

	public void onPause() {
		if (panel != null) {
			panel.onPause();
		}
	}

	/** The panel starts no activity for a result, so there is nothing to hand on. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/** Back closes an open panel and is consumed; other keys get the view's usual handling. */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed only while the panel is visible, so when the panel is hidden the key
		// gets the view's usual handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && getVisibility() == View.VISIBLE) {
			hidePanel();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void showPanel(Constants.Location location) {
		// FzService.onStartCommand writes KEY_HOST; without it no session has started and no URL
		// can be built.
		String host = SettingsStore.getString(getContext(), FzService.KEY_HOST, null);
		if (host == null) {
			Log.e(TAG, "No SDK session started yet, the panel can't be opened");
			return;
		}
		if (panel == null) {
			panel = createPanel();
			addView(panel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		// The query carries the Controller's stored values, e.g. support id "42" with no level set
		// and both flags off gives supportId=42&playerLevel=&pushes=false&notifications=false.
		Uri url = Uri.parse(host).buildUpon()
				.appendEncodedPath(location.getPath())
				.appendQueryParameter("supportId", SettingsStore.getString(getContext(), Controller.KEY_SUPPORT_ID, ""))
				.appendQueryParameter("playerLevel", SettingsStore.getString(getContext(), Controller.KEY_PLAYER_LEVEL, ""))
				.appendQueryParameter("pushes", String.valueOf(SettingsStore.getBoolean(getContext(), Controller.KEY_PUSHES, false)))
				.appendQueryParameter("notifications", String.valueOf(SettingsStore.getBoolean(getContext(), Controller.KEY_NOTIFICATIONS, false)))
				.build();
		// Reset before loading, so that Controller calls made from now on wait for the new page
		// instead of running on the old one.
		pageLoaded = false;
		panel.loadUrl(url.toString());
		setVisibility(View.VISIBLE);
		// Observers get onShow as soon as the load starts, before the page has finished.
		for (FzObserver observer : observers) {
			observer.onShow();
		}
	}

	private void hidePanel() {
		// Only the view is hidden; the WebView and its page stay, and the next showPanel reloads
		// the URL.
		setVisibility(View.GONE);
		for (FzObserver observer : observers) {
			observer.onHide();
		}
	}

	private WebView createPanel() {
		WebView webView = new WebView(getContext());
		// JavaScript must be on for the page to call fzmobile.postMessage and for runScript's
		// javascript: URLs to run.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new PageBridge(), JS_OBJECT);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Recorded when a page starts loading, so isOnSdkHost judges the page now loading,
				// including after the page navigates away from the host.
				pageUrl = url;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				pageUrl = url;
				pageLoaded = true;
				// Runs the queued calls in the order they were made, then clears the queue so that
				// none runs twice.
				for (String script : pendingScripts) {
					view.loadUrl(script);
				}
				pendingScripts.clear();
			}
		});
		return webView;
	}

	private void runScript(String script) {
		// e.g. launchEvent("f", "1") becomes javascript:f(1).
		String url = "javascript:" + script;
		if (panel != null && pageLoaded) {
			panel.loadUrl(url);
		} else {
			pendingScripts.add(url);
		}
	}

	/**
	 * A message from the page: the observer calls it names get their arguments from the JSON
	 * array; "hide" closes the panel; any other name, or arguments that don't parse, go to
	 * didReceiveUnknownJSMessage as they came.
	 */
	void dispatchMessage(String name, String args) {
		try {
			// Null args count as an empty array; text that is not a JSON array throws
			// JSONException and ends in the catch.
			JSONArray json = new JSONArray(args != null ? args : "[]");
			// "hide" is handled before the observer loop, so the panel is hidden once rather than
			// once per observer.
			if ("hide".equals(name)) {
				hidePanel();
				return;
			}
			// e.g. onUserReward with ["gold",5] calls onUserReward("gold", 5) on each observer. If
			// an argument is missing or has the wrong type, JSONException stops the loop part way,
			// and the catch then sends didReceiveUnknownJSMessage to every observer, including
			// those already called.
			for (FzObserver observer : observers) {
				if ("onUserReward".equals(name)) {
					observer.onUserReward(json.getString(0), json.getInt(1));
				} else if ("onNewsUpdate".equals(name)) {
					observer.onNewsUpdate(json.getInt(0));
				} else if ("onEventsCountChange".equals(name)) {
					observer.onEventsCountChange(json.getInt(0));
				} else if ("onUserData".equals(name)) {
					observer.onUserData(json.getString(0));
				} else if ("onOfferShow".equals(name)) {
					observer.onOfferShow();
				} else if ("onOfferHide".equals(name)) {
					observer.onOfferHide();
				} else {
					observer.didReceiveUnknownJSMessage(name, args);
				}
			}
		} catch (JSONException e) {
			for (FzObserver observer : observers) {
				observer.didReceiveUnknownJSMessage(name, args);
			}
		}
	}

	/** Whether the panel is showing a page from the SDK host; call on the main thread. */
	private boolean isOnSdkHost() {
		// Compares scheme, host (ignoring case) and port; a missing host, a missing page URL or a
		// missing part of the stored host gives false.
		String host = SettingsStore.getString(getContext(), FzService.KEY_HOST, null);
		String current = pageUrl;
		if (host == null || current == null) {
			return false;
		}
		Uri sdk = Uri.parse(host);
		Uri page = Uri.parse(current);
		// getPort is -1 when no port is written, so a page address that writes out a port the host
		// leaves implicit counts as another host.
		return sdk.getHost() != null && sdk.getHost().equalsIgnoreCase(page.getHost())
				&& sdk.getScheme() != null && sdk.getScheme().equalsIgnoreCase(page.getScheme())
				&& sdk.getPort() == page.getPort();
	}

	private class PageBridge {
		/** Called by the page on a WebView thread; the observers get it on the main thread. */
		@JavascriptInterface
		public void postMessage(final String name, final String args) {
			// The host check and the dispatch both run inside the posted task, so pageUrl is read
			// on the thread where the WebViewClient writes it.
			post(new Runnable() {
				@Override
				public void run() {
					// A message from a page off the SDK host is dropped, with only a log line.
					if (!isOnSdkHost()) {
						Log.w(TAG, "Ignoring a page message from outside the SDK host");
						return;
					}
					dispatchMessage(name, args);
				}
			});
		}
	}

	/**
	 * The game's calls into the panel. Values the page needs when it opens are kept in the SDK's
	 * store and sent with the page address; events and payments are page calls, queued until the
	 * page has loaded.
	 */
	public class Controller {
		/** The game's own id of its player; SessionInitializer sends it as supportId. */
		public static final String KEY_SUPPORT_ID = "inGamePlayerId";
		/**
		 * These keys share SettingsStore with the SDK's other values; showPanel reads them when it
		 * builds the URL.
		 */
		static final String KEY_PLAYER_LEVEL = "playerLevel";
		static final String KEY_PUSHES = "pushesAllowed";
		static final String KEY_NOTIFICATIONS = "notificationsAllowed";

		public void showFunzay(Constants.Location location) {
			showPanel(location);
		}

		public void setSupportId(String supportId) {
			// Null is stored as empty text, so the supportId query parameter is always present.
			SettingsStore.putString(getContext(), KEY_SUPPORT_ID, supportId != null ? supportId : "");
		}

		public void setPlayerLevel(int level) {
			// Stored as text because showPanel reads it back with getString.
			SettingsStore.putString(getContext(), KEY_PLAYER_LEVEL, String.valueOf(level));
		}

		public void setPushesAllowed(boolean allowed) {
			SettingsStore.putBoolean(getContext(), KEY_PUSHES, allowed);
		}

		public void setNotificationsAllowed(boolean allowed) {
			SettingsStore.putBoolean(getContext(), KEY_NOTIFICATIONS, allowed);
		}

		/**
		 * Calls the page function name with args, which is JavaScript argument text: a string
		 * argument comes already quoted, e.g. launchEvent("game.callOffer", "\"group\"").
		 */
		public void launchEvent(String name, String args) {
			// args goes into the call as it is, so it must already be valid JavaScript argument
			// text; null gives a call with no arguments.
			runScript(name + "(" + (args != null ? args : "") + ")");
		}

		/** Tells the page about a payment the player made in the game. */
		public void savePayment(String productId, String isoCurrency, Double price, String subjectCurrency, Double subjectAmount) {
			JSONArray args = new JSONArray();
			args.put(productId);
			args.put(isoCurrency);
			args.put(price);
			args.put(subjectCurrency);
			args.put(subjectAmount);
			String json = args.toString();
			// Removing the outer brackets turns the JSON array into an argument list, e.g.
			// ["p1","USD",1.99,"gold",2.5] becomes game.savePayment("p1","USD",1.99,"gold",2.5).
			launchEvent("game.savePayment", json.substring(1, json.length() - 1));
		}
	}
}
