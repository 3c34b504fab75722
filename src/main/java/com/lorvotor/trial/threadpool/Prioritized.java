/*
 * Pool entry contract: two ranking keys plus a cancel notification hook.
 */
package com.lorvotor.trial.threadpool;

public interface Prioritized {
    //- get

    public abstract int getPrimary();

    public abstract int getSecondary();

    //- cancel

    public abstract void cancel();
}
