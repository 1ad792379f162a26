/*
 * Stand-in for the Facebook SDK 3 enum of the same name: how a sign-in is carried out.
 */
package com.facebook;

public enum SessionLoginBehavior {
    /**
     * The SDK also has SSO_ONLY and SUPPRESS_SSO.
     */
    SSO_WITH_FALLBACK
}
