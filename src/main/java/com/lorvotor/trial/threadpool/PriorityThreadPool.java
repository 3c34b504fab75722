/*
 * ThreadPoolExecutor whose queue is a PriorityBlockingQueue and whose submit methods accept only
 * PriorityRunnable or PriorityCallable, wrapping each in a PriorityFuture so queued work leaves
 * highest keys first. The cancel methods walk the queue and remove waiting futures that match a
 * primary key, both keys, or all of them; tasks a worker has already taken keep running. A task
 * handed straight to a newly started core thread skips the queue and so its ordering.
 */
package com.lorvotor.trial.threadpool;

import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PriorityThreadPool extends ThreadPoolExecutor {
    /**
     * Every constructor demands a PriorityBlockingQueue, which the cancel methods rely on to find
     * queued futures; the other arguments go unchanged to ThreadPoolExecutor.
     */
    public PriorityThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime,
                              TimeUnit unit, PriorityBlockingQueue<Runnable> workQueue,
                              RejectedExecutionHandler handler) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler);
    }

    public PriorityThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime,
                              TimeUnit unit, PriorityBlockingQueue<Runnable> workQueue,
                              ThreadFactory threadFactory, RejectedExecutionHandler handler) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);
    }

    public PriorityThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime,
                              TimeUnit unit, PriorityBlockingQueue<Runnable> workQueue,
                              ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
    }

    public PriorityThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime,
                              TimeUnit unit, PriorityBlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }

    @Override
    public Future<?> submit(Runnable task) {
        if (task == null) throw new NullPointerException();
        if (!(task instanceof PriorityRunnable)) throw new IllegalArgumentException();

        PriorityFuture<?> future = new PriorityFuture<Object>((PriorityRunnable) task, null);

        execute(future);
        return future;
    }

    @Override
    public <T> Future<T> submit(Runnable task, T result) {
        if (task == null) throw new NullPointerException();
        if (!(task instanceof PriorityRunnable)) throw new IllegalArgumentException();

        PriorityFuture<T> future = new PriorityFuture<T>((PriorityRunnable) task, result);

        execute(future);
        return future;
    }

    @Override
    public <T> Future<T> submit(Callable<T> task) {
        if (task == null) throw new NullPointerException();
        if (!(task instanceof PriorityCallable)) throw new IllegalArgumentException();

        PriorityFuture<T> future = new PriorityFuture<T>((PriorityCallable) task);

        execute(future);
        return future;
    }

    /**
     * Removes every queued future whose task has this primary key; the queue's iterator walks a
     * copy, so remove inside the loop is allowed.
     */
    public void cancelByPrimary(int primary) {
        BlockingQueue<Runnable> queue = getQueue();
        if (queue != null && queue instanceof PriorityBlockingQueue<?>) {
            for (Runnable runnable : queue) {
                if (runnable != null && runnable instanceof PriorityFuture<?>) {
                    PriorityFuture<?> future = (PriorityFuture<?>) runnable;
                    if (future.getPrimary() == primary) {
                        // This calls the Prioritized cancel, which notifies the task. The Future is
                        // then cancelled too, so get() on a removed future does not block.
                        future.cancel();
                        future.cancel(false);
                        remove(future);
                    }
                }
            }
        }
    }

    /**
     * As cancelByPrimary, but both the primary and the secondary key must match.
     */
    public void cancelByKeys(int primary, int secondary) {
        BlockingQueue<Runnable> queue = getQueue();
        if (queue != null && queue instanceof PriorityBlockingQueue<?>) {
            Iterator<Runnable> iterator = queue.iterator();

            if (iterator != null) {
                while (iterator.hasNext()) {
                    Runnable runnable = iterator.next();
                    if (runnable != null && runnable instanceof PriorityFuture<?>) {
                        PriorityFuture<?> future = (PriorityFuture<?>) runnable;
                        if (future.getPrimary() == primary && future.getSecondary() == secondary) {
                            // Same three steps as cancelByPrimary: notify the task, mark the
                            // future cancelled, then drop it from the queue.
                            future.cancel();
                            future.cancel(false);
                            remove(future);
                        }
                    }
                }
            }
        }
    }

    /**
     * Cancels and removes each PriorityFuture still waiting in the queue; tasks already running
     * carry on.
     */
    public void cancelAll() {
        BlockingQueue<Runnable> queue = getQueue();
        if (queue != null && queue instanceof PriorityBlockingQueue<?>) {
            Iterator<Runnable> iterator = queue.iterator();

            if (iterator != null) {
                while (iterator.hasNext()) {
                    Runnable runnable = iterator.next();
                    if (runnable != null && runnable instanceof PriorityFuture<?>) {
                        PriorityFuture<?> future = (PriorityFuture<?>) runnable;
                        future.cancel();
                        future.cancel(false);
                        remove(future);
                    }
                }
            }
        }
    }
}
