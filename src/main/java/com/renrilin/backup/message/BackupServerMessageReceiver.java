/*
 * Forwards each client message to one BackupServer. Every receiveMessage overload reads the fields
 * of one message type and calls the matching server method, and the plain Message overload only
 * logs a warning. Migrate, clear and maintain requests run only when the message's sourceId
 * matches the server's. Query messages build their result on the calling thread and reply through
 * the same server's sendMessage; any exception goes to logAndClose and no reply is sent.
 * File-contents requests instead start a FileContentsThread that replies later, and the server
 * held in the final field is the only state the handlers share.
 */
package com.renrilin.backup.message;

import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupServer;
import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.manifest.FileContentsThread;
import com.renrilin.backup.manifest.FileVersionSetBatch;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.message.backup.BackupStartedMessage;
import com.renrilin.backup.message.backup.BackupStoppedMessage;
import com.renrilin.backup.message.backup.BackupUsageStatsMessage;
import com.renrilin.backup.message.backup.DeleteBackupFileMessage;
import com.renrilin.backup.message.backup.RemoveBackupFileMessage;
import com.renrilin.backup.message.backup.SaveBackupDataMessage;
import com.renrilin.backup.message.backup.SaveBackupFileMessage;
import com.renrilin.backup.message.manifest.ClearManifestMessage;
import com.renrilin.backup.message.manifest.DataKeyChangedMessage;
import com.renrilin.backup.message.manifest.GetRelatedPathsMessage;
import com.renrilin.backup.message.manifest.MaintainArchiveMessage;
import com.renrilin.backup.message.manifest.MigrateManifestMessage;
import com.renrilin.backup.message.manifest.ValidateManifestMessage;
import com.renrilin.backup.message.query.ABackupQueryMessage;
import com.renrilin.backup.message.query.GetAllVersionsMessage;
import com.renrilin.backup.message.query.GetAllVersionsResultMessage;
import com.renrilin.backup.message.query.GetChildrenFileVersionsMessage;
import com.renrilin.backup.message.query.GetChildrenFileVersionsMessage2;
import com.renrilin.backup.message.query.GetChildrenFileVersionsResultMessage;
import com.renrilin.backup.message.query.GetFileContentsMessage;
import com.renrilin.backup.message.query.GetFileContentsResultMessage;
import com.renrilin.backup.message.query.SearchFileVersionsMessage;
import com.renrilin.backup.message.query.SearchFileVersionsMessage2;
import com.renrilin.backup.message.query.SearchFileVersionsResultMessage;
import com.renrilin.backup.message.restore.RestoreHardlinkedMessage;
import com.renrilin.backup.message.restore.StartRestoreMessage;
import com.renrilin.backup.message.restore.StopRestoreMessage;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.save.BackupUsageStats;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.message.Message;

import java.io.IOException;
import java.util.Collection;

/**
 * Unpacks each client-side message type and calls the matching BackupServer operation.
 */
public class BackupServerMessageReceiver {
    /**
     * Shared by all instances; used only for the fallback warning and the three sourceId mismatch
     * warnings.
     */
    private static final Logger log = LoggerFactory.getLogger(BackupServerMessageReceiver.class);

    /**
     * Set once in the constructor. It is the target of every forwarded call, the channel for every
     * reply through sendMessage, and the error sink through logAndClose.
     */
    private final BackupServer source;

    public BackupServerMessageReceiver(BackupServer source) {
        this.source = source;
    }

    /**
     * Fallback for types without their own overload. The message is only logged.
     */
    public void receiveMessage(Message message) {
        // No exception is thrown and nothing is sent back, so the sender gets no sign that the
        // message was ignored.
        log.warn("BackupServerMessageReceiver: Unhandled message received- message=" + message + ", backupSource="
                + source);
    }

    /**
     * The five fields are read from the message and passed through unchanged, in the order
     * validateManifest declares them.
     */
    public void receiveMessage(ValidateManifestMessage message) {
        MD5Value txLogChecksum = message.getTxLogChecksum();
        long lastSourceBlockNum = message.getLastSourceBlockNum();
        MD5Value propertiesChecksum = message.getPropertiesChecksum();
        long pathsLastModSum = message.getPathsLastModifiedSum();
        boolean selectedForBackup = message.isSelectedForBackup();
        source.validateManifest(txLogChecksum, lastSourceBlockNum, propertiesChecksum, pathsLastModSum,
                selectedForBackup);
    }

    /**
     * Only the checksum of the new data key is forwarded; the key itself is not read from the
     * message.
     */
    public void receiveMessage(DataKeyChangedMessage message) {
        MD5Value dataKeyChecksum = message.getDataKeyChecksum();
        source.dataKeyChanged(dataKeyChecksum);
    }

