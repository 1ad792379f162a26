/*
 * Stand-in for the Facebook SDK 3 enum of the same name: where an access token came from.
 */
package com.facebook;

public enum AccessTokenSource {
    /**
     * Only NONE exists here; the SDK's enum has more sources.
     */
    NONE
}
