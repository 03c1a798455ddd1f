/*
 * Unpacks incoming backup messages and forwards their contents to one backup client. Each overload
 * reads fields off one message type. It then either calls a matching client method (validation,
 * readiness, restore progress, space and stats updates) or wraps query results in an event passed
 * to the client's sendEvent. No state is held beyond the client given at construction, and nothing
 * is returned; all results go through the client.
 */
package com.renrilin.backup.message;

import com.renrilin.backup.BackupClient;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.event.query.AllVersionsEvent;
import com.renrilin.backup.event.query.ChildrenFileVersionsEvent;
import com.renrilin.backup.event.query.FileContentsEvent;
import com.renrilin.backup.event.query.SearchFileVersionsEvent;
import com.renrilin.backup.manifest.BackupFilePathData;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.message.backup.BackupServerStatsMessage;
import com.renrilin.backup.message.manifest.ArchiveMaintenanceMessage;
import com.renrilin.backup.message.manifest.ClearManifestResultMessage;
import com.renrilin.backup.message.manifest.OutOfSpaceMessage;
import com.renrilin.backup.message.manifest.RelatedPathsDataMessage;
import com.renrilin.backup.message.manifest.ValidateManifestResultMessage;
import com.renrilin.backup.message.query.GetAllVersionsResultMessage;
import com.renrilin.backup.message.query.GetChildrenFileVersionsResultMessage;
import com.renrilin.backup.message.query.GetFileContentsResultMessage;
import com.renrilin.backup.message.query.SearchFileVersionsResultMessage;
import com.renrilin.backup.message.restore.FileRestoreFailedMessage;
import com.renrilin.backup.message.restore.FileRestoreStartedMessage;
import com.renrilin.backup.message.restore.RestoreBackupDataMessage;
import com.renrilin.backup.message.restore.RestoreNotReadyMessage;
import com.renrilin.backup.message.restore.RestoreStartedMessage;
import com.renrilin.backup.message.restore.RestoreStoppedMessage;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.RestoreMetadata;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.crypto.MD5Value;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.message.Message;

import java.util.Collection;

public class BackupClientMessageReceiver {
    private static final Logger log = LoggerFactory.getLogger(BackupClientMessageReceiver.class);

    /**
     * Client that every typed handler forwards to; it is set only in the constructor.
     */
    private BackupClient target;

    public BackupClientMessageReceiver(BackupClient backupTarget) {
        this.target = backupTarget;
    }

    /**
     * Fallback for message types with no overload of their own: it only logs a warning and drops
     * the message. When called directly, Java picks the overload by the argument's declared type.
     * A message held in a plain Message variable therefore lands here even if a more specific
     * overload exists.
     */
    public void receiveMessage(Message message) {
        log.warn("BackupClientMessageReceiver: Unhandled message received- message=" + message + ", backupTarget="
                + target);
    }

    /**
     * Copies the nine validation fields out in the order validateManifestResult takes them. First
     * come the four validity flags for tx, bmf, props and paths. Then come the last block number,
     * timestamp, replace flag, cancel flag and tx checksum.
     */
    public void receiveMessage(ValidateManifestResultMessage message) {
        boolean txValid = message.isTxValid();
        boolean bmfValid = message.isBmfValid();
        boolean propsValid = message.isPropsValid();
        boolean pathsValid = message.isPathsValid();
        long lastBlockNum = message.getLastBlockNum();
        long timestamp = message.getTimestamp();
        boolean replace = message.isReplace();
        boolean cancelValidating = message.isCancelValidating();
        MD5Value targetTxChecksum = message.getTxChecksum();
        target.validateManifestResult(txValid, bmfValid, propsValid, pathsValid, lastBlockNum, timestamp, replace,
                cancelValidating, targetTxChecksum);
    }

    /**
     * Also matches BackupReadyMessage and BackupReadyCheckMessage, which have no overload here. An
     * argument declared as BackupNotReadyMessage goes instead to the more specific overload below,
     * which calls backupNotReady. The code may be null and is passed on as is.
     */
    public void receiveMessage(ABackupReadyMessage message) {
        BackupNotReadyCode notReadyCode = message.getNotReadyCode();
        target.backupReady(notReadyCode);
    }

