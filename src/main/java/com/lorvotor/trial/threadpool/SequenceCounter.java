/*
 * Lazily created singleton holding two independent counters that start at 1; nextFirst and
 * nextSecond each return the current value and then advance it (1, then 2, then 3), and reset puts
 * both back to 1.
 */
package com.lorvotor.trial.threadpool;

public class SequenceCounter implements PoolConstants {
    private int firstSeq, secondSeq;

    // ----- singleton methods ----- //

    public static SequenceCounter getInstance() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        private static final SequenceCounter INSTANCE = new SequenceCounter();
    }

    private SequenceCounter() {
        init();
    }

    private void init() {
        firstSeq = 1;
        secondSeq = 1;
    }

    public synchronized int nextFirst() {
        return firstSeq++;
    }

    public synchronized int nextSecond() {
        return secondSeq++;
    }

    public void reset() {
        firstSeq = 1;
        secondSeq = 1;
    }
}
