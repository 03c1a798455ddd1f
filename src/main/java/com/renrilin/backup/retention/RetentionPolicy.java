package com.renrilin.backup.retention;

import com.renrilin.archive.IBasicVersion;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Implementations take a caller's list of versions and return the subset to drop. Some
 * implementations reorder the list passed in.
 */
public interface RetentionPolicy extends Serializable {

    /**
     * Used to return the versions to remove based on the retention policy
     */
    public <V extends IBasicVersion> Collection<V> getVersionsToRemove(ArrayList<V> allVersionDatas);
    
    /**
     * Looks only at the given latest version to decide whether a deleted file's history should go.
     */
    public <V extends IBasicVersion> boolean shouldRemovedDeletedFile(V latestVersion);
}
