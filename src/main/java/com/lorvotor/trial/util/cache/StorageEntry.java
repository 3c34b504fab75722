/*
 * Holds one storage choice made by StoragePaths.selectStorage: the path to use (null when no root
 * had room), two candidate locations of existing copies with their flags, and whether writing is
 * possible.
 */
package com.lorvotor.trial.util.cache;

public class StorageEntry {

    private String path;
    public String primaryPath;
    public String secondaryPath;
    public boolean existsPrimary = false;
    /**
     * selectStorage fills the secondary slot and its flag with the internal copy unless the
     * secondary root was the one chosen.
     */
    public boolean existsSecondary = false;
    public boolean writable = false;

    public StorageEntry(String path, String primaryPath, String secondaryPath, boolean existsPrimary, boolean existsSecondary, boolean writable) {
        this.path = path;
        this.primaryPath = primaryPath;
        this.secondaryPath = secondaryPath;
        this.existsPrimary = existsPrimary;
        this.existsSecondary = existsSecondary;
        this.writable = writable;
    }

    public String getPath() {
        return path;
    }

    public String getPrimaryPath() {
        return primaryPath;
    }

    public String getSecondaryPath() {
        return secondaryPath;
    }

    public boolean isExistsPrimary() {
        return existsPrimary;
    }

    public boolean isExistsSecondary() {
        return existsSecondary;
    }

    public boolean isWritable() {
        return writable;
    }
}
