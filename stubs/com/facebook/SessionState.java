/*
 * Stand-in for the Facebook SDK 3 enum of the same name: the states a Session goes through.
 */
package com.facebook;

public enum SessionState {
    /**
     * The SDK also has CREATED_TOKEN_LOADED, OPENING and OPENED_TOKEN_UPDATED.
     */
    CREATED, OPENED, CLOSED_LOGIN_FAILED, CLOSED;

    public boolean isOpened() {
        return this == OPENED;
    }

    public boolean isClosed() {
        return this == CLOSED_LOGIN_FAILED || this == CLOSED;
    }
}
