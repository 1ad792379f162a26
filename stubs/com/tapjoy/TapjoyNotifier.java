/*
 * Stand-in for Tapjoy's TapjoyNotifier (the SDK is not served here): the answer to getTapPoints.
 */
package com.tapjoy;

public interface TapjoyNotifier {
    void getUpdatePoints(String currencyName, int pointTotal);

    void getUpdatePointsFailed(String error);
}
