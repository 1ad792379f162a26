/*
 * Stand-in for the push service client's configuration (the push library is not in the first
 * commit and no registry serves it): the context and the URL scheme that notifications open.
 */
package me.narr8.android.push;

import android.content.Context;

public class PushConfiguration {
    private final Context context;
    private String scheme;

    public PushConfiguration(Context context) {
        this.context = context;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getScheme() {
        return scheme;
    }

    Context getContext() {
        return context;
    }
}
