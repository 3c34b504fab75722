/*
 * Base for value-returning tasks accepted by PriorityThreadPool.submit(Callable); the primary and
 * secondary keys, default 0, set their queue order.
 */
package com.lorvotor.trial.threadpool;

import java.util.concurrent.Callable;

public abstract class PriorityCallable<V> extends PriorityItem implements PoolConstants, Callable<V> {
    //------ construction ------//

    public PriorityCallable() {}

    public PriorityCallable(int primary) {
        super(primary);
    }

    public PriorityCallable(int primary, int secondary) {
        super(primary, secondary);
    }
}