    /**
     * Migrate, clear and maintain run only when the message's sourceId equals this source's. On a
     * mismatch, only a warning is logged and the request is dropped.
     */
    public void receiveMessage(MigrateManifestMessage message) {
        long sourceId = message.getSourceId();
        // Both ids are primitive longs, so this is an exact value comparison. For example, a
        // message with sourceId 7 sent to a server whose id is 8 falls through to the warning.
        if (sourceId == source.getSourceId()) {
            source.migrateManifest();
        } else {
            log.warn("sourceId MISMATCH during migrate manifest request! msg.sourceId=" + sourceId + ", " + source);
        }
    }

    public void receiveMessage(SaveBackupDataMessage message) {
        // The backup data object is handed over without being unpacked here.
        source.saveBackupData(message.getBackupData());
    }

    public void receiveMessage(SaveBackupFileMessage message) {
        SecureFileVersion fileVersion = message.getFileVersion();
        VersionData versionData = message.getVersionData();
        source.saveBackupFile(fileVersion, versionData);
    }

    public void receiveMessage(DeleteBackupFileMessage message) {
        // Deletion is keyed by the whole file version, while removal below is keyed by a fileId
        // plus a timestamp.
        source.deleteBackupFile(message.getFileVersion());
    }

    public void receiveMessage(RemoveBackupFileMessage message) {
        FileId fileId = message.getFileId();
        long timestamp = message.getTimestamp();
        source.removeBackupFile(fileId, timestamp);
    }

    /**
     * The message's contents are not used; null is passed as the first argument.
     */
    public void receiveMessage(BackupStartedMessage message) {
        source.backupStarted(null);
    }

    public void receiveMessage(BackupStoppedMessage message) {
        BackupStopCode stopReasonCode = message.getStopReasonCode();
        long lastBackupTimestamp = message.getLastBackupTimestamp();
        long lastCompletedBackupTimestamp = message.getLastCompletedBackupTimestamp();
        // As with backupStarted, null goes in the first position. The stop reason and both
        // timestamps come straight from the message.
        source.backupStopped(null, stopReasonCode, lastBackupTimestamp, lastCompletedBackupTimestamp);
    }

    public void receiveMessage(BackupUsageStatsMessage message) {
        BackupUsageStats backupUsageStats = message.getBackupUsageStats();
        source.setBackupUsageStats(backupUsageStats);
    }

    public void receiveMessage(BackupReadyCheckMessage message) {
        BackupNotReadyCode notReadyCode = message.getNotReadyCode();
        // The not-ready code travels from the message to the server unchanged; readiness is
        // decided by checkBackupReadiness, not here.
        source.checkBackupReadiness(notReadyCode);
    }

    public void receiveMessage(StartRestoreMessage message) {
        source.startRemoteRestore(message.getRemoteRestoreJob());
    }

    public void receiveMessage(StopRestoreMessage message) {
        boolean cancelled = message.isCancelled();
        // The cancelled flag tells the server whether the restore ended by cancellation rather
        // than normal completion.
        source.stopRemoteRestore(cancelled);
    }

    public void receiveMessage(RestoreHardlinkedMessage message) {
        FileId fileId = message.getFileId();
        // Only the fileId is forwarded, so the server must resolve which file was restored as a
        // hard link.
        source.remoteRestoreFileHardlinked(fileId);
    }

    public void receiveMessage(ClearManifestMessage message) {
        long sourceId = message.getSourceId();
        // This uses the same guard as the migrate request, so a clear aimed at another source
        // never reaches clearManifest.
        if (sourceId == source.getSourceId()) {
            source.clearManifest();
        } else {
            log.warn("sourceId MISMATCH during clear manifest request! msg.sourceId=" + sourceId + ", " + source);
        }
    }

    public void receiveMessage(MaintainArchiveMessage message) {
        long sourceId = message.getSourceId();
        if (sourceId == source.getSourceId()) {
            // The required flag is read only after the id check passes, and it is forwarded as the
            // only argument to maintainArchive.
            boolean required = message.isRequired();
            source.maintainArchive(required);
        } else {
            log.warn("sourceId MISMATCH during maintain archive request! msg.sourceId=" + sourceId + ", " + source);
        }
    }

    /**
     * The second message variant differs only in requesting results that include
     * encPathTypeStruct.
     */
    public void receiveMessage(GetChildrenFileVersionsMessage message) {
        doGetChildrenFileVersions(message, false);
    }

    public void receiveMessage(GetChildrenFileVersionsMessage2 message) {
        doGetChildrenFileVersions(message, true);
    }

