/*
 * Base for an item that reacts to a set of event ids and carries the Play Games ids it reports to.
 */
package me.narr8.gpuls;

public abstract class AchievmentBase {

    protected String[] gplusIds;

    protected int[] events;

    public AchievmentBase(int[] events, String[] gplusIds) {
        this.events = events;
        this.gplusIds = gplusIds;
    }

    /**
     * Calls sendNewValue at most once per call, on the first matching id.
     */
    public boolean handleEvent(int _event) {
        for (int e : events) {
            if (e == _event) {
                sendNewValue();
                return true;
            }
        }
        return false;
    }

    protected abstract void sendNewValue();

    public String[] getGplusIds() {
        return gplusIds;
    }

    public int[] getEventsIds() {
        return events;
    }
}
