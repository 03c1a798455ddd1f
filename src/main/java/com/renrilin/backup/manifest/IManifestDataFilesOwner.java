package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupId;
import com.renrilin.io.path.FileId;

import java.io.IOException;

/**
 * This interface provides what the ManifestDataFiles class needs from whatever object owns
 * these data files.
 */
public interface IManifestDataFilesOwner {

    /**
     * These paths tell ManifestDataFiles where the transaction log, file manifest and history data
     * are stored.
     */
    String getTransactionLogPath();
    
    String getFileManifestPath();
    
    String getHistoryDataFilePath();
    
    BackupArchiveProperties getPropertiesWithoutInitializing();

    BackupId getBackupId();

    /**
     * Called when a file manifest entry is removed on an owner that is not the backup target.
     */
    void truncateBackupFile(FileId fileId) throws IOException;
    
    boolean isBackupTarget();
    
}
