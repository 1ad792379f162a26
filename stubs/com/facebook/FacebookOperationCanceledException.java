/*
 * Stand-in for the Facebook SDK 3 class of the same name: reported when the user backs out of a
 * sign-in or a dialog.
 */
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
    private static final long serialVersionUID = 1L;

    /**
     * Only the message constructor exists here; the SDK's class has more.
     */
    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
