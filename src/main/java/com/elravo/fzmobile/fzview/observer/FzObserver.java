/*
 * Declares the callbacks that FzView makes. onShow and onHide come from the panel opening and
 * closing. The other callbacks come from page messages of the same name, and messages that match
 * no callback or fail to parse go to didReceiveUnknownJSMessage.
 */
package com.elravo.fzmobile.fzview.observer;

import com.elravo.fzmobile.common.PlayerInfo;

/**
 * Receives what the GI center panel reports to the game. Added to a view with FzView.addObserver;
 * every call arrives on the main thread.
 */
public interface FzObserver {

	/** The player earned an amount of the game's currency in the panel. */
	void onUserReward(String currency, int amount);

	/** The panel sent a message the SDK does not handle itself; args is its JSON argument array. */
	void didReceiveUnknownJSMessage(String name, String args);

	void onNewsUpdate(int count);

	void onShow();

	void onHide();

	void onOfferShow();

	void onOfferHide();

	/** The game's player for the panel; null when the game supplies no player info. */
	PlayerInfo getPlayerInfo();

	void onEventsCountChange(int count);

	void onUserData(String data);
}
