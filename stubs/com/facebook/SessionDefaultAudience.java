/*
 * Stand-in for the Facebook SDK 3 enum of the same name: who sees what the app posts.
 */
package com.facebook;

public enum SessionDefaultAudience {
    /**
     * The SDK also has NONE, ONLY_ME and EVERYONE.
     */
    FRIENDS
}
