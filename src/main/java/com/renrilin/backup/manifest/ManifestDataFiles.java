/*
 * Bundles the transaction log, file manifest and block manifest of one owner and manages their
 * lifecycle. initDataFiles builds the log and the file manifest from the owner's paths and
 * attaches handlers, openFiles opens all three, closeFiles closes them and deInitialize drops
 * them. The handlers react to file manifest and block manifest events by clearing or writing the
 * transaction log, truncating backup files or updating the owner's properties, and several of
 * these steps apply only when the owner is not the backup target. I/O failures inside the handlers
 * are logged and not rethrown.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.manifest.transaction.BlockRemoved;
import com.renrilin.exception.DebugException;
import com.renrilin.io.DataFile;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.SystemProperties;

import java.io.IOException;

/**
 * Groups the transaction log, file manifest and block manifest of one backup.
 */
class ManifestDataFiles {

    private static final Logger log = LoggerFactory.getLogger(ManifestDataFiles.class);

    private TransactionLog transactionLog;
    private FileManifest fileManifest;
    private IMultiBlockManifest blockManifest;
    private IManifestDataFilesOwner owner;
    /**
     * Set true only after all three files open in openFiles, and cleared at the start of
     * closeFiles.
     */
    public boolean open;

    public ManifestDataFiles(IManifestDataFilesOwner owner) {
        // The owner is required because msg and every handler call it.
        if (owner == null) {
            throw new IllegalArgumentException("ManifestDataFiles requires an IManifestDataFilesOwner.");
        }
        this.owner = owner;
    }

    public void initDataFiles(IMultiBlockManifest blockManifest) throws IOException {
        if (this.transactionLog != null) {
            log.debug(msg("Closing existing data files during initDataFiles!"));
        }
        // Closing runs even on the first call, when the fields are still null; any Throwable from
        // it is logged so that re-initialization goes ahead.
        try {
            closeFiles();
        } catch (Throwable e) {
            log.warn(msg("Exception closing existing data file during initDataFiles - e=" + e), e);
        }
        // The new log and file manifest are only constructed here; openFiles is what opens them.
        this.transactionLog = new TransactionLog(this.owner.getTransactionLogPath());
        this.fileManifest = new FileManifest(this.owner.getFileManifestPath(), this.owner.getHistoryDataFilePath());
        this.fileManifest.setModifiedHandler(new FileManifestModifiedHandler());
        this.blockManifest = blockManifest;
        this.blockManifest.setModifiedHandler(new BlockArchiveHandler());
    }

    public void deInitialize() {
        closeFiles();
        // Read before the fields are nulled, so a second deInitialize in a row finds null and
        // skips the gc request.
        final boolean shouldGc = this.transactionLog != null; // hasn't been de-initialized yet
        this.transactionLog = null;
        this.fileManifest = null;
        this.blockManifest = null;
        if (shouldGc) {
            SystemProperties.gc("deInitialize data files");
        }
    }

    public void openFiles() throws IOException {
        // Requires initDataFiles first. If any open throws, open stays false, and files opened
        // before it are not closed here.
        DataFile.open(this.transactionLog);
        DataFile.open(this.fileManifest);
        DataFile.open(this.blockManifest);
        this.open = true;
    }

    public boolean isInitialized() {
        return this.transactionLog != null && this.fileManifest != null && this.blockManifest != null;
    }

    public void closeFiles() {
        this.open = false;
        DataFile.close(this.transactionLog);
        DataFile.close(this.fileManifest);
        DataFile.close(this.blockManifest);
    }

    public boolean isOpen() {
        return open;
    }

    TransactionLog getTransactionLog() {
        return this.transactionLog;
    }

    FileManifest getFileManifest() {
        return this.fileManifest;
    }

    IMultiBlockManifest getBlockManifest() {
        return this.blockManifest;
    }

    long getSize() {
        // Checks only the transaction log for null, because initDataFiles and deInitialize set and
        // clear all three together. Returns 0 when uninitialized.
        long total = 0;
        if (this.transactionLog != null) {
            total += this.transactionLog.length();
            total += this.fileManifest.length();
            total += this.blockManifest.length();
        }
        return total;
    }

