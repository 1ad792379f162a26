/*
 * Shows the friends page in a WebView, mirroring the forum screen but gated on
 * ExActivity.AUTHORIZED. Signed-out users see an empty-friends panel and nothing loads. Signed-in
 * users get the page loaded with the access-token header, reloaded when the network returns or the
 * user changes, and a no-connection panel while offline.
 */
package me.narr8.android.fragments_v2;

import android.content.Context;
import android.os.Bundle;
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

public class FriendsFragment extends ExFragment implements NonDestroyableFragment {


    /**
     * flag true returns the refresh button in place of the spinner, refreshes the interface and
     * reports a lost connection; nothing happens once the views are gone.
     */
    private SocialController.BooleanRunnable onFriendsLoadingFinished = new SocialController.BooleanRunnable() {

        @Override
        public void run(boolean flag) {
            Log.d("NARR8", "onFriendsLoadingFinished() " + flag);
            View btnRefreshFriends = findViewById(R.id.btn_refresh_friends);
            View pbRefreshFriends = findViewById(R.id.pb_refresh_friends);

            if (btnRefreshFriends != null && pbRefreshFriends != null) {
				Log.w("NARR8", "onFriendsLoadingFinished() " + flag);

                btnRefreshFriends.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
                pbRefreshFriends.setVisibility(flag ? View.INVISIBLE : View.VISIBLE);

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
     * Takes only the language; onViewCreated swaps in the friends_url setting plus an inches
     * parameter.
     */
    public String urlFriends =  Constants.HOST+ ((Constants.D_TYPE == Constants.DeviceType.PHONE) ? "phone" : "tablet")  +"/friend/?lang=%s";

    /**
     * Network state and user id of the last load attempt; they stay unchanged while unauthorized
     * because loadFriends returns early.
     */
    private Boolean networkAvailable = true;
    private String userId = "" ;
    private final SocialController friendsController = new SocialController(this);

    @Override
    public int getLayoutId() {
        return R.layout.fragment_friends;
    }

    @Override
    public GlobalMode getMode() {
        return GlobalMode.FRAGMENT_FRIENDS;
    }

    @Override
    public int getMenuId() {
        return R.id.btn_friends;
    }

    @Override
    public String getTitleString(Context context) {
        return context.getString(R.string.CLUB_FRIENDS);
    }

    @Override
    protected void updateUserInterface()
    {
    	super.updateUserInterface();
            View friends = getView().findViewById(R.id.friends);
            // The WebView shows only when online and signed in. A reload needs both of those, plus
            // either an offline last attempt or a different current user.
            friends.setVisibility(( NetUtils.isNetworkAvailable() == true  && ExActivity.AUTHORIZED == true ) ? View.VISIBLE: View.INVISIBLE);
            if(((networkAvailable != true || userId.equals(IGetObjectController.getInstance().getUser().getId()) != true) && NetUtils.isNetworkAvailable()== true) && ExActivity.AUTHORIZED == true )
            {
                loadFriends((WebView)friends);
            }
    	View emptyFriends = getView().findViewById(R.id.empty_friends);
    	// empty_friends shows only when signed out, and no_connection only when signed in and
    	// offline, so the two panels never show together.
    	emptyFriends.setVisibility(( ExActivity.AUTHORIZED == true ) ? View.INVISIBLE: View.VISIBLE);
        View no_connection = getView().findViewById(R.id.no_connection);
        no_connection.setVisibility((ExActivity.AUTHORIZED == false || NetUtils.isNetworkAvailable() == true ) ? View.INVISIBLE: View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btn_refresh_friends) {
            WebView urlView = (WebView) findViewById(R.id.friends);
            loadFriends(urlView);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Locale.US gives a dot as the decimal mark, for example "&inches=10.10" for a 10.1-inch
        // tablet.
        final String inchesParam = String.format(Locale.US, "&inches=%.2f", Utils.getScreenInches(view.getContext()));
        urlFriends = Utils.completeUrlWithLangFormat(ExActivity.getAppSettingValue("friends_url",urlFriends)).concat(inchesParam);
        final WebView friends = (WebView) view.findViewById(R.id.friends);
        friendsController.initWebView(friends);
        Utils.fixBackgroundRepeat(findViewById(R.id.rl_wrapper));
        initializeListeners(view, new int[]{ R.id.btn_refresh_friends }, this);
        friends.setWebChromeClient(new SocialController.WebChromeClient(onFriendsLoadingFinished));
        // Loads at once; loadFriends itself skips unauthorized users.
        loadFriends(friends);
    }

    /**
     * Checks authorization first, then records network state and user id, and loads with the token
     * header only when online.
     */
    public void loadFriends(WebView webView) {
        if (ExActivity.AUTHORIZED) {
            networkAvailable = NetUtils.isNetworkAvailable();
            if (networkAvailable) {
                userId = IGetObjectController.getInstance().getUser().getId();
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("X-To-Access-Token", Constants.TOKEN);
                webView.loadUrl(String.format(urlFriends, ExActivity.getAppLang()), headers);
            }
        }
    }
}