    public void receiveMessage(BackupNotReadyMessage message) {
        BackupNotReadyCode notReadyCode = message.getNotReadyCode();
        target.backupNotReady(notReadyCode);
    }

    /**
     * Gives the client what it needs to begin one file: the version, handler id, block count and
     * restore metadata.
     */
    public void receiveMessage(FileRestoreStartedMessage message) {
        SecureFileVersion fileVersion = message.getFileVersion();
        short handlerId = message.getHandlerId();
        int numBlocks = message.getNumberOfBlocks();
        RestoreMetadata restoreMetadata = message.getRestoreMetadata();
        target.fileRestoreStarted(fileVersion, handlerId, numBlocks, restoreMetadata);
    }

    public void receiveMessage(RestoreBackupDataMessage message) {
        target.restoreBackupData(message.getBackupData());
    }

    public void receiveMessage(FileRestoreFailedMessage message) {
        target.fileRestoreFailed(message.getFileVersion());
    }

    /**
     * Nothing is read from the message; only its arrival is signalled to the client.
     */
    public void receiveMessage(RestoreStartedMessage message) {
        target.restoreStarted();
    }

    /**
     * Passes on whether the restore completed, whether it hit an error, and the session timestamp.
     */
    public void receiveMessage(RestoreStoppedMessage message) {
        boolean completed = message.isCompleted();
        boolean error = message.isError();
        long sessionTimestamp = message.getSessionTimestamp();
        target.restoreStopped(completed, error, sessionTimestamp);
    }

    public void receiveMessage(RestoreNotReadyMessage message) {
        target.restoreNotReady();
    }

    /**
     * The message's boolean value is taken as the clear result.
     */
    public void receiveMessage(ClearManifestResultMessage message) {
        boolean ok = message.getValue();
        target.clearManifestResult(ok);
    }

    /**
     * Query results are not passed by a direct client call but wrapped in an event. The event
     * carries the client as source and the query data from the message. The done flag is passed
     * through unchanged.
     */
    public void receiveMessage(GetChildrenFileVersionsResultMessage message) {
        BackupQueryData backupQueryData = message.getBackupQueryData();
        SecureFileVersionSet set = message.getFileVersionSet();
        boolean done = message.isDone();
        target.sendEvent(new ChildrenFileVersionsEvent(target, backupQueryData, set, done));
    }

    /**
     * Same event pattern, without a done flag.
     */
    public void receiveMessage(GetAllVersionsResultMessage message) {
        BackupQueryData backupQueryData = message.getBackupQueryData();
        VersionSet versionSet = message.getVersionSet();
        target.sendEvent(new AllVersionsEvent(target, backupQueryData, versionSet));
    }

    /**
     * Unlike the other result handlers, this calls a client method rather than sending an event.
     * It passes the source id, the path data and the done flag.
     */
    public void receiveMessage(RelatedPathsDataMessage message) {
        Collection<BackupFilePathData> data = message.getData();
        boolean done = message.isDone();
        long sourceId = message.getSourceId();
        target.buildRelatedPathsFile(sourceId, data, done);
    }

    public void receiveMessage(SearchFileVersionsResultMessage message) {
        BackupQueryData backupQueryData = message.getBackupQueryData();
        SecureFileVersionSet set = message.getFileVersionSet();
        target.sendEvent(new SearchFileVersionsEvent(target, backupQueryData, set, message.isDone()));
    }

    public void receiveMessage(GetFileContentsResultMessage message) {
        BackupQueryData backupQueryData = message.getBackupQueryData();
        FileContents fileContents = message.getFileContents();
        target.sendEvent(new FileContentsEvent(target, backupQueryData, fileContents));
    }

    /**
     * This and the last two handlers each hand one stats object to a client setter.
     */
    public void receiveMessage(OutOfSpaceMessage message) {
        OutOfSpaceStats stats = message.getOutOfSpaceStats();
        target.setOutOfSpace(stats);
    }

    public void receiveMessage(ArchiveMaintenanceMessage message) {
        ArchiveMaintenanceStats s = message.getMaintenanceStats();
        target.setArchiveMaintenanceStats(s);
    }

    public void receiveMessage(BackupServerStatsMessage message) {
        BackupStats remoteStats = message.getBackupStats();
        target.setRemoteBackupStats(remoteStats);
    }
}
