/*
 * Stand-in for the Play services Status of a call: 0 is success.
 */
package com.google.android.gms.common.api;

public final class Status {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isSuccess() {
        // Only 0 counts as success here, where Play services also counts negative codes such as
        // SUCCESS_CACHE.
        return statusCode == 0;
    }
}
