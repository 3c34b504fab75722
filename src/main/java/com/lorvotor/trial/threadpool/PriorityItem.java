/*
 * Holds the two ranking keys, each 0 by default, that every pool task extends; compareRank puts
 * larger keys first.
 */
package com.lorvotor.trial.threadpool;

public class PriorityItem implements Prioritized, PoolConstants, Comparable {
    @Override
    @SuppressWarnings("unchecked")
    public int compareTo(Object other) {
        return compareRank((PriorityItem) other);
    }

    //------ priority ------//

    private int primary;
    private int secondary;

    //------ construction ------//

    public PriorityItem() {
        this(0);
    }

    public PriorityItem(int primary) {
        this(primary, 0);
    }

    public PriorityItem(int primary, int secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    //------ public methods ------//

    //- get

    @Override
    public int getPrimary() {
        return primary;
    }

    @Override
    public int getSecondary() {
        return secondary;
    }

    //- compare

    public int compareRank(PriorityItem another) {
        if (this == another) {
            return 0;
        } else if (another == null || primary > another.primary) {
            return -1;
        } else if (primary < another.primary) {
            return 1;
        } else if (secondary > another.secondary) {
            return -1;
        } else if (secondary < another.secondary) {
            return 1;
        } else {
            return 0;
        }
    }

    //- cancel

    @Override
    public void cancel() {

    }
}
