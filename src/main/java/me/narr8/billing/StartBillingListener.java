/*
 * Callback that startBillingService hands on for when billing has started.
 */
package me.narr8.billing;

public interface StartBillingListener {
	void callback();
}
