/*
 * Group that increments each of its ids by one when a matching event arrives.
 */
package me.narr8.gpuls;

public class AchievmentGroup extends AchievmentBase {

    public AchievmentGroup(int[] events, String[] gplusIds) {
        super(events, gplusIds);
    }

    @Override
    protected void sendNewValue() {
        AchievmentHelper.sendAchievmentsIncriment(this);
    }
}
