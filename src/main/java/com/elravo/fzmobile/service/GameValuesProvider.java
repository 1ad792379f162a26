/*
 * Declares the values the game supplies; in the shown code FzService reads getHost and passes the
 * whole provider to SessionInitializer. Because the provider is serialized into an Intent extra,
 * its implementations' fields must be Serializable too.
 */
package com.elravo.fzmobile.service;

import java.io.Serializable;
import java.net.URI;

/**
 * The game's side of the SDK set-up: credentials, server and the values sent with each session.
 * It travels to FzService inside the Settings extra, so it is Serializable.
 */
public interface GameValuesProvider extends Serializable {

	String getConsumerKey();

	String getConsumerSecret();

	String getGameVersion();

	String getPlayerLevel();

	URI getHost();

	boolean isDebugMode();

	boolean isGcmEnabled();

	String getCustomGcmSenderID();
}
