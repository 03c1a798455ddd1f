/*
 * Extends Identity with boolean kind predicates, a settable manifest path, an allotment with a
 * flag for all related identities, and a boxed source GUID.
 */
package com.renrilin.backup.identity;

public interface IBackupIdentity extends Identity {

    public boolean isCpc();

    public boolean isServer();

    public boolean isTarget();

    public boolean isSource();

    public String getManifestPath();

    public void setManifestPath(String manifestPath);

    public long getAllotted();

    public boolean isAllottedForAllRelated();

    /**
     * Sets the allotment value and its all-related flag together in a single call.
     */
    public void setAllotted(long providedAllotted, boolean allottedForAllRelated);

    @Override
    public Long getParentGuid();

    @Override
    boolean isChild();

    public Long getSourceGuid();
}
