/*
 * Stand-in for the Facebook SDK 3 Session (sign-in is not rebuilt here). No Facebook account is
 * signed in on the device unless a run or a test calls setDeviceAccount; a sign-in then opens the
 * session with that account's token, and without one the sign-in fails as cancelled. A session
 * opened from a stored token opens as given; requests check that token against the account.
 * Callbacks arrive on the main looper, as after a real sign-in.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session activeSession;
    private static String accountUserId;
    private static String accountToken;

    private final String applicationId;
    private volatile SessionState state = SessionState.CREATED;
    private volatile String accessToken;
    private volatile List<String> permissions = Collections.emptyList();

    private Session(String applicationId) {
        this.applicationId = applicationId;
    }

    /** Signs the device in to the Facebook account userId with accessToken; null signs it out. */
    public static synchronized void setDeviceAccount(String userId, String token) {
        accountUserId = userId;
        accountToken = userId == null ? null : token;
    }

    static synchronized String getAccountUserId() {
        return accountUserId;
    }

    static synchronized String getAccountToken() {
        return accountToken;
    }

    public static synchronized Session getActiveSession() {
        return activeSession;
    }

    public static synchronized void setActiveSession(Session session) {
        activeSession = session;
    }

    public static Session openActiveSessionWithAccessToken(Context context, AccessToken accessToken,
            StatusCallback callback, String applicationId) {
        Session session = new Session(applicationId);
        setActiveSession(session);
        session.open(accessToken.getToken(), accessToken.getPermissions(), callback);
        return session;
    }

    /**
     * Any state is accepted here, where the Facebook SDK throws when a session that is already
     * opened is opened again.
     */
    public void openForPublish(OpenRequest openRequest) {
        String token = getAccountToken();
        if (token == null) {
            state = SessionState.CLOSED_LOGIN_FAILED;
            notify(openRequest.callback, state, new FacebookOperationCanceledException("Log in attempt aborted: no account"));
        } else {
            open(token, openRequest.permissions, openRequest.callback);
        }
    }

    private void open(String token, List<String> perms, StatusCallback callback) {
        accessToken = token;
        permissions = Collections.unmodifiableList(new ArrayList<String>(perms));
        state = SessionState.OPENED;
        notify(callback, state, null);
    }

    private void notify(final StatusCallback callback, final SessionState newState, final Exception exception) {
        if (callback == null)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.call(Session.this, newState, exception);
            }
        });
    }

    /** No sign-in screen is started by this stand-in, so there is no result to take. */
    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * No callback hears of the close here, where the Facebook SDK reports the change to CLOSED to
     * the session's callbacks.
     */
    public void closeAndClearTokenInformation() {
        state = SessionState.CLOSED;
        accessToken = null;
        permissions = Collections.emptyList();
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public static class Builder {
        private String applicationId;

        public Builder(Context context) {
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        /**
         * An application id left unset stays null here, where the Facebook SDK reads it from the
         * app's manifest metadata.
         */
        public Session build() {
            return new Session(applicationId);
        }
    }

    public static class OpenRequest {
        private StatusCallback callback;
        private List<String> permissions = Collections.emptyList();

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback statusCallback) {
            this.callback = statusCallback;
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = permissions;
            return this;
        }

        /**
         * The audience is dropped here, where the Facebook SDK keeps it for the sign-in.
         */
        public OpenRequest setDefaultAudience(SessionDefaultAudience defaultAudience) {
            return this;
        }

        /**
         * The behavior is dropped here, where the Facebook SDK uses it to choose how to sign in.
         */
        public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
            return this;
        }
    }
}
