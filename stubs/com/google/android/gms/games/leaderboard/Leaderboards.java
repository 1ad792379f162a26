/*
 * Stand-in for the Play Games leaderboards API (Games.Leaderboards): keeps each account's best
 * score per leaderboard in memory, for a connected GoogleApiClient only.
 */
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public class Leaderboards {

    public interface LoadPlayerScoreResult extends Result {
        LeaderboardScore getScore();
    }

    private final Map<String, Long> scores = new HashMap<String, Long>();

    private static String account(GoogleApiClient client) {
        return client.getConnectedAccount().email;
    }

    public void submitScoreImmediate(GoogleApiClient client, String leaderboardId, long score) {
        String key = account(client) + "/" + leaderboardId;
        synchronized (scores) {
            Long best = scores.get(key);
            // This stub always keeps the higher score, whereas a Play Games leaderboard may rank
            // lower scores as better.
            if (best == null || score > best)
                scores.put(key, score);
        }
    }

    public PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient client,
            String leaderboardId, int span, int leaderboardCollection) {
        final Long best;
        synchronized (scores) {
            // The span and collection arguments are ignored in this stub, which keeps one best
            // score per account; Play Games looks the score up for the given time span and
            // collection.
            best = scores.get(account(client) + "/" + leaderboardId);
        }
        return new PendingResult<LoadPlayerScoreResult>(new LoadPlayerScoreResult() {
            @Override
            public Status getStatus() {
                return new Status(0);
            }

            @Override
            public LeaderboardScore getScore() {
                return best == null ? null : new LeaderboardScore(best);
            }
        });
    }

    public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
        account(client);
        return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
    }
}
