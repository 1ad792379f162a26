/*
 * Base for background worker threads that keep a per-subclass count of running threads and can be
 * asked to stop. start() raises the subclass counter before the thread runs, and onStateComplete
 * lowers it and then reports the result, so a run that ends without onStateComplete leaves the
 * count raised. Subclasses poll the stop flag in their loops.
 */
package me.narr8.utils.episodeManager;

import me.narr8.utils.Utils;

public abstract class ExThread extends Thread {

    public static class PausedException extends Exception {

        protected PausedException(String message) {
            super(message);
        }
    }
    
    public abstract ExThread getNewThread();
    public abstract int getCount();
    public abstract void increaseCounter();
    public abstract void decreaseCounter();
    
    @Deprecated
    private Object tag;
    
    private boolean useCounters = true;
    
    /**
     * The counter is lowered before the listener runs, so getCount inside the callback already
     * excludes this run.
     */
    public void onStateComplete(Utils.IProgressState onStateListener, boolean state, Exception exception) {
        if (useCounters) decreaseCounter();
        onStateListener.onStateComplete(state, exception);
    }
    
    private boolean finish = false;
    
    public boolean isFinished() {
        return finish;
    }
    
    public void finishThread() {
        finish = true;
    }
    
    @Deprecated    
    public boolean isUseCounters() {
        return useCounters;
    }
    
    public void useCounters(boolean useCounters) {
        this.useCounters = useCounters;
    }

    @Deprecated
    public Object getTag() {
        return tag;
    }

    @Deprecated
    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * Subclasses clear this again when they act on it, so a later run of the same object isn't
     * stopped at once.
     */
    protected boolean stop;
    
    public void stopThread() {
        stop = true;
    }
    @Deprecated
    public boolean isStopped() {
        return stop;
    }
    
    @Override
    public synchronized void start() {
        // Counting happens here rather than in run, so a thread that is started but not yet
        // running is already counted.
        if (useCounters) increaseCounter();
        super.start();
    }    

}
