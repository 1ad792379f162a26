/*
 * Wraps the game's GameValuesProvider so that it can travel to FzService inside an Intent extra as
 * one Serializable object.
 */
package com.elravo.fzmobile.common;

import com.elravo.fzmobile.service.GameValuesProvider;

import java.io.Serializable;

/**
 * The set-up that the game hands to FzService in the "KEY_SETTINGS" extra of its start intent.
 */
public class Settings implements Serializable {

	private static final long serialVersionUID = 1L;

	private final GameValuesProvider gameValuesProvider;

	public Settings(GameValuesProvider gameValuesProvider) {
		// Rejecting null here lets FzService call getGameValuesProvider() without a check.
		if (gameValuesProvider == null) {
			throw new NullPointerException("gameValuesProvider must not be null");
		}
		this.gameValuesProvider = gameValuesProvider;
	}

	public GameValuesProvider getGameValuesProvider() {
		return gameValuesProvider;
	}
}
