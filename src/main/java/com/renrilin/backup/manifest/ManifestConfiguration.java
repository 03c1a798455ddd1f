/*
 * Holds the settings for one backup's manifest: the ManifestManager subclass to use, the manifest
 * path, and a BackupId built from the source and target GUIDs. It also keeps the target and
 * soft-delete flags, a block archive data file size, an optional handler and cache tuning values
 * with defaults. Identity fields are fixed at construction, while the path, the usingForBackup
 * flag, the handler and the tuning values can be changed through setters.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupId;

public class ManifestConfiguration {

    private final Class<? extends ManifestManager> manifestManagerClass;
    private String manifestPath;
    private final BackupId backupId;
    private final boolean isBackupTarget;
    private final boolean softDelete;
    /**
     * Starts false and changes only through setUsingForBackup.
     */
    private boolean usingForBackup;

    private final long blockArchiveDataFileSize;


    // Cache sizes, etc
    private ManifestManager.IManifestManagerHandler handler;
    /**
     * These defaults hold until a setter is called: 0.8 for each load factor and 30000 for the
     * strong cache maximum size. The setters do no range checks.
     */
    private float weakCacheLoadFactor = 0.8f;
    private float strongCacheLoadFactor = 0.8f;
    private int strongCacheMaxSize = 30000;

    private float verifyBlocksLoadFactor = 0.8f;

    public ManifestConfiguration(String manifestPath, long sourceGuid, long targetGuid, boolean isBackupTarget,
        boolean softDelete, long blockArchiveDataFileSize) {
        // Picks the manager class from the target flag, true giving ClientManifestManager and
        // false giving ServerManifestManager, then delegates to the full constructor.
        this(isBackupTarget ? ClientManifestManager.class : ServerManifestManager.class, manifestPath, sourceGuid, targetGuid,
            isBackupTarget, softDelete, blockArchiveDataFileSize);
    }
    
    /**
     * Takes the manager class explicitly; neither it nor the path is checked for null.
     */
    public ManifestConfiguration(Class<? extends ManifestManager> manifestManagerClass, String manifestPath, long sourceGuid, long targetGuid,
            boolean isBackupTarget, 
            boolean softDelete, 
            long blockArchiveDataFileSize) {
        this.manifestManagerClass = manifestManagerClass;
        this.manifestPath = manifestPath;
        // The two GUIDs are kept only inside the BackupId; getSourceId and getTargetId read them
        // back from it.
        this.backupId = new BackupId(sourceGuid, targetGuid);
        this.isBackupTarget = isBackupTarget;
        this.softDelete = softDelete;
        this.blockArchiveDataFileSize = blockArchiveDataFileSize;
    }

    public Class<? extends ManifestManager> getManifestManagerClass() {
        return manifestManagerClass;
    }

    
    public String getManifestPath() {
        return this.manifestPath;
    }

    public BackupId getBackupId() {
        return backupId;
    }

    public long getSourceId() {
        return this.backupId.getSourceGuid();
    }

    public long getTargetId() {
        return this.backupId.getTargetGuid();
    }

    public boolean isBackupTarget() {
        return isBackupTarget;
    }

    public boolean isSoftDelete() {
        return this.softDelete;
    }

    /**
     * Only the manifest path changes; the BackupId, the flags and the manager class stay as
     * constructed.
     */
    public void updatePaths(String manifestPath) {
        this.manifestPath = manifestPath;
    }

    public boolean isUsingForBackup() {
        return usingForBackup;
    }

    public void setUsingForBackup(boolean usingForBackup) {
        this.usingForBackup = usingForBackup;
    }

    public long getBlockArchiveDataFileSize() {
        return this.blockArchiveDataFileSize;
    }
    
    public ManifestManager.IManifestManagerHandler getHandler() {
        return handler;
    }

    public void setHandler(ManifestManager.IManifestManagerHandler handler) {
        this.handler = handler;
    }

    
    public float getWeakCacheLoadFactor() {
        return weakCacheLoadFactor;
    }

    
    public void setWeakCacheLoadFactor(float weakCacheLoadFactor) {
        this.weakCacheLoadFactor = weakCacheLoadFactor;
    }

    
    public float getStrongCacheLoadFactor() {
        return strongCacheLoadFactor;
    }

    
    public void setStrongCacheLoadFactor(float strongCacheLoadFactor) {
        this.strongCacheLoadFactor = strongCacheLoadFactor;
    }

    
    public int getStrongCacheMaxSize() {
        return strongCacheMaxSize;
    }

    
    public void setStrongCacheMaxSize(int strongCacheMaxSize) {
        this.strongCacheMaxSize = strongCacheMaxSize;
    }

    
    public float getVerifyBlocksLoadFactor() {
        return verifyBlocksLoadFactor;
    }

    
    public void setVerifyBlocksLoadFactor(float verifyBlocksLoadFactor) {
        this.verifyBlocksLoadFactor = verifyBlocksLoadFactor;
    }


    
    @Override
    public String toString() {
        // Lists every field except the handler, starting with the BackupId.
        StringBuilder b = new StringBuilder();
        b.append("ManifestConfiguration[");
        b.append(this.backupId);
        b.append(", manifestManagerClass = ").append(this.manifestManagerClass);
        b.append(", manifestPath = ").append(this.manifestPath);
        b.append(", isBackupTarget = ").append(this.isBackupTarget);
        b.append(", softDelete = ").append(this.softDelete);
        b.append(", usingForBackup = ").append(this.usingForBackup);
        b.append(", blockArchiveDataFileSize = ").append(this.blockArchiveDataFileSize);
        b.append(", weakCacheLoadFactor = ").append(this.weakCacheLoadFactor);
        b.append(", strongCacheLoadFactor = ").append(this.strongCacheLoadFactor);
        b.append(", strongCacheMaxSize = ").append(this.strongCacheMaxSize);
        b.append(", verifyBlocksLoadFactor = ").append(this.verifyBlocksLoadFactor);
        b.append("]");
        return b.toString();
    }
    
    
    
}
