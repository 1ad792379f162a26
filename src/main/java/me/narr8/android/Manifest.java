/*
 * Permission name constants for receiving push messages, one for C2D messaging and one for ADM.
 */
package me.narr8.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "me.narr8.android.permission.C2D_MESSAGE";
        public static final String RECEIVE_ADM_MESSAGE = "me.narr8.android.permission.RECEIVE_ADM_MESSAGE";
    }
}
