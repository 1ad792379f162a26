/*
 * Forwards statistics events to Google Play Games achievements and leaderboards. One shared helper
 * receives event ids through onEventHandled and passes each id to every group and board. A
 * matching AchievmentGroup then calls sendAchievmentsIncriment here, and the static senders
 * increment achievements, set their steps or submit scores through GPlusController's API client.
 * Leaderboard scores are mirrored in ExActivity.appDataPreference under each board id.
 * getLeaderBoardsInfo reloads them from the server or from that store, and
 * sendInitialInfoIfNeccessery recounts reads and votes from the catalog on a background thread and
 * resends them when they differ.
 */
package me.narr8.gpuls;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.util.ArrayList;
import java.util.Collection;

import me.narr8.android.catalog.CatalogData;
import me.narr8.extended.classes.ExActivity;
import me.narr8.models.Episode;
import me.narr8.models.Serial;
import me.narr8.statistic.Narr8Stat;
import me.narr8.statistic.StatActions;
import me.narr8.statistic.StatActionsVirality;
import me.narr8.utils.Constants;
import me.narr8.utils.Log;

public class AchievmentHelper implements Narr8Stat.IOnEventHandler {
    private static AchievmentHelper achivmentHelper = null;

    /**
     * The reads and votes groups and boards are kept in named fields as well as in the arrays
     * below, because sendInitialInfo updates them directly.
     */
    private static AchievmentGroup achievmentReads = new AchievmentGroup(
            new int[]{StatActions.EPISODE_READ_FAKE},
            new String[]{
                    "CgkIuJvew8QOEAIQAQ",
                    "CgkIuJvew8QOEAIQAg",
                    "CgkIuJvew8QOEAIQAw",
                    "CgkIuJvew8QOEAIQBA",
                    "CgkIuJvew8QOEAIQBQ"
            }
    );

    private static AchievmentGroup achievmentVotes = new AchievmentGroup(
            new int[]{StatActions.EPISODE_VOTE},
            new String[]{
                    "CgkIuJvew8QOEAIQCw",
                    "CgkIuJvew8QOEAIQDA",
                    "CgkIuJvew8QOEAIQDQ",
                    "CgkIuJvew8QOEAIQDg",
                    "CgkIuJvew8QOEAIQDw"
            }
    );

    private static LeaderBoard leaderBoardReads = new LeaderBoard(
            new int[]{StatActions.EPISODE_READ_FAKE},
            "CgkIuJvew8QOEAIQEA"
    );

    private static LeaderBoard leaderBoardVotes = new LeaderBoard(
            new int[]{StatActions.EPISODE_VOTE},
            "CgkIuJvew8QOEAIQEQ"
    );

    /**
     * Every group here receives every event passed to onEventHandled; the third group reacts to
     * any of four EPISODE_LIKE events and increments all five of its ids on each one.
     */
    private static AchievmentGroup[] achievments = new AchievmentGroup[]{
            achievmentReads,
            achievmentVotes,
            new AchievmentGroup(
                    new int[]{
                            StatActionsVirality.EPISODE_LIKE_FB,
                            StatActionsVirality.EPISODE_LIKE_TW,
                            StatActionsVirality.EPISODE_LIKE_VK,
                            StatActionsVirality.EPISODE_LIKE_GP,
                    },
                    new String[]{
                            "CgkIuJvew8QOEAIQBg",
                            "CgkIuJvew8QOEAIQBw",
                            "CgkIuJvew8QOEAIQCA",
                            "CgkIuJvew8QOEAIQCQ",
                            "CgkIuJvew8QOEAIQCg",
                    }
            ),
    };

    private static LeaderBoard[] leaderBoards = new LeaderBoard[]{
            leaderBoardReads,
            leaderBoardVotes,
            new LeaderBoard(
                    new int[]{
                            StatActionsVirality.EPISODE_LIKE_FB,
                            StatActionsVirality.EPISODE_LIKE_TW,
                            StatActionsVirality.EPISODE_LIKE_VK,
                    },
                    new String[]{
                            "CgkIuJvew8QOEAIQEg",
                    }
            ),
    };

    /**
     * Union of the event ids of all groups and boards without duplicates. The constructor fills it
     * once, and onEventHandled uses it to skip unrelated events before looping.
     */
    private ArrayList<Integer> eventIds = new ArrayList<Integer>();