    /**
     * The batch starts from the query's last fileId and size and is filled by
     * getChildrenFileVersions. Its isDone flag is sent back so the client knows whether to ask for
     * the next batch.
     */
    private void doGetChildrenFileVersions(ABackupQueryMessage message, boolean includeEncPathTypeStruct) {
        try {
            BackupQueryData backupQueryData = message.getBackupQueryData();
            // The batch is created before the query and passed into it. getChildrenFileVersions
            // fills it, so batch.isDone() is only meaningful after that call returns.
            FileVersionSetBatch batch = new FileVersionSetBatch(backupQueryData.getBatchLastFileId(), backupQueryData
                    .getBatchSize());
            SecureFileVersionSet fileVersionSet = source.getChildrenFileVersions(backupQueryData, batch);
            source.sendMessage(new GetChildrenFileVersionsResultMessage(backupQueryData, fileVersionSet, batch.isDone(),
                    includeEncPathTypeStruct));
        } catch (Exception e) {
            // Failures in the query or in sending the reply both end here. The server logs and
            // closes instead of replying, so the client receives no partial batch.
            source.logAndClose("Exception getting child versions! message=" + message, e);
        }
    }

    public void receiveMessage(GetAllVersionsMessage message) {
        try {
            BackupQueryData backupQueryData = message.getBackupQueryData();
            // The whole version set is built in one call, with no batching, unlike the children
            // query.
            VersionSet versionSet = source.getAllVersions(backupQueryData);
            source.sendMessage(new GetAllVersionsResultMessage(backupQueryData, versionSet));
        } catch (Exception e) {
            // As with the children query, a failure closes through the server and no result
            // message is sent.
            source.logAndClose("Exception getting all versions! message=" + message, e);
        }
    }

    public void receiveMessage(GetRelatedPathsMessage message) {
        long sourceId = message.getSourceId();
        // No result message is built here; the server sends the related paths itself for the given
        // sourceId.
        source.sendRelatedPaths(sourceId);
    }

    public void receiveMessage(SearchFileVersionsMessage message) {
        // fileIds and isDone are taken from the message. isDone is echoed back in the result, not
        // computed here.
        doSearchFileVersions(message, message.getFileIds(), message.isDone(), false);
    }

    public void receiveMessage(SearchFileVersionsMessage2 message) {
        // This overload matches the version above except that it passes true, so the result
        // includes encPathTypeStruct.
        doSearchFileVersions(message, message.getFileIds(), message.isDone(), true);
    }

    private void doSearchFileVersions(ABackupQueryMessage message,
                                        Collection<FileId> fileIds,
                                        boolean isDone,
                                        boolean includeEncPathTypeStruct) {
        try {
            BackupQueryData backupQueryData = message.getBackupQueryData();
            // One closest version is looked up for each requested fileId.
            SecureFileVersionSet fileVersionSet = source.getClosestFileVersionForAll(backupQueryData, fileIds);
            // The result pairs the original query data with the found versions, so the client can
            // match the reply to its request.
            source
                    .sendMessage(new SearchFileVersionsResultMessage(backupQueryData, fileVersionSet, isDone,
                            includeEncPathTypeStruct));
        } catch (Exception e) {
            // Errors in the lookup or in sending are handled the same way as in the other query
            // handlers: the server logs and closes.
            source.logAndClose("Exception searching file versions! message=" + message, e);
        }
    }

    /**
     * Counting runs on a separate FileContentsThread, so this method returns at once. Results
     * arrive later from that thread.
     */
    public void receiveMessage(GetFileContentsMessage message) {
        final BackupQueryData backupQueryData = message.getBackupQueryData();
        // A request whose query is already being processed is dropped, and no result message is
        // sent for the duplicate.
        if (FileContentsThread.isProcessing(backupQueryData)) {
            return; // discard if already in progress
        }
        // Inside the anonymous subclass, this refers to the thread, so the receiver is captured
        // here to reach its source field.
        final BackupServerMessageReceiver self = this;
        // The query data and the constant 1000L go to the FileContentsThread constructor. The two
        // overrides route both counting and reporting through this receiver's server.
        FileContentsThread thread = new FileContentsThread(backupQueryData, 1000L) {

            @Override
            protected void sendResults(FileContents contents) {
                try {
                    // Each call wraps the current contents in a new result message tagged with the
                    // same query data.
                    self.source.sendMessage(new GetFileContentsResultMessage(backupQueryData, contents));
                } catch (Exception e) {
                    // This runs on the worker thread, so an exception cannot reach the caller of
                    // receiveMessage. It is handed to logAndClose instead.
                    self.source.logAndClose("Exception GetFileContents progess! message=" + message, e);
                }
            }

            @Override
            protected FileContents countFileContents() throws IOException {
                // The thread passes itself to getFileContents, so the server can use the running
                // thread while it counts.
                return self.source.getFileContents(backupQueryData, this);
            }
        };
        // start() returns at once, so this method finishes before any result has been sent.
        thread.start();
    }
}
