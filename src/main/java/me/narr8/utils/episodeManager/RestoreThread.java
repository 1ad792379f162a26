/*
 * Retries a callable after a fixed delay until it returns true, the wait is interrupted, or the
 * allowed number of attempts is used up. Each round sleeps first, so the first try comes only
 * after one timeout.
 */
package me.narr8.utils.episodeManager;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import me.narr8.utils.Log;

public class RestoreThread extends Thread {

    private static final String TAG = "NARR8";

    private final int timeout;
    private final int attempts;
    private final Callable<Boolean> action;
    private int counter;

    protected int getCounter() {
        return counter;
    }

    public RestoreThread(int timeout, int attempts, Callable<Boolean> restoreAction) {
        this.timeout = timeout;
        this.attempts = attempts;
        this.action = restoreAction;        
    }

    @Override
    public void run() {
        while (true) {
            try {
                TimeUnit.MILLISECONDS.sleep(timeout);
            } catch (InterruptedException e) {
                Log.e(TAG, "Error: ", e);
                break;
            }
            try {
                if (action.call()) {
                    Log.d(TAG, String.format("Action finished: %s", action));
                    break;
                }
            } catch (Exception ex) {
                // An exception counts as a failed attempt, the same as a false result.
                Log.e(TAG, "Error: ", ex);
            }
            counter++;
            // With attempts set to 3 the action runs at most three times; an attempts value of 0
            // or less still allows exactly one run.
            if (counter >= attempts) {
                Log.d(TAG, String.format("Too much attempts, exit (action: %s)", action));
                break;
            }
        }
    }
}
