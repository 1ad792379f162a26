/*
 * Shows the app's forum web pages in a WebView prepared by a SocialController. onViewCreated
 * completes the forum URLs from app settings and attaches a chrome client whose callback swaps the
 * refresh button and spinner. It then loads either a page named in the activity intent or the main
 * forum page. Each load records whether the network was up and which user was current, and
 * updateUserInterface reloads when either has changed and the network is up. Buttons refresh the
 * page or, for authorized users, mark all topics read through JavaScript after a confirmation
 * dialog.
 */
package me.narr8.android.fragments_v2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Locale;

import me.narr8.android.dev.R;
import me.narr8.android.fragment.GlobalMode;
import me.narr8.dialogs.DialogCustom;
import me.narr8.extended.classes.ExActivity;
import me.narr8.utils.Constants;
import me.narr8.utils.IGetObjectController;
import me.narr8.utils.Log;
import me.narr8.utils.NetUtils;
import me.narr8.utils.Utils;

public class ForumFragment extends ExFragment implements NonDestroyableFragment {
	
	/**
	 * flag true swaps the spinner back to the refresh button, refreshes the interface and reports
	 * a lost connection; false shows the spinner; nothing happens once the views are gone.
	 */
	public SocialController.BooleanRunnable onForumLoadingFinished = new SocialController.BooleanRunnable() {

        @Override
        public void run(boolean flag) {
            Log.d("NARR8", "onForumLoadingFinished() " + flag);
            View btnRefreshForum = findViewById(R.id.btn_refresh_forum);
            View pbRefreshForum = findViewById(R.id.pb_refresh_forum);

            if (btnRefreshForum != null && pbRefreshForum != null) {
				Log.w("NARR8", "onForumLoadingFinished() " + flag);

                btnRefreshForum.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
                pbRefreshForum.setVisibility(flag ? View.INVISIBLE : View.VISIBLE);

                if (flag) {
                    updateUserInterface();
                }
                if (flag && !NetUtils.isNetworkAvailable()) {
                    DialogCustom.showErrorDialog(getView().getContext(), getView().getContext().getString(R.string.ERROR_NO_CONNECTION));
                }
            }
        }
    };
	
    /**
     * Default format strings: urlForum takes the language, urlForumEp the episode id and then the
     * language; onViewCreated replaces both with app-setting values.
     */
    public String urlForum =  Constants.HOST+ ((Constants.D_TYPE == Constants.DeviceType.PHONE) ? "phone" : "tablet")  +"/talk/?lang=%s";
    public String urlForumEp =  Constants.HOST+ ((Constants.D_TYPE == Constants.DeviceType.PHONE) ? "phone" : "tablet")  +"/talk/topic//episodeId/%s/?lang=%s";

    /**
     * State of the last load attempt, which updateUserInterface compares against to decide on
     * reloading.
     */
    private boolean networkAvailable = true;
    private String userId = "" ;

    private final SocialController forumController = new SocialController(this);
    
    @Override
	public int getLayoutId() {
		return R.layout.fragment_forum;
	}
    
    /**
     * Records state and loads only when online; the access token travels in a request header
     * rather than in the URL.
     */
    public void loadForum(WebView urlView) {
        networkAvailable = NetUtils.isNetworkAvailable();
        if (networkAvailable) {
            userId = IGetObjectController.getInstance().getUser().getId();
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("X-To-Access-Token", Constants.TOKEN);
            urlView.loadUrl(String.format(urlForum, ExActivity.getAppLang()), headers);
        }
    }
    
