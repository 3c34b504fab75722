/*
 * FutureTask wrapper that PriorityThreadPool places in its PriorityBlockingQueue; it exposes the
 * wrapped task's keys so queued work is ordered by them and forwards Prioritized.cancel to the
 * task.
 */
package com.lorvotor.trial.threadpool;

import java.util.concurrent.FutureTask;

public class PriorityFuture<V> extends FutureTask<V> implements Prioritized, PoolConstants, Comparable {
    @Override
    @SuppressWarnings("unchecked")
    public int compareTo(Object other) {
        return compareRank((PriorityFuture) other);
    }

    //------ task ------//

    private PriorityItem task;

    public PriorityFuture(PriorityCallable<V> callable) {
        super(callable);
        task = callable;
    }

    public PriorityFuture(PriorityRunnable runnable, V value) {
        super(runnable, value);
        task = runnable;
    }

    //- Prioritized

    @Override
    public int getPrimary() {
        return task != null ? task.getPrimary() : 0;
    }

    @Override
    public int getSecondary() {
        return task != null ? task.getSecondary() : 0;
    }

    @Override
    public void cancel() {
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * this ranks before a null other; if either side's task reference was already cleared by
     * done(), the two rank equal.
     */
    public int compareRank(PriorityFuture<V> another) {
        int result = 0;
        if (this != another) {
            if (another == null) {
                result = -1;
            } else if (task != null && another.task != null) {
                result = task.compareRank(another.task);
            }
        }
        return result;
    }

    @Override
    protected void done() {
        super.done();

        // release resource
        task = null;
    }
}
