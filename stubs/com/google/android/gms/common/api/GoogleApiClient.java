/*
 * Stand-in for the Play services GoogleApiClient (Google sign-in and Play Games are not rebuilt
 * here). No Google account is signed in on the device unless a run or a test calls
 * setDeviceAccount; connect() then connects for that account, and without one it fails with
 * SIGN_IN_REQUIRED and no resolution. Callbacks arrive on the main looper.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    /** A Google account signed in on the device. */
    public static final class Account {
        public final String email;
        public final String personId;
        public final String displayName;

        Account(String email, String personId, String displayName) {
            this.email = email;
            this.personId = personId;
            this.displayName = displayName;
        }
    }

    private static Account deviceAccount;

    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private volatile Account connectedAccount;

    private GoogleApiClient(Builder builder) {
        connectionCallbacks = new ArrayList<ConnectionCallbacks>(builder.connectionCallbacks);
        failedListeners = new ArrayList<OnConnectionFailedListener>(builder.failedListeners);
    }

    /** Signs the device in to a Google account (e-mail, profile id, name); a null e-mail signs it out. */
    public static synchronized void setDeviceAccount(String email, String personId, String displayName) {
        deviceAccount = email == null ? null : new Account(email, personId, displayName);
    }

    /** The account signed in on the device, or null. */
    public static synchronized Account getDeviceAccount() {
        return deviceAccount;
    }

    public void connect() {
        final Account account = getDeviceAccount();
        // isConnected turns true here as soon as connect() returns, before onConnected is posted,
        // where Play services reports connecting until the connection is made.
        connectedAccount = account;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (account != null) {
                    for (ConnectionCallbacks callbacks : connectionCallbacks)
                        callbacks.onConnected(null);
                } else {
                    for (OnConnectionFailedListener listener : failedListeners)
                        listener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
                }
            }
        });
    }

    public void disconnect() {
        connectedAccount = null;
    }

    public boolean isConnected() {
        return connectedAccount != null;
    }

    /** The account this client is connected for; IllegalStateException when not connected. */
    public Account getConnectedAccount() {
        Account account = connectedAccount;
        if (account == null)
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        return account;
    }

    public static class Builder {
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
        }

        /**
         * The API is ignored, and build() succeeds with none, where Play services rejects a client
         * built without addApi.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
