/*
 * Stand-in for the Play services GoogleAuthException: a token could not be issued.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    private static final long serialVersionUID = 1L;

    public GoogleAuthException(String message) {
        super(message);
    }
}