    long getBlockDataFileLength() {
        // Returns 0 when the block manifest is unset or is not a MultiBlockArchive.
        if (this.blockManifest != null && this.blockManifest instanceof MultiBlockArchive) {
            return ((MultiBlockArchive)this.blockManifest).getBlockDataFileLength();
        }
        return 0L;
    }

    private String msg(String msg) {
        return msg + "; " + this.owner;
    }

    private class FileManifestModifiedHandler implements FileManifest.IFileManifestHandler {

        @Override
        public void fileManifestEntryRemoved(FileId fileId) {
            // If we're not the backup target, truncate the backup file
            if (!ManifestDataFiles.this.owner.isBackupTarget()) {
                log.info(msg("Truncating file because FMF entry was removed. fileId=" + fileId));
                try {
                    // Runs only for owners that are not the backup target. An IOException is
                    // logged as a DebugException and does not reach the file manifest.
                    ManifestDataFiles.this.owner.truncateBackupFile(fileId);
                } catch (IOException e) {
                    DebugException d = new DebugException("Exception truncating backup file - fileId=" + fileId + ", "
                            + e, e);
                    log.warn(d.getMessage(), d);
                }
            }
        }

        @Override
        public void fileManifestCleared() {
            // so the tx log and fmf are "kept in sync"
            log.debug(msg("Handled file manifest cleared.  Clearing TX Log."));
            try {
                ManifestDataFiles.this.transactionLog.clear();
            } catch (IOException e) {
                DebugException d = new DebugException("Exception clearing TX Log. " + e, e);
                log.warn(d.getMessage(), d);
            }

            // For owners that are not the backup target, the properties must be
            // BackupServerProperties; only IOException is caught, so a failed cast propagates.
            // This step runs even when clearing the log above failed.
            if (!ManifestDataFiles.this.owner.isBackupTarget()) {
                BackupArchiveProperties props = ManifestDataFiles.this.owner.getPropertiesWithoutInitializing();
                if (props != null) {
                    try {
                        ((BackupServerProperties)props).setReplaceManifest(true).store();
                    } catch (IOException e) {
                        log.warn("Exception storing props: backupId={}", ManifestDataFiles.this.owner.getBackupId(), e);
                    }
                }
            }
        }

        @Override
        public void fileManifestCorrupted() {
            // One try covers both steps, so if clearing the log throws IOException, no property
            // flag is set. Every owner gets fmfRepairNeeded. Non-target owners also get
            // replaceManifest and maintenanceRequired, plus a QUEUED reduce state unless already
            // reducing, and a single store saves it all.
            try {
                log.warn("Handled file manifest CORRUPTED. Clearing TX Log to trigger sync and indicating FMF repair needed!");
                ManifestDataFiles.this.transactionLog.clear();
                BackupArchiveProperties props = ManifestDataFiles.this.owner.getPropertiesWithoutInitializing();
                if (props != null) {
                    props.setFmfRepairNeeded(true);
                    if (!ManifestDataFiles.this.owner.isBackupTarget()) {
                        ((BackupServerProperties)props).setReplaceManifest(true).setMaintenanceRequired(true);
                        if (!props.isReducing()) {
                            props.setReduceState(BackupArchiveProperties.ReduceState.QUEUED);
                        }
                    }
                    props.store();
                }
            } catch (IOException e) {
                DebugException d = new DebugException("Exception handling file manifest corrupted. " + e, e);
                log.warn(d.getMessage(), d);
            }
        }
    }

    private class BlockArchiveHandler implements IBlockManifestHandler {

        @Override
        public void blockRemoved(long blockNumber) {
            if (!ManifestDataFiles.this.owner.isBackupTarget()) {
                log.trace(msg("Creating block removed tx. " + blockNumber));
                try {
                    // For owners that are not the backup target, records the removal as a
                    // BlockRemoved transaction stamped with the current time; a failed commit is
                    // logged and not rethrown.
                    ManifestDataFiles.this.transactionLog.commitTransaction(new BlockRemoved(System.currentTimeMillis(),
                            blockNumber));
                } catch (IOException e) {
                    DebugException d = new DebugException("Exception creating block removed tx! " + blockNumber + e, e);
                    log.warn(d.getMessage(), d);
                }
            }
        }

    }

}
