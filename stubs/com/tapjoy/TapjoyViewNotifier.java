/*
 * Stand-in for Tapjoy's TapjoyViewNotifier (the SDK is not served here): the offer wall's
 * opening and closing.
 */
package com.tapjoy;

public interface TapjoyViewNotifier {
    void viewWillOpen(int viewType);

    void viewDidOpen(int viewType);

    void viewWillClose(int viewType);

    void viewDidClose(int viewType);
}
