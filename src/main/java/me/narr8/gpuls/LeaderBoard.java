/*
 * A leaderboard entry built on AchievmentBase, with one board id and a locally held score. Raising
 * the score is left to AchievmentBase's event handling, which calls sendNewValue; that hands the
 * board to AchievmentHelper to submit.
 */
package me.narr8.gpuls;

/**
 * A Google Play Games leaderboard fed by statistic events: each matching event raises the
 * player's score by one. The score is cached here, restored from the server or the preferences
 * by AchievmentHelper.
 */
public class LeaderBoard extends AchievmentBase {

    /**
     * Starts at 0 until restored through setCurrentScore.
     */
    private long currentScore = 0;

    public LeaderBoard(int[] events, String gplusId) {
        this(events, new String[]{gplusId});
    }

    public LeaderBoard(int[] events, String[] gplusIds) {
        super(events, gplusIds);
    }

    /**
     * The board's id; a board has one, the first of its ids.
     */
    public String getGPlusId() {
        // Only the first id is used, so any further ids given to the array constructor are ignored
        // here.
        return gplusIds[0];
    }

    public long getCurrentScore() {
        return currentScore;
    }

    public void setCurrentScore(long currentScore) {
        this.currentScore = currentScore;
    }

    @Override
    protected void sendNewValue() {
        AchievmentHelper.sendLeaderBoardIncriment(this);
    }
}
