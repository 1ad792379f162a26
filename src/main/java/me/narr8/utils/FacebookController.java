/*
 * Wraps the Facebook SDK session for three jobs: getting the user's Facebook id and token, posting
 * a link to the user's feed, and showing a friend-request dialog. The token is kept in the current
 * user's token map under PROVIDER_FB, and openFBSession turns it into an active session. When no
 * token is stored, authorize runs getAccountDataFB to log in. updateFBToken then saves the new
 * token and sends it to the server before the caller's status callback is invoked again. Every SDK
 * call uses ExActivity.lastActivity as its context, so an activity must be current.
 */
package me.narr8.utils;

import android.os.Bundle;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import me.narr8.android.dev.R;
import me.narr8.android.fragments_v2.AuthFragment;
import me.narr8.dialogs.DialogAddSn;
import me.narr8.extended.classes.ExActivity;
import me.narr8.http.AsyncHttpRequest;
import me.narr8.statistic.Narr8Stat;
import me.narr8.statistic.StatActions;
import me.narr8.statistic.StatReferers;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookController {

    public static final String PROVIDER_FB = "facebook";

    public static final String TAG = "NARR8";

    /**
     * Created on the first getInstance call and kept for the rest of the process.
     */
    private static FacebookController instance = null;

    public static FacebookController getInstance() {
        if (null == instance)
            instance = new FacebookController();
        return instance;
    }

    public void logout() {
        if (Session.getActiveSession() != null)
            Session.getActiveSession().closeAndClearTokenInformation();
    }

    /**
     * An app setting named fb_client_id overrides both getFBMain and getFBStat; only their
     * fallback constants differ.
     */
    public static String getFBMain() {
        String fb_client_id = ExActivity.getAppSettingValue("fb_client_id");
        if (fb_client_id == null)
            fb_client_id = Constants.FB_MAIN;
        return fb_client_id;
    }

    public static String getFBStat() {
        String fb_client_id = ExActivity.getAppSettingValue("fb_client_id");
        if (fb_client_id == null)
            fb_client_id = Constants.FB_STAT;
        return fb_client_id;
    }

    /**
     * Returns false when no Facebook token is stored, so the caller can fall back to authorize.
     * Otherwise the stored token is wrapped with an expiry 50,000,000 ms (about 13.9 hours) ahead
     * and a last-refresh time of now. The session then opens asynchronously and reports through
     * statusCallback.
     */
    private boolean openFBSession(Session.StatusCallback statusCallback) {
        boolean ret = true;
        List<String> permissions = new ArrayList<String>(Arrays.asList(AuthFragment
                .getFBPermissions()));
        if (!IGetObjectController.getInstance().getUser().getTokens()
                .containsKey(FacebookController.PROVIDER_FB)) {
            ret = false;
        } else {
            String fbtoken = (String) IGetObjectController.getInstance().getUser().getTokens()
                    .get(FacebookController.PROVIDER_FB);
            AccessToken accessToken = AccessToken.createFromExistingAccessToken(fbtoken, new Date(
                    System.currentTimeMillis() + 50000000L), new Date(System.currentTimeMillis()),
                    AccessTokenSource.NONE, permissions);
            if (accessToken != null)
                Session.openActiveSessionWithAccessToken(ExActivity.lastActivity, accessToken,
                        statusCallback, FacebookController.getFBMain());
        }
        return ret;
    }

    public void shareFb(final String link, final LoadingListener loadingListener) {
        Log.w(FacebookController.TAG, "TRY FEED BY LINK = " + link);

        // Runs on every session state change. Only an opened session posts the link; earlier
        // states are ignored.
        final Session.StatusCallback statusCallback = new Session.StatusCallback() {
            // callback when session changes state
            @SuppressWarnings("deprecation")
            @Override
            public void call(final Session session, SessionState state, Exception exception) {
                if (session.isOpened()) {
                    loadingListener.setLoadingInterface(true);
                    Bundle postParams = new Bundle();
                    postParams.putString("link", link);
                    // Kept so that an expired-token reply can rerun authorize with this same
                    // callback, which posts the link again once a new token arrives.
                    final Session.StatusCallback self = this;
                    Request.Callback callback = new Request.Callback() {
                        public void onCompleted(Response response) {
                            loadingListener.setLoadingInterface(false);
                            // Matches on the message text, so an error worded differently is
                            // not retried and shows no success message.
                            String errorMessage = response.getError() != null
                                    ? response.getError().getErrorMessage() : null;
                            if (errorMessage != null
                                    && errorMessage.contains("Error validating access token")) {
                                FacebookController.this.authorize(loadingListener, self);
                            } else if (response.getError() == null) {
                                Toast.makeText(ExActivity.lastActivity,
                                        ExActivity.lastActivity.getString(R.string.USER_SUPPORT_SUCCS),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    };

                    Request request;
                    // Posts to the user's own feed. The request runs on a RequestAsyncTask, so the
                    // reply arrives in the callback instead of blocking the caller.
                    request = new Request(session, "me/feed", postParams, HttpMethod.POST, callback);

                    RequestAsyncTask task = new RequestAsyncTask(request);
                    task.execute();

                }
            }
        };
        // With no stored token, a full login happens first. Otherwise the stored token opens the
        // session, and authorize is used again if openFBSession reports that no token is stored.
        if (!isSessionValid()) {
            authorize(loadingListener, statusCallback);
        } else {
            if (!openFBSession(statusCallback))
                authorize(loadingListener, statusCallback);
        }
    }

    public boolean isSessionValid() {
        boolean ret = false;
        // A stored token alone makes this true; it is not checked with Facebook here.
        if (IGetObjectController.getInstance().getUser().getTokens().get(PROVIDER_FB) != null) {
            ret = true;
        } else {
            Session mCurrentSession = Session.getActiveSession();
            if (mCurrentSession != null && mCurrentSession.isOpened()) {
                if (IGetObjectController.getInstance().getUser().getTokens().get(PROVIDER_FB) != null
                        && IGetObjectController.getInstance().getUser().getTokens().get(PROVIDER_FB)
                                .equals(mCurrentSession.getAccessToken())) {
                    if (mCurrentSession.getPermissions().size() == AuthFragment.getFBPermissions().length) {
                        ret = true;
                    }
                }
            }
        }
        return ret;
    }

    public void getAccountDataFB(final AuthFragment.IGetUserFormSocial onGetUserInfo, final LoadingListener loadingListener) {
        Session mCurrentSession = Session.getActiveSession();
        // A missing or closed session is replaced by a new one built with the main app id and made
        // active, so the open below works on a session that is not closed.
        if (mCurrentSession == null || mCurrentSession.getState().isClosed()) {
            Session.setActiveSession(null);
            Session session = new Session.Builder(ExActivity.lastActivity).setApplicationId(getFBMain()).build();
            Session.setActiveSession(session);
            mCurrentSession = session;

        }
        final Session session = mCurrentSession;
        Session.StatusCallback statusCallback = new Session.StatusCallback() {
            @Override
            public void call(final Session session, SessionState state, Exception exception) {
                // On any error, the loading indicator is cleared (when a listener was given) and
                // the active session is dropped, so the next call starts from a new session.
                if (exception != null && loadingListener != null)
                    loadingListener.setLoadingInterface(false);
                if (exception != null)
                    Session.setActiveSession(null);

                if (session.isOpened()) {
                    // Fetches the profile to get the id. A null user skips onInfoRetrieved, so the
                    // caller gets no further call.
                    Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
                        public void onCompleted(GraphUser user, Response response) {
                            if (user != null) {
                                onGetUserInfo.onInfoRetrieved(PROVIDER_FB, user.getId(),
                                        session.getAccessToken(), null);
                            }
                        }
                    });
                }
            }
        };

        // An unopened session starts a login for the permissions from AuthFragment, with friends
        // audience and SSO_WITH_FALLBACK behaviour. Its result arrives in statusCallback.
        if (!session.isOpened()) {
            Session.OpenRequest openRequest = new Session.OpenRequest(ExActivity.lastActivity);
            if (openRequest != null) {
                openRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS);
                openRequest.setPermissions(Arrays.asList(AuthFragment
                        .getFBPermissions()));
                openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
                openRequest.setCallback(statusCallback);
                session.openForPublish(openRequest);
            }
        } else {
            // An already open session skips login and runs the callback directly, with no state or
            // exception.
            statusCallback.call(session, null, null);
        }
    }

    /**
     * onError is empty, so a login error leads to no further call. After a successful login, the
     * new token is saved and statusCallback is invoked with the active session; for shareFb, that
     * posts the link.
     */
    final void authorize(final LoadingListener loadingListener, final Session.StatusCallback statusCallback) {
        final AuthFragment.IGetUserFormSocial onGetUserFormSocial = new AuthFragment.IGetUserFormSocial() {
            public void onError(String provider, String descriprion) {

            }

            public void onInfoRetrieved(String provider, String id, String AcccessToken,
                    Object dialog) {
                updateFBToken(provider, id, AcccessToken);
                statusCallback.call(Session.getActiveSession(), null, null);
            }

        };
        FacebookController.getInstance().getAccountDataFB(onGetUserFormSocial, loadingListener);
    }

    /**
     * The token goes into the user's token map before the server call, so isSessionValid becomes
     * true even if that request fails. The URL fills DialogAddSn.urlAddSocial with the app
     * language, the provider and the token.
     */
    private void updateFBToken(final String provider, final String id, final String token) {
        final String url = String.format(DialogAddSn.urlAddSocial, ExActivity
                .getAppLang(), provider, token);
        IGetObjectController.getInstance().getUser().getTokens()
                .put(PROVIDER_FB, token);
        AsyncHttpRequest.run(new AsyncHttpRequest.HttpJSONResponseWithPreAction() {

            @Override
            public void onResponse(boolean succesfull, JSONObject response) {
                // Only a successful reply logs the SOCIAL_ADD stat event and records
                // provider-to-id in the user's social accounts. JSONObject.put returns the same
                // object, so setSocialAccounts receives the updated object.
                if (succesfull) {
                    Narr8Stat.addEvent(StatActions.SOCIAL_ADD.intValue(), ExActivity.toStrArr(
                            StatReferers.REFERER_ID, "provider_id"), ExActivity.toObjArr(
                            StatReferers.POPUP_REGISTER, provider), ExActivity.FIRST_START);
                    try {
                        IGetObjectController.getInstance().getUser()
                                .setSocialAccounts(
                                        IGetObjectController.getInstance().getUser()
                                                .getSocialAccounts()
                                                .put(provider, id));
                    } catch (JSONException e) {
                        Log.e(TAG, "Error: ", e);
                    }
                }
            }

            @Override
            public void onPreAction() {
            }
        }, url, null, false);
    }

    /**
     * Does nothing when isSessionValid is false; unlike shareFb, it has no fallback to authorize.
     * Otherwise the session is opened from the stored token, and the requests dialog is shown once
     * the session is open.
     */
    public void sendRequestDialog() {
        final Session.StatusCallback statusCallback = new Session.StatusCallback() {
            // callback when session changes state
            @Override
            public void call(final Session session, SessionState state, Exception exception) {
                if (session.isOpened()) {
                    Bundle params = new Bundle();
                    params.putString("title", "Invite Friend");
                    params.putString("message", "Download NARR8");
                    WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(ExActivity.lastActivity,
                                Session.getActiveSession(),
                                params))
                            .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                                @Override
                                public void onComplete(Bundle values, FacebookException error) {
                                    if (error != null) {
                                        if (error instanceof FacebookOperationCanceledException) {
                                        }
                                    } else {
                                        values.getString("request");
                                    }

                                }

                            }).build();
                    requestsDialog.show();
                }
            }
        };

        if (isSessionValid()) {
            openFBSession(statusCallback);
        }
    }
}
