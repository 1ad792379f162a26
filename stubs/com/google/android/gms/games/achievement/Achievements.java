/*
 * Stand-in for the Play Games achievements API (Games.Achievements): keeps each account's steps
 * per achievement in memory, for a connected GoogleApiClient only.
 */
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class Achievements {
    private final Map<String, Integer> steps = new HashMap<String, Integer>();

    private static String key(GoogleApiClient client, String achievementId) {
        return client.getConnectedAccount().email + "/" + achievementId;
    }

    /**
     * Returns nothing here, where Play Games returns a PendingResult for the update.
     */
    public void incrementImmediate(GoogleApiClient client, String achievementId, int numSteps) {
        String key = key(client, achievementId);
        synchronized (steps) {
            Integer current = steps.get(key);
            // Steps grow without a cap here, where Play Games stops at the achievement's total
            // steps and unlocks it.
            steps.put(key, (current == null ? 0 : current) + numSteps);
        }
    }

    /** Steps only grow: a lower count than the one reached is ignored. */
    public void setStepsImmediate(GoogleApiClient client, String achievementId, int numSteps) {
        String key = key(client, achievementId);
        synchronized (steps) {
            Integer current = steps.get(key);
            if (current == null || numSteps > current)
                steps.put(key, numSteps);
        }
    }

    /** The steps reached by the client's account, 0 when none. */
    public int getSteps(GoogleApiClient client, String achievementId) {
        synchronized (steps) {
            Integer current = steps.get(key(client, achievementId));
            return current == null ? 0 : current;
        }
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        key(client, "");
        return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
    }
}
