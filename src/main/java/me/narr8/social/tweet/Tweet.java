package me.narr8.social.tweet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import me.narr8.android.dev.R;
import me.narr8.android.fragments_v2.AuthFragment;
import me.narr8.extended.classes.ExActivity;
import me.narr8.utils.IGetObjectController;
import me.narr8.utils.LoadingListener;
import me.narr8.utils.Log;

import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * TwitterActivity shows a very basic and simple Twitter app that allows the
 * user to tweet directly from the app.
 */
public class Tweet extends Activity {

    /** TAG for logging */
    private final static String TAG = "NARR8_Tweet";

    /** Shared Preferences key names */
    private final static String PREF_ACCESS_TOKEN         = "accessToken";
    private final static String PREF_ACCESS_TOKEN_SECRET  = "accessTokenSecret";

    /** The TwitterFactory Singleton from Twitter4j */
    private static Twitter      mTwitter                  = null;

    /** The request token signifying the unique request */
    private static RequestToken mReqToken                 = null;

    /** The SharePreferences where access tokens are saved */
    private static SharedPreferences     mPrefs           = null;

    /** The class that handles log in and log in events */
    private static AuthFragment.IGetUserFormSocial onGetInfo = null;

    /** Twitter App ID */
    public static String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    /** Twitter App SECRET */
    public static String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

    /** The URL that was passed by Twitter to authenticate the user */
    private static final String CALLBACK_URL = "tweet://me-narr8-android";

    private static String message = null;

    /**
     * Prepares Twitter and handles the intent the activity was started with
     * 
     * @param savedInstanceState
     *            a bundle containing the former state of activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "Loading TweetToTwitterActivity");
        
        prepareTweetter();

        // Handle the Twitter result
        dealWithTwitterResponse(getIntent(), new LoadingListener(null));
    }

    /**
     * Stores the text in a static field so it can still be posted after an OAuth round trip
     * through dealWithTwitterResponse or authoriseNewUser. Only one pending message is held, and a
     * later call overwrites an earlier one.
     */
    public static void tweet(String tweetMessage, LoadingListener listener) {
        message = tweetMessage;

        // When authorised, the stored token is attached and the tweet is sent right away on the
        // calling thread. Otherwise the message is left pending until login completes.
        if (isAuthorized()) {
            loginAuthorisedUser();
            tweetMessage(tweetMessage, listener);
        } else {
            login(listener);
        }
    }
    
    /**
     * Returns true when a token is either in preferences or among the user's "twitter" tokens.
     * That token is copied into preferences so loginAuthorisedUser can read it. If parsing fails,
     * the method still returns true, but nothing is saved.
     */
    public static boolean isAuthorized() {
        prepareTweetter();
        if (mPrefs.contains(PREF_ACCESS_TOKEN))
            return true;
        if (IGetObjectController.getInstance().getUser().getTokens().containsKey("twitter")) {
            try {
                // The stored value is expected to be a JSON string with "token" and "secret"
                // fields.
                JSONObject tokenJson = new JSONObject((String) IGetObjectController.getInstance().getUser().getTokens().get("twitter"));
                String token = tokenJson.getString("token");
                String secret = tokenJson.getString("secret");
                AccessToken accessToken = new AccessToken(token, secret);
                saveAccessToken(accessToken);
            } catch (Exception ex) {
                // it should not be so = just catch
            }
            return true;
        }
        return false;
    }
    
    
    /**
     * Runs its setup only once, keyed on mPrefs being null. It needs ExActivity.mainActivity to be
     * set first.
     */
    public static void prepareTweetter() {
        if (null == mPrefs) {
            // Load shared prefs
            mPrefs = ExActivity.mainActivity.getSharedPreferences("twitterPrefs", Context.MODE_PRIVATE);
            Log.i(TAG, "Got Preferences");

            // Set up the Twitter instance
            mTwitter = new TwitterFactory().getInstance();
            Log.i(TAG, "Got Twitter4j");
            // Consumer credentials must be set before any OAuth call on this instance.
            mTwitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
            Log.i(TAG, "Inflated Twitter4j");
        }
    }
    
