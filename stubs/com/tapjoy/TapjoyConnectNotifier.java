/*
 * Stand-in for Tapjoy's TapjoyConnectNotifier (the SDK is not served here): the outcome of a
 * connect request.
 */
package com.tapjoy;

public interface TapjoyConnectNotifier {
    void connectSuccess();

    void connectFail();
}
