/*
 * Stand-in for DevToDev's EndSessionEvent (the SDK is not served here): why a session ends.
 */
package com.devtodev.core.data.consts;

public enum EndSessionEvent {
    Closed
}
