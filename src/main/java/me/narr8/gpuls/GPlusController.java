/*
 * All state is static, so there is one GoogleApiClient and at most one pending login per process.
 * buildClient creates the client on first use from the application context. login stores the
 * activity, callback and loading listener, then connects, or fetches at once if already connected.
 * A failed connect with a resolution shows Google's chooser once; its result must be passed to
 * onActivityResult, which connects again. Every onConnected loads the leaderboards and starts
 * retrieveAccountInfo on a worker thread, which stores email and token. finishLogin then clears
 * the pending login and posts the answer to the main thread.
 */
package me.narr8.gpuls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import me.narr8.android.fragments_v2.AuthFragment;
import me.narr8.extended.classes.ExActivity;
import me.narr8.utils.LoadingListener;
import me.narr8.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's Google sign-in and Play Games session: one GoogleApiClient over Google+ and Games.
 * A login connects it (showing Google's account chooser when needed), then fetches the account's
 * e-mail, an OAuth token and the profile, and hands them to the login's callback; on every
 * connect the leaderboard scores are loaded.
 */
public class GPlusController {

    /**
     * Used both as the log tag and as the name of the worker thread in retrieveAccountInfo.
     */
    public static final String TAG = "NARR8-GPlus";

    /** Request code of Google's sign-in resolution, answered through onActivityResult. */
    public static final int REQUEST_SIGN_IN = 9001;

    /**
     * Passed as the first argument to both onInfoRetrieved and onError.
     */
    private static final String PROVIDER = "google";
    /** The OAuth scope of the token the server gets: Google+ sign-in. */
    private static final String TOKEN_SCOPE = "oauth2:https://www.googleapis.com/auth/plus.login";

    /**
     * Created once by buildClient and never rebuilt, so every caller shares the same connection.
     */
    private static GoogleApiClient apiClient;
    /**
     * The application context, so the client and the token call hold no activity.
     */
    private static Context appContext;
    /**
     * Kept so that onConnected can apply it when the view was set before the connection existed.
     */
    private static View popupView;

    /**
     * Volatile because retrieveAccountInfo writes these fields on its own thread while getters and
     * finishLogin's main-thread runnable read them.
     */
    private static volatile String token;
    private static volatile String email;

    /** The login waiting for the connection; cleared once it has its answer. */
    private static Activity loginActivity;
    /**
     * Read and cleared together with loginLoading and loginActivity in finishLogin, so each login
     * is answered at most once.
     */
    private static AuthFragment.IGetUserFormSocial loginCallback;
    private static LoadingListener loginLoading;

    private static final GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle connectionHint) {
            Log.d(TAG, "connected");
            // Re-applies the pop-up view on every connect, because Games.setViewForPopups needs a
            // connected client.
            if (popupView != null) {
                Games.setViewForPopups(apiClient, popupView);
            }
            // Runs on every connect, not only during a login. When no login is pending,
            // retrieveAccountInfo still refreshes email and token, and finishLogin then has no
            // callback or loading listener to tell.
            AchievmentHelper.getLeaderBoardsInfo();
            retrieveAccountInfo();
        }

        @Override
        public void onConnectionSuspended(int cause) {
            Log.d(TAG, "connection suspended: " + cause);
            // Reconnects straight away; the new connection runs onConnected again.
            apiClient.connect();
        }
    };

    private static final GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult result) {
            Log.d(TAG, "connection failed: " + result.getErrorCode());
            // The account chooser or consent screen is shown once per login; its answer arrives
            // in onActivityResult.
            if (loginActivity != null && result.hasResolution()) {
                // loginActivity is cleared before the chooser starts. A second failure after the
                // user's choice then has no activity, so it ends the login with an error instead
                // of showing the chooser in a loop.
                Activity activity = loginActivity;
                loginActivity = null;
                try {
                    result.startResolutionForResult(activity, REQUEST_SIGN_IN);
                    return;
                } catch (IntentSender.SendIntentException e) {
                    Log.e(TAG, "Sign-in resolution failed", e);
                }
            }
            // Reached when no login is pending, when there is no resolution, or when starting the
            // resolution threw. With no login pending, finishLogin has nobody to answer.
            finishLogin(null, null, "Google sign-in failed: " + result.getErrorCode());
        }
    };

    /**
     * Builds the client for the activity that holds view, which also shows the Games pop-ups.
     */
    public static void onCreate(View view) {
        // The view's context is only used for its application context. The view itself is stored
        // for Games pop-ups, which are applied now if connected or else in onConnected.
        buildClient(view.getContext());
        setPopupContentView(view);
    }

    private static synchronized GoogleApiClient buildClient(Context context) {
        // Builds only once. Later calls with another context return the existing client, and
        // appContext stays the one from the first call.
        if (apiClient == null) {
            appContext = context.getApplicationContext();
            apiClient = new GoogleApiClient.Builder(appContext)
                    .addApi(Plus.API)
                    .addScope(Plus.SCOPE_PLUS_LOGIN)
                    .addApi(Games.API)
                    .addScope(Games.SCOPE_GAMES)
                    .addConnectionCallbacks(connectionCallbacks)
                    .addOnConnectionFailedListener(connectionFailedListener)
                    .build();
        }
        return apiClient;
    }

    /**
     * The client, built for the current activity when onCreate has not run yet.
     */
    public static GoogleApiClient getApiClient() {
        // Before onCreate has run, ExActivity.lastActivity is used as the context for building the
        // client.
        return apiClient != null ? apiClient : buildClient(ExActivity.lastActivity);
    }

    /**
     * The view whose window shows the Games pop-ups (achievement unlocked, ...); takes effect now
     * when connected, else on connect.
     */
    public static void setPopupContentView(View view) {
        popupView = view;
        if (view != null && apiClient != null && apiClient.isConnected()) {
            Games.setViewForPopups(apiClient, view);
        }
    }

    public static void login(Activity activity) {
        login(activity, null, null);
    }

    /**
     * Connects and then calls onInfoRetrieved("google", profile id, OAuth token, profile JSON)
     * or onError("google", description). The loading overlay is shown meanwhile.
     */
    public static void login(Activity activity, AuthFragment.IGetUserFormSocial onGetUserInfo, LoadingListener listener) {
        // A new login overwrites any login still pending, so the earlier callback and loading
        // listener are never answered.
        loginActivity = activity;
        loginCallback = onGetUserInfo;
        loginLoading = listener;
        // The loading overlay is turned off again in finishLogin, on every path: success, error or
        // cancel.
        if (listener != null) {
            listener.setLoadingInterface(true);
        }
        GoogleApiClient client = buildClient(activity);
        // When the client is already connected, connect() would start no new onConnected, so the
        // account data is fetched directly.
        if (client.isConnected()) {
            retrieveAccountInfo();
        } else {
            client.connect();
        }
    }

    /**
     * Takes the answer of the sign-in resolution; false for other request codes.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes return false, so the caller can hand them to its own handling.
        if (requestCode != REQUEST_SIGN_IN) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK) {
            // After the user picks an account, connecting again normally succeeds and goes through
            // onConnected to retrieveAccountInfo.
            getApiClient().connect();
        } else {
            // Any result other than RESULT_OK, including a back press in the chooser, ends the
            // pending login with an error.
            finishLogin(null, null, "Google sign-in canceled");
        }
        return true;
    }

    /** The OAuth token of the signed-in account, null before a login got one. */
    public static String getToken() {
        return token;
    }

    public static String getGoogleToken() {
        return getToken();
    }

    /** The signed-in account's e-mail, null before a login. */
    public static String getGoogleEmail() {
        return email;
    }

    /**
     * The token call blocks, so the account data is fetched off the main thread.
     */
    private static void retrieveAccountInfo() {
        // Captured before the thread starts. It is set by buildClient, which always runs before
        // any connect.
        final Context context = appContext;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String accountName = Plus.AccountApi.getAccountName(apiClient);
                    // GoogleAuthUtil.getToken blocks on the network and throws when it fails; the
                    // catch below turns that into an onError answer.
                    String accountToken = GoogleAuthUtil.getToken(context, accountName, TOKEN_SCOPE);
                    // email and token are stored only after both calls have succeeded, so a failed
                    // login leaves the previous values in place.
                    email = accountName;
                    token = accountToken;
                    // A null person is not caught here; finishLogin reports it as "No Google
                    // profile".
                    Person person = Plus.PeopleApi.getCurrentPerson(apiClient);
                    // userJson can throw JSONException, which the catch below reports like any
                    // other failure.
                    finishLogin(person, userJson(accountName, person), null);
                } catch (Exception e) {
                    Log.e(TAG, "Google account data failed", e);
                    finishLogin(null, null, "Google account data failed: " + e.getMessage());
                }
            }
        }, TAG).start();
    }

    /**
     * The profile as the sign-up form reads it: email and nickname.
     */
    private static JSONObject userJson(String accountName, Person person) throws JSONException {
        // For example: {"email": accountName, "id": person id, "nickname": display name}. With no
        // person, only "email" is written.
        JSONObject user = new JSONObject();
        user.put("email", accountName);
        if (person != null) {
            user.put("id", person.getId());
            user.put("nickname", person.getDisplayName());
        }
        return user;
    }

    private static void finishLogin(final Person person, final JSONObject user, final String error) {
        // The pending state is taken and cleared in one step, before the answer is posted. A later
        // connect that finishes again therefore finds nothing to answer.
        final AuthFragment.IGetUserFormSocial callback = loginCallback;
        final LoadingListener loading = loginLoading;
        loginCallback = null;
        loginLoading = null;
        loginActivity = null;
        Runnable answer = new Runnable() {
            @Override
            public void run() {
                if (loading != null) {
                    loading.setLoadingInterface(false);
                }
                if (callback == null) {
                    return;
                }
                // Success needs both no error and a non-null person; otherwise onError is called
                // with the error or "No Google profile".
                if (error == null && person != null) {
                    // token is read when the runnable runs, from the static field that
                    // retrieveAccountInfo set just before.
                    callback.onInfoRetrieved(PROVIDER, person.getId(), token, user);
                } else {
                    callback.onError(PROVIDER, error != null ? error : "No Google profile");
                }
            }
        };
        // The answer is given on the main thread, whichever thread the login ended on.
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
