/*
 * Returns false for a writable entry; a null or read-only entry clears state and returns true.
 */
package com.lorvotor.trial.util.cache;

public class StorageCheck {
    private static long lastCheckTime;

    public static boolean checkAllowed(StorageEntry result) {
        if (result != null && result.isWritable())
            return false;
        clearState();
        return true;
    }

    public static void clearState() {

    }

}
