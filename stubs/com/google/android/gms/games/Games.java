/*
 * Stand-in for the Play Games entry point of Play services: the API and scope a client is built
 * with, the achievements and leaderboards APIs (see their stand-ins), and the view that would
 * show Games pop-ups (kept, nothing is shown).
 */
package com.google.android.gms.games;

import android.view.View;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

public final class Games {
    public static final Api API = new Api("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");
    public static final Achievements Achievements = new Achievements();
    public static final Leaderboards Leaderboards = new Leaderboards();

    private static volatile View viewForPopups;

    private Games() {
    }

    public static void setViewForPopups(GoogleApiClient client, View view) {
        viewForPopups = view;
    }
}
