/*
 * Base for result-less tasks; PriorityThreadPool's submit(Runnable) overloads reject any other
 * Runnable with IllegalArgumentException.
 */
package com.lorvotor.trial.threadpool;

public abstract class PriorityRunnable extends PriorityItem implements Runnable {
    //------ construction ------//

    public PriorityRunnable() {}

    public PriorityRunnable(int primary) {
        super(primary);
    }

    public PriorityRunnable(int primary, int secondary) {
        super(primary, secondary);
    }
}
