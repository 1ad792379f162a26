/*
 * Stand-in for the Facebook SDK 3 class of the same name: the error a Response carries.
 */
package com.facebook;

public class FacebookRequestError {
    private final String errorMessage;

    /**
     * Only the message is kept; the SDK's error also carries codes and a type.
     */
    FacebookRequestError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
