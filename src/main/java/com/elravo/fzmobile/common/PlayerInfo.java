package com.elravo.fzmobile.common;

/**
 * What the game may tell the GI center about its player when an observer is asked for it.
 * A game that supplies nothing returns null from FzObserver.getPlayerInfo().
 */
public class PlayerInfo {
}
