package com.renrilin.archive;

/**
 * Indicates the basic map attributes used to index a given version.
 */
public interface IBasicVersion {

    /**
     * Returns the version's time stamp, or timestamp of the modified version.
     */
    public long getVersionTimestamp();

    /**
     * An indicator if this version is deleted or not.
     */
    boolean isDeleted();
}