    public static void login(LoadingListener listener) {
        prepareTweetter();
        Log.i(TAG, "Login Pressed");
        // Check if already logged in
        if (mPrefs.contains(PREF_ACCESS_TOKEN)) {
            Log.i(TAG, "Repeat User");
            loginAuthorisedUser();
        } else {
            Log.i(TAG, "New User");
            loginNewUser(listener);
        }
    }

    /**
     * Keeps the callback statically so it survives the OAuth redirect. The lookup thread starts
     * immediately after login, so it only gets a user id when an access token is already set on
     * mTwitter.
     */
    public static void getAccountInfo(AuthFragment.IGetUserFormSocial onGetInfo, LoadingListener listener) {
        Tweet.onGetInfo = onGetInfo;
        login(listener);
        new Thread() {
            public void run() {
                try {
                    // getUserId comes from the access token itself, so no extra request is needed
                    // to learn who logged in.
                    final Long id = mTwitter.getOAuthAccessToken().getUserId();
                    User user = mTwitter.showUser(id);

                    final JSONObject info = new JSONObject();
                    info.put("first_name", user.getScreenName());
                    info.put("nickname", user.getName());
                    info.put("secret", getSecretKey());

                    ExActivity.lastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing the callback after delivery prevents
                            // dealWithTwitterResponse and authoriseNewUser from firing it a second
                            // time.
                            Tweet.onGetInfo.onInfoRetrieved("twitter", id.toString(), getToken(), info);
                            Tweet.onGetInfo = null;
                        }
                    });

                } catch (Exception e) {
                    Log.e(TAG, "Error: ", e);
                }
                super.run();
            }
        }.start();
    }

    /**
     * Log in a new user by requesting then handling an Access Token for their
     * Twitter Account
     */
    private static void loginNewUser(final LoadingListener listener) {
        // Log the user in asynchronously
        new Thread() {
            public void run() {
                try {
                    // Request App Authentication
                    Log.i(TAG, "Request App Authentication");
                    // Creates a fresh instance for every new login, because a Twitter4j instance
                    // that already holds a request or access token cannot start a new OAuth flow.
                    mTwitter = new TwitterFactory().getInstance();
                    mTwitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
                    
                    // You need to provide a callback. This peculiar URL will suffice.
                    mReqToken = mTwitter.getOAuthRequestToken(CALLBACK_URL);

                    // Open a dialog for the user to authenticate the app
                    final String authUrl = mReqToken.getAuthenticationURL();
                    
                    ExActivity.lastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TwitterDialog twittDialog = new TwitterDialog(ExActivity.lastActivity, authUrl, onGetInfo, listener);
                            twittDialog.show();
                        }
                    });

                } catch (TwitterException e) {
                    // Network and OAuth failures end here. The listener is not notified in this
                    // case.
                    toastMessage("Twitter Login error, try again later");
                }
                super.run();
            }
        }.start();
    }

    /** Log in the user from the Access Token stored in SharedPreferences */
    private static void loginAuthorisedUser() {
        // Returns null values if nothing is stored, so callers check PREF_ACCESS_TOKEN first.
        String token = mPrefs.getString(PREF_ACCESS_TOKEN, null);
        String secret = mPrefs.getString(PREF_ACCESS_TOKEN_SECRET, null);

        // Create the Twitter4j AccessToken object
        AccessToken at = new AccessToken(token, secret);

        // Add the Access Token to the Twitter object
        mTwitter.setOAuthAccessToken(at);
    }
    
    public static String getToken() {
        prepareTweetter();
        return mPrefs.getString(PREF_ACCESS_TOKEN, null);
    }
    
    public static String getSecretKey() {
        prepareTweetter();
        return mPrefs.getString(PREF_ACCESS_TOKEN_SECRET, null);
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.i(TAG, "New Intent Arrived");
        
        dealWithTwitterResponse(intent, new LoadingListener(null));
    }

    protected void onResume() {
        super.onResume();
        Log.i(TAG, "Arrived at onResume");
    }

    /**
     * This is where you should handle the response from Twitter. I check to see
     * that the response is for the correct Activity Then using the
     * oauthVerifier attempt to authenticate the user.
     **/
    public static void dealWithTwitterResponse(Intent intent, final LoadingListener listener) {

        prepareTweetter();
    
        Uri uri = intent.getData();

        // A URI matching the callback carries the verifier. Any other intent replays pending work:
        // a message is tweeted with the existing token, or account info is requested.
        if (uri != null && uri.toString().startsWith(CALLBACK_URL)) {
            // oAuth verifier
            if (TwitterDialog.getInstance() != null)
                TwitterDialog.getInstance().cancel();
            // Null when the user denied access. authoriseNewUser then fails, and the error is
            // reported through onGetInfo.
            String oauthVerifier = uri.getQueryParameter("oauth_verifier");

            // Pass the oauth_verifier to the background thread to determine if the user
            // can be authorized
            authoriseNewUser(oauthVerifier, listener);
        } else {
            if (message != null) {
                final String pendingMessage = message;
                new Thread() {
                    public void run() {
                        tweetMessage(pendingMessage, listener);
                    }
                }.start();
            }
            if (onGetInfo != null)
                getAccountInfo(onGetInfo, listener);
        }
    }

    /**
     * This thread authenticates the user with Twitter assuming the correct
     * oAuth Verifier has been received.
     **/
    private static void authoriseNewUser(final String oauthVerifier, final LoadingListener listener) {
        new Thread() {
            public void run() {
                super.run();
                try {
                    // mReqToken must be the one issued by the same loginNewUser call. Otherwise
                    // the exchange fails.
                    AccessToken at = mTwitter.getOAuthAccessToken(mReqToken, oauthVerifier);

                    // Set this so we can now reach authenticated methods on the
                    // twitter object.
                    mTwitter.setOAuthAccessToken(at);

                    // Save this in the preferences
                    saveAccessToken(at);
                } catch (Exception ex) {
                    // The callback is cleared before posting so the error is reported at most
                    // once.
                    if (onGetInfo != null) {
                        final AuthFragment.IGetUserFormSocial onGetInfoTw = onGetInfo;
                        onGetInfo = null;
                        ExActivity.lastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onGetInfoTw.onError("twitter", "Twitter auth error x01, try again later");
                            }
                        });
                    }
                    return;
                }
                // Pending work is resumed only after the token is saved. Note that tweetMessage
                // then runs on this background thread.
                if (message != null)
                    tweetMessage(message, listener);
                if (onGetInfo != null)
                    getAccountInfo(onGetInfo, listener);
            }
        }.start();

    }

    /** Sends a tweet directly into the timeline **/
    private static void tweetMessage(String message, LoadingListener listener) {
        // Performs network I/O, so it must not be called on the UI thread. The listener is always
        // reset in finally.
        try {
            if (listener != null)
                listener.setLoadingInterface(true);
            Tweet.message = null; // sent once: a later sign-in does not post it again
            mTwitter.updateStatus(message);
            
            ExActivity.lastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ExActivity.lastActivity, ExActivity.lastActivity.getString(R.string.USER_SUPPORT_SUCCS), Toast.LENGTH_SHORT).show();
                }
            });
        } catch (TwitterException e1) {
            Log.e(TAG, "Error: ", e1);
            toastMessage("Twitter posting error, try again later");
        } finally {
            if (listener != null) 
                listener.setLoadingInterface(false);
        }
    }

    /** Saves an access token to SharePreferences **/
    private static void saveAccessToken(AccessToken at) {

        // Access token
        String token = at.getToken();

        // Access token secret
        String secret = at.getTokenSecret();

        SharedPreferences.Editor editor = mPrefs.edit();

        editor.putString(PREF_ACCESS_TOKEN, token);
        editor.putString(PREF_ACCESS_TOKEN_SECRET, secret);
        // commit writes synchronously, so the token is on disk before the work that follows it.
        editor.commit();
    }

    private static void toastMessage(final String message) {
        ExActivity.lastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toastMessage = Toast.makeText(ExActivity.lastActivity, message, Toast.LENGTH_LONG);
                toastMessage.show();
            }
        });
    }
}
