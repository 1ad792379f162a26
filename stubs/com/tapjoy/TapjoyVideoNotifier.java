/*
 * Stand-in for Tapjoy's TapjoyVideoNotifier (the SDK is not served here): video ad events.
 */
package com.tapjoy;

public interface TapjoyVideoNotifier {
    void videoStart();

    void videoError(int statusCode);

    void videoComplete();
}
