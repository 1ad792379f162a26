/*
 * Stand-in for the Google+ Person of Play services: the signed-in user's profile.
 */
package com.google.android.gms.plus.model.people;

public interface Person {
    String getId();

    String getDisplayName();
}
