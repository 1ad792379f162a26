/*
 * Stand-in for the Facebook SDK 3 class of the same name (the SDK is not served by a registry
 * here): the error type that sign-in, requests and dialogs report.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Only the message constructor exists here; the SDK's class has more.
     */
    public FacebookException(String message) {
        super(message);
    }
}