    public AchievmentHelper() {
        for (AchievmentBase[] group : new AchievmentBase[][]{achievments, leaderBoards}) {
            for (AchievmentBase achievmentBase : group) {
                for (int event : achievmentBase.getEventsIds()) {
                    if (!eventIds.contains(event)) {
                        eventIds.add(event);
                    }
                }
            }
        }
    }

    /**
     * Creates the shared instance on the first call and returns that same instance on every later
     * call.
     */
    public static AchievmentHelper getHelper() {
        if (achivmentHelper == null) {
            achivmentHelper = new AchievmentHelper();
        }
        return achivmentHelper;
    }

    @Override
    public void onEventHandled(int eventId) {
        // Nothing is sent unless Play support is on and GPlusController has a token; events that
        // arrive otherwise are dropped, not queued.
        if (Constants.GPLAY_ENABLED && (GPlusController.getToken() != null)) {
            if (eventIds.contains(eventId)) {
                boolean handled = false;
                for (AchievmentGroup achievment : achievments) {
                    try {
                        // The call comes before || so it still runs once handled is true;
                        // reversed, short-circuiting would skip every group after the first match.
                        // Each call has its own try, so one failing group does not stop the rest.
                        handled = achievment.handleEvent(eventId) || handled;
                    } catch (Exception e) {
                        Log.e(GPlusController.TAG, e.getMessage(), e);
                    }
                }
                for (LeaderBoard leaderBoard : leaderBoards) {
                    try {
                        handled = leaderBoard.handleEvent(eventId) || handled;
                    } catch (Exception e) {
                        Log.e(GPlusController.TAG, e.getMessage(), e);

                    }
                }
            }
        }
    }

    /**
     * One matching event on a five-id group sends five separate increment calls.
     */
    public static void sendAchievmentsIncriment(AchievmentGroup achievmentGroup) {
        for (String achievmentId : achievmentGroup.getGplusIds()) {
            Log.d(GPlusController.TAG, "Achievment increment " + achievmentId);
            Games.Achievements.incrementImmediate(GPlusController.getApiClient(), achievmentId, 1);
        }
    }

    /**
     * Sets steps to an absolute count rather than adding to them, so repeating the call with the
     * same count does not raise progress.
     */
    public static void sendAchievmentsSteps(AchievmentGroup achievmentGroup, int steps) {
        for (String achievmentId : achievmentGroup.getGplusIds()) {
            Log.d(GPlusController.TAG, "Achievment steps " + achievmentId + " = " + steps);
            Games.Achievements.setStepsImmediate(GPlusController.getApiClient(), achievmentId, steps);
        }
    }

    public static void sendLeaderBoardIncriment(LeaderBoard leaderBoard) {
        Log.d(GPlusController.TAG, "sendLeaderBoardIncriment()");
        // Builds on the locally held score: a stored 7 is submitted as 8. The result is only as
        // accurate as the last loaded or sent value.
        sendLeaderBoardScore(leaderBoard, leaderBoard.getCurrentScore() + 1);
    }

    public static void sendLeaderBoardScore(LeaderBoard leaderBoard, long score) {
        String boardId = leaderBoard.getGPlusId();
        // The in-memory score is updated before submitting, and the same value is then saved under
        // the board id, so the load callback can fall back to it when the server fails.
        leaderBoard.setCurrentScore(score);
        Log.d(GPlusController.TAG, "Leaderboard new value " + boardId + " = " + leaderBoard.getCurrentScore());
        Games.Leaderboards.submitScoreImmediate(GPlusController.getApiClient(), boardId, leaderBoard.getCurrentScore());
        ExActivity.appDataPreference.setValue(boardId, leaderBoard.getCurrentScore());
    }

    public static void getLeaderBoardsInfo() {
        // Both flags are required here, whereas onEventHandled checks GPLAY_ENABLED and a token.
        if (Constants.GPLAY_ENABLED && Constants.GPLUS_ENABLED) {
            // Load the current player's all-time public score for each leaderboard.
            for (LeaderBoard lb : leaderBoards) {
                PendingResult<Leaderboards.LoadPlayerScoreResult> result =
                        Games.Leaderboards.loadCurrentPlayerLeaderboardScore(
                                GPlusController.getApiClient(),
                                lb.getGPlusId(),
                                LeaderboardVariant.TIME_SPAN_ALL_TIME,
                                LeaderboardVariant.COLLECTION_PUBLIC
                        );
                // Results arrive asynchronously, so scores are not yet updated when this method
                // returns.
                result.setResultCallback(new LeaderBoardInfoCallback(lb));
            }

        }
    }

