/*
 * Stand-in for DevToDev's StartSessionEvent (the SDK is not served here): why a session starts.
 */
package com.devtodev.core.data.consts;

public enum StartSessionEvent {
    New
}
