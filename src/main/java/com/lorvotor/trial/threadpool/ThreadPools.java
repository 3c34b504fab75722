/*
 * Lazily created singleton holding three PriorityThreadPool instances named cache, data and
 * drawable, built once in the constructor. The getters hand out the pools for submitting tasks.
 * The cancel methods forward to the matching pool's cancelByPrimary or cancelByKeys, and cancelAll
 * empties the queues of all three.
 */
package com.lorvotor.trial.threadpool;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {
    private PriorityThreadPool cachePool, dataPool, drawablePool;

    // ----- singleton methods ----- //

    public static ThreadPools getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Holder idiom: the JVM creates INSTANCE once, on the first getInstance call, without explicit
     * locking.
     */
    private static class Holder {
        private static final ThreadPools INSTANCE = new ThreadPools();
    }

    private ThreadPools() {
        initPools();
    }

    private void initPools() {
        // Core sizes 3, 5 and 5 with maximums 15, 15 and 128; idle threads above the core count
        // end after 10 seconds. The 10 given to each PriorityBlockingQueue is only its initial
        // capacity, because that queue grows without bound.
        cachePool = new PriorityThreadPool(3, 15, 10L, TimeUnit.SECONDS,
                new PriorityBlockingQueue<Runnable>(10), new ThreadFactory() {
            // Each factory numbers its threads from 1, as in Cache Priority #1, #2, so a thread
            // dump shows which pool a thread belongs to.
            private final AtomicInteger counter = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "Cache Priority #" + counter.getAndIncrement());
            }
        });

        dataPool = new PriorityThreadPool(5, 15, 10L, TimeUnit.SECONDS,
                new PriorityBlockingQueue<Runnable>(10), new ThreadFactory() {
            private final AtomicInteger counter = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "Data Priority #" + counter.getAndIncrement());
            }
        });

        drawablePool = new PriorityThreadPool(5, 128, 10L, TimeUnit.SECONDS,
                new PriorityBlockingQueue<Runnable>(10), new ThreadFactory() {
            private final AtomicInteger counter = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "Drawable Priority #" + counter.getAndIncrement());
            }
        });
    }

    // ----- get pools ----- //

    public PriorityThreadPool getCachePool() {
        return cachePool;
    }

    public PriorityThreadPool getDataPool() {
        return dataPool;
    }

    public PriorityThreadPool getDrawablePool() {
        return drawablePool;
    }

    // ------ cancel request ------ //

    public void cancelCachePrimary(int primary) {
        // Cancelling here only reaches tasks still queued in the cache pool, not ones already
        // running.
        if (cachePool != null) {
            cachePool.cancelByPrimary(primary);
        }
    }

    public void cancelCacheKeys(int primary, int secondary) {
        if (cachePool != null) {
            cachePool.cancelByKeys(primary, secondary);
        }
    }

    public void cancelDataPrimary(int primary) {
        if (dataPool != null) {
            dataPool.cancelByPrimary(primary);
        }
    }

    public void cancelDataKeys(int primary, int secondary) {
        if (dataPool != null) {
            dataPool.cancelByKeys(primary, secondary);
        }
    }

    public void cancelDrawablePrimary(int primary) {
        if (drawablePool != null) {
            drawablePool.cancelByPrimary(primary);
        }
    }

    public void cancelDrawableKeys(int primary, int secondary) {
        if (drawablePool != null) {
            drawablePool.cancelByKeys(primary, secondary);
        }
    }

    public void cancelAll() {
        if (cachePool != null) {
            cachePool.cancelAll();
        }

        if (dataPool != null) {
            dataPool.cancelAll();
        }

        if (drawablePool != null) {
            drawablePool.cancelAll();
        }
    }
}
