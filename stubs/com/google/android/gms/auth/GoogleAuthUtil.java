/*
 * Stand-in for the Play services GoogleAuthUtil (Google's OAuth service is not reached here):
 * issues OAuth tokens for the account signed in on the device (GoogleApiClient.setDeviceAccount),
 * one per account and scope, the same on every call; any other account gets GoogleAuthException.
 */
package com.google.android.gms.auth;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class GoogleAuthUtil {
    private static final Map<String, String> tokens = new HashMap<String, String>();

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        GoogleApiClient.Account account = GoogleApiClient.getDeviceAccount();
        if (account == null || !account.email.equals(accountName))
            throw new GoogleAuthException("Account not signed in on this device: " + accountName);
        String key = accountName + " " + scope;
        synchronized (tokens) {
            String token = tokens.get(key);
            // Once made, a token is handed out for that account and scope for as long as the
            // process runs and never expires, unlike real tokens.
            if (token == null) {
                token = "ya29." + UUID.randomUUID().toString().replace("-", "");
                tokens.put(key, token);
            }
            return token;
        }
    }
}