    @Override
    protected void updateUserInterface()
    {
    	super.updateUserInterface();
    	View forum = getView().findViewById(R.id.forum);
      	forum.setVisibility(NetUtils.isNetworkAvailable() == true ? View.VISIBLE: View.INVISIBLE);
          // Reloads when online and either the last attempt found no network or a different user
          // is now current. For example, after an offline start networkAvailable is false, so the
          // first online refresh loads the page.
          if((networkAvailable != true || userId.equals(IGetObjectController.getInstance().getUser().getId()) != true) && NetUtils.isNetworkAvailable()== true)
          {
          	loadForum((WebView)forum);
          }
        View no_connection = getView().findViewById(R.id.no_connection);
        no_connection.setVisibility(NetUtils.isNetworkAvailable() == true  ? View.INVISIBLE: View.VISIBLE);
    }
    
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btn_refresh_forum) {
            WebView urlView = (WebView) findViewById(R.id.forum);
            loadForum(urlView);
        } else if (viewId == R.id.btn_markAllAsRead_forum) {
            if (ExActivity.AUTHORIZED) {
                DialogCustom dialog = new DialogCustom(getActivity(), getString(R.string.COMMON_SURE), getString(R.string.COMMON_MARK_AS_READ),
                        getString(R.string.COMMON_OK), getString(R.string.COMMON_CANCEL), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((WebView) findViewById(R.id.forum)).loadUrl("javascript:(APP && APP.ctl.talk.markRead());");
                    }
                }, null);
                dialog.show();
            }
        } else {
            super.onClick(v);
        }
    }
    
    public GlobalMode getMode() {
    	return GlobalMode.FRAGMENT_FORUM;
    }

	@Override
	public int getMenuId() {
		return R.id.btn_talk;
	}

	@Override
	public String getTitleString(Context context) {		
		return context.getString(R.string.FORUM);
	}
	
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) 
    {
		super.onViewCreated(view, savedInstanceState);
		// Locale.US keeps a dot as the decimal mark, so a 5.5-inch screen yields "&inches=5.50"
		// whatever the device locale.
		final String inchesParam = String.format(Locale.US, "&inches=%.2f", Utils.getScreenInches(view.getContext()));
        // App settings may override the defaults; the inches parameter is appended after the
        // language-format step.
        urlForum = Utils.completeUrlWithLangFormat(ExActivity.getAppSettingValue("forum_url", urlForum)).concat(inchesParam);
        urlForumEp = Utils.completeUrlWithLangFormat(ExActivity.getAppSettingValue("forum_episode_full_url", urlForumEp)).concat(inchesParam);
		Log.w("NARR8", urlForum);
		Log.w("NARR8", urlForumEp);
        final WebView forum = (WebView) view.findViewById(R.id.forum);
        forumController.initWebView(forum);

		if(Constants.DeviceType.PHONE.isCurrentDeviceType())
		{
			// a cancelled gesture is replayed as move + up so the view finishes its touch handling
			view.setOnTouchListener(new View.OnTouchListener() {
				
				// Y of the last down event, reused for the replayed events and reset after each
				// replay.
				float y = 0;
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean consumed = false;
					if(event.getAction()==MotionEvent.ACTION_DOWN)
					{
						y = event.getY();
					}
					if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					    // Places the replay at x = -10, left of the view's edge, at the recorded
					    // down Y.
					    event.setLocation(-10, y);
					    event.setAction(MotionEvent.ACTION_MOVE);
					    v.onTouchEvent(event);
					    event.setAction(MotionEvent.ACTION_UP);
					    v.onTouchEvent(event);

					    consumed = true;
					    y = 0 ;

					}
					return consumed;
				}
			});
		}
		Utils.fixBackgroundRepeat(findViewById(R.id.rl_wrapper));
		// btn_refresh_friends is not handled by this class's onClick, so a click on it falls
		// through to the base class, which ignores it.
		initializeListeners(view, new int[]{ R.id.btn_refresh_forum, R.id.btn_refresh_friends, R.id.btn_markAllAsRead_forum }, this);
        forum.setWebChromeClient(new SocialController.WebChromeClient(onForumLoadingFinished));
		// The main forum page loads only when handleActionsFromIntent returns false, meaning there
		// was no action extra or an exception occurred.
		if (!handleActionsFromIntent()) loadForum(forum);
    }

    @Override
	public void onHiddenChanged(boolean hidden)
	{
		super.onHiddenChanged(hidden);
		// Each reveal rechecks the intent, so an action extra added to the activity's intent since
		// the last check is loaded when the fragment is shown.
		if (!hidden) handleActionsFromIntent();
	}
	
	/**
	 * Returns false when the intent has no startWithAction extra or anything throws, and true
	 * otherwise, including when there is no activity or intent. Values containing forumEpisode
	 * open an episode page and any other value opens a serial page; the extra is then removed so
	 * it is handled only once.
	 */
	public boolean handleActionsFromIntent()
	{
		boolean result = false;
		try
		{			
			if (getActivity() != null && getActivity().getIntent() != null)
			{
				Intent intent = getActivity().getIntent();
				if (!intent.hasExtra("startWithAction")) return result;
				else
				{
					if(intent.getStringExtra("startWithAction").contains("forumEpisode"))
						loadForumEpisode(intent.getStringExtra("startWithAction"));
					else
						loadForumSerial(intent.getStringExtra("startWithAction"));
					// Recorded as loadForum does, so the next interface update keeps this page.
					networkAvailable = NetUtils.isNetworkAvailable();
					userId = IGetObjectController.getInstance().getUser().getId();
					getActivity().getIntent().removeExtra("startWithAction");
				}
			}
			result = true;
		}
		catch (Exception e){}
		
		return result;
	}
	
	public void loadForumEpisode(String url)
	{
		// Strips the prefix, so "forumEpisode:42" becomes "42", which fills the episode slot of
		// urlForumEp ahead of the language.
		url = url.replace("forumEpisode:", "");
		final WebView forum = (WebView) findViewById(R.id.forum);
		forum.loadUrl(String.format(urlForumEp, url, ExActivity.getAppLang()));
	}
	
	public void loadForumSerial(String url)
    {
		url = url.replace("forumSerial:", "");
		final WebView forum = (WebView) findViewById(R.id.forum);
		// Serial pages use a fixed HOST path with the token in the query string, not the
		// configured URLs or the header.
		url = String.format(Constants.HOST + "mobile/talk/index/%s?token=%s&lang=%s", url, Constants.TOKEN, ExActivity.getAppLang());
		forum.loadUrl(url);
    }
}