    public static void sendInitialInfoIfNeccessery() {
        // Each call starts a new thread, which walks every episode of every serial in CatalogData.
        Runnable run = new Runnable() {
            private void sendInitialInfo() {
                int episodeReads = 0;
                int episodeVotes = 0;
                Log.d(GPlusController.TAG, "Calculate curent counters for achievmets and leaderboards");
                Collection<Serial> serials = CatalogData.serialsMap.values();
                for (Serial serial : serials) {
                    for (Episode episode : serial.getEpisodes()) {
                        if (episode.isRead()) {
                            episodeReads++;
                        }
                        if (episode.getUserRating() > 0) {
                            episodeVotes++;
                        }
                    }
                }
                // Resends only when the count is positive and differs from the board's score. For
                // example, 3 read episodes against a stored 2 submits 3 and sets each reads
                // achievement to 3 steps. A count of 0 never resets anything.
                if ((episodeReads > 0) && (leaderBoardReads.getCurrentScore() != episodeReads)) {
                    Log.d(GPlusController.TAG, "restore leaderBoards & Achievments readMarks score");
                    sendLeaderBoardScore(leaderBoardReads, episodeReads);
                    sendAchievmentsSteps(achievmentReads, episodeReads);
                }
                if ((episodeVotes > 0) && (leaderBoardVotes.getCurrentScore() != episodeVotes)) {
                    Log.d(GPlusController.TAG, "restore leaderBoards & Achievments votes score");
                    sendLeaderBoardScore(leaderBoardVotes, episodeVotes);
                    sendAchievmentsSteps(achievmentVotes, episodeVotes);
                }
            }

            @Override
            public void run() {
                try {
                    sendInitialInfo();
                } catch (Exception e) {
                    Log.e(GPlusController.TAG, e.getMessage(), e);
                }
            }
        };
        new Thread(run).start();
    }

    public static void showAchievements() {
            // When the client is not connected, this starts a login and does not open the
            // achievements screen.
            if (!GPlusController.getApiClient().isConnected()) {
                GPlusController.login(ExActivity.lastActivity);
            } else {
                ExActivity.lastActivity.startActivityForResult(
                        Games.Achievements.getAchievementsIntent(GPlusController.getApiClient()),
                        55
                );
            }
    }

    public static void showLeaderboards() {
        if (!GPlusController.getApiClient().isConnected()) {
            GPlusController.login(ExActivity.lastActivity);
        } else {
            ExActivity.lastActivity.startActivityForResult(
                    Games.Leaderboards.getAllLeaderboardsIntent(GPlusController.getApiClient()),
                    77);
        }
    }

    /**
     * Holds the board whose score load it handles; getLeaderBoardsInfo creates one callback per
     * board.
     */
    private static class LeaderBoardInfoCallback implements ResultCallback<Leaderboards.LoadPlayerScoreResult> {
        public LeaderBoard lb;

        public LeaderBoardInfoCallback(LeaderBoard lb) {
            this.lb = lb;
        }

        @Override
        public void onResult(Leaderboards.LoadPlayerScoreResult scoreResult) {
            String boardId = lb.getGPlusId();
            // On success the server's raw score replaces the local one and is saved, while a null
            // score leaves the current value untouched. On failure the value stored under the
            // board id is used instead.
            if (scoreResult.getStatus().isSuccess()) {
                if (scoreResult.getScore() == null) {
                    Log.d(GPlusController.TAG, "Leaderboard SCORE == NULL");
                } else {
                    lb.setCurrentScore(scoreResult.getScore().getRawScore());
                    ExActivity.appDataPreference.setValue(boardId, lb.getCurrentScore());
                    Log.d(GPlusController.TAG, "Leaderboard RESTORE FROM G+  " + boardId + " = " + scoreResult.getScore().getRawScore());
                }
            } else {
                lb.setCurrentScore(ExActivity.appDataPreference.getLong(lb.getGPlusId()));
                Log.d(GPlusController.TAG, "Leaderboard RESTORE FROM pref  " + boardId + " = " + lb.getCurrentScore());
            }
        }
    }
}
