/*
 * Debounces a Runnable. Each runTask call sets a deadline delay ms ahead, and one background
 * thread runs the task once that deadline passes with no further call. For example, with delay 500
 * and calls at 0 and 300, the task runs at about 800. Afterwards the thread field is cleared, so
 * the next call starts a new thread.
 */
package me.narr8.utils;

public class SyncDelayedTask{
    private Runnable task = null;
    private long delay = 0;
    private Thread thread = null;
    private Object lock = new Object();
    private long time = 0;

    public SyncDelayedTask(Runnable task, long delay){
        this.task = task;
        this.delay = delay;
    }

    public synchronized void runTask(){

        if(thread == null){
            thread = new Thread(){

                @Override
                public void run() {

                    try {
                        // Waits until the deadline; a notify from runTask wakes it early, and the
                        // loop recomputes the wait from the moved deadline.
                        while(thread != null) {
                            synchronized (thread) {
                                long remaining = time - System.currentTimeMillis();
                                if (remaining > 0) wait(remaining);
                            }

                            // The deadline is checked again under lock, because runTask may have
                            // moved it. Running the task and clearing the thread under the same
                            // lock means a concurrent runTask sees either a live thread it can
                            // extend or null.
                            synchronized (lock) {
                                if (System.currentTimeMillis() >= time) {
                                    task.run();
                                    thread = null;
                                    break;
                                }
                            }
                        }
                    }
                    catch (InterruptedException ex) {
                        Log.e("NARR8", ex.getMessage(), ex);
                    }
                }
            };

            time = System.currentTimeMillis() + delay;
            thread.start();
        }
        else{
            // The worker may have finished and cleared thread after the outer check, in which case
            // a new worker is started through re-entry.
            synchronized (lock) {
                if(thread == null){
                    runTask();
                }
                else {
                    synchronized (thread) {
                        time = System.currentTimeMillis() + delay;
                        thread.notify();
                    }
                }
            }
        }
    }
}
