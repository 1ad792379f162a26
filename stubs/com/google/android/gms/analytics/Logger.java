/*
 * Stand-in for the Google Analytics (Play services) Logger: keeps the log level it is told.
 */
package com.google.android.gms.analytics;

public class Logger {
    private volatile int logLevel;

    public void setLogLevel(int level) {
        logLevel = level;
    }

    public int getLogLevel() {
        return logLevel;
    }
}
