/*
 * Turns scan, backup, restore, path, corruption, space, readiness, maintenance and data-key events
 * into localized lines in the history log, and copies some of them into per-target backup-files or
 * restore-files logs. Each event method resolves display names through the shared controller,
 * formats counts, sizes, durations and rates, and passes a message key built from the class's
 * simple name to HistoryLogger. The private log helpers resolve the text once, write it to the
 * per-target log when the entity is a BackupClient, and then write it to the history log with a
 * leading "!" so it appears as a sub line. Many methods that take a BackupEntity return at once
 * when that entity is a server running on this computer.
 */
package com.ixlatra.service.backup;

import com.ixlatra.common.Computer;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.service.CPText;
import com.ixlatra.service.history.HistoryLogger;
import com.ixlatra.service.text.OutOfSpaceReason;
import com.renrilin.backup.BackupClient;
import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupServer;
import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.SoftDeleteCode;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreResult;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.backup.save.BackupClientStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.backup.save.delta.DeltaBlockStats;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class BackupHistoryMessages {

    /**
     * Key prefix, e.g. "BackupHistoryMessages." so that "scanStarted" becomes the lookup key
     * "BackupHistoryMessages.scanStarted".
     */
    private static final String NAME = BackupHistoryMessages.class.getSimpleName() + ".";

    /**
     * Shared source of backup-set config, known computers and file retry delays; every name lookup
     * goes through it.
     */
    private final BackupController bc;

    public BackupHistoryMessages(final BackupController bc) {
        this.bc = bc;
    }

    void scanStarted(final Long backupSetId) {
        final String backupSetName = getBackupSetName(backupSetId);
        HistoryLogger.info(NAME + "scanStarted", backupSetName);
    }

    /**
     * The stats argument is only read when completed is true; a stopped scan logs just the set
     * name.
     */
    void scanStopped(final Long backupSetId, final boolean completed, final ScanStats stats) {
        final String backupSetName = getBackupSetName(backupSetId);
        if (completed) {
            final String duration = CPText.getElapsedTimeString(stats.getScanDurationInMs());
            final String files = HistoryLogger.getPluralString("file", stats.getTotalFiles());
            final String bytes = Formatter.getSizeString(stats.getTotalSize(), com.renrilin.io.Byte.Type.Decimal, true);
            HistoryLogger.info(NAME + "scanStopped.complete", backupSetName, duration, files, bytes);
        } else {
            HistoryLogger.info(NAME + "scanStopped.stopped", backupSetName);
        }
    }

    /**
     * Returns the resolved text so a caller can reuse it; passing false for
     * includeBackupFilesLogger lets backupStopped write its own extended line to the backup-files
     * log instead.
     */
    private String logBackupInfo(final BackupEntity backupEntity, final String name,
            final boolean includeBackupFilesLogger, final Object... params) {
        final String msg = HistoryLogger.getString(name, params);

        if (includeBackupFilesLogger) {
            // Only the client writes to the backup files log
            if (backupEntity instanceof BackupClient) {
                BackupFilesLogger.info(backupEntity.getTargetId(), msg);
            }
        }

        // leading "!" is an indication of a sub line
        HistoryLogger.info("!" + msg);
        return msg;
    }

    /**
     * Same routing as logBackupInfo, but at warning level and always copied to the backup-files
     * log for clients.
     */
    private void logBackupWarning(final BackupEntity backupEntity, final String name, final Object... params) {
        final String msg = HistoryLogger.getString(name, params);

        if (backupEntity instanceof BackupClient) {
            BackupFilesLogger.warning(backupEntity.getTargetId(), msg);
        }

        // leading "!" is an indication of a sub line
        HistoryLogger.warning("!" + msg);
    }

    /**
     * Restore counterpart of logBackupInfo; client lines go to the restore-files log rather than
     * the backup-files log.
     */
    private void logRestoreInfo(final BackupEntity backupEntity, final String name, final Object... params) {
        final String msg = HistoryLogger.getString(name, params);

        if (backupEntity instanceof BackupClient) {
            RestoreFilesLogger.info(backupEntity.getTargetId(), msg);
        }

        // leading "!" is an indication of a sub line
        HistoryLogger.info("!" + msg);
    }

    private void logRestoreWarning(final BackupEntity backupEntity, final String name, final Object... params) {
        final String msg = HistoryLogger.getString(name, params);

        if (backupEntity instanceof BackupClient) {
            RestoreFilesLogger.warning(backupEntity.getTargetId(), msg);
        }

        // leading "!" is an indication of a sub line
        HistoryLogger.warning("!" + msg);
    }

    /**
     * True only for a BackupServer that is this computer, so a machine backing up to itself does
     * not log each event twice, once per side.
     */
    private static boolean shouldIgnore(final BackupEntity backupEntity) {
        return (backupEntity instanceof BackupServer) && backupEntity.isThisComputer();
    }

    void backupRequested(final BackupClient target, final Long backupSetId) {
        if (shouldIgnore(target)) {
            return;
        }
        final String backupSetName = getBackupSetName(backupSetId);
        final String computerName = getComputerName(target);
        logBackupInfo(target, NAME + "backupRequested", true, backupSetName, computerName);
    }

    /**
     * Clients name the backup set in their line; other entities name a direction word
     * ("to"/"from") instead.
     */
    void backupStarted(final BackupEntity backupEntity, final int numFilesTodo, final long numBytesTodo,
            final Long backupSetId) {
        if (shouldIgnore(backupEntity)) {
            return;
        }
        final String computerName = getComputerName(backupEntity);
        final String files = HistoryLogger.getPluralString("file", numFilesTodo);
        final String numBytes = Formatter.getSizeString(numBytesTodo, com.renrilin.io.Byte.Type.Decimal, true);

        if (backupEntity.isBackupClient()) {
            final String backupSetName = getBackupSetName(backupSetId);
            logBackupInfo(backupEntity, NAME + "backupStarted.client", true, backupSetName, computerName, files, numBytes);
        } else {
            final String direction = direction(backupEntity, true, false);
            logBackupInfo(backupEntity, NAME + "backupStarted", true, direction, computerName, files, numBytes);
        }
    }

    /**
     * Writes up to three groups of lines: either an empty-run line or a summary, then a stop
     * reason, then retry details for clients.
     */
    void backupStopped(final BackupEntity backupEntity, final Long backupSetId, final boolean completed,
            final BackupStopCode stopReasonCode, Collection<File> retries) {
        if (shouldIgnore(backupEntity)) {
            return;
        }
        final boolean client = backupEntity.isBackupClient();
        final BackupStats stats = backupEntity.getStats();
        final int numCompleted = stats.getSessionFilesCompleted();
        final String computer = getComputerName(backupEntity);

        // A null retries collection is replaced so the isEmpty and size calls below need no null
        // checks.
        if (retries == null) {
            retries = new ArrayList<File>(0);
        }

        // A run that completed with zero files sent and nothing to retry gets the short "empty"
        // message instead of the full summary.
        if (completed && numCompleted == 0 && retries.isEmpty()) {
            if (client) {
                final String backupSetName = getBackupSetName(backupSetId);
                logBackupInfo(backupEntity, NAME + "backupStopped.client.empty", true, backupSetName, computer);
            } else {
                logBackupInfo(backupEntity, NAME + "backupStopped.empty", true, direction(backupEntity, true, false),
                        computer);
            }
        } else {
            // Selects the key variant: clients log "backupStopped.target", other entities
            // "backupStopped.source".
            final String key = client ? "target" : "source";
            // Unlike restoreStopped, the result words here are looked up under the class prefix.
            final String result = HistoryLogger.getString(NAME + (completed ? "completed" : "stopped"));
            final String duration = CPText.getElapsedTimeString(stats.getSessionStopwatch().getElapsed());
            final String files = HistoryLogger.getPluralString("file", numCompleted);
            final String bytesCompleted = Formatter.getSizeString(stats.getSessionSourceBytesCompleted(),
                    com.renrilin.io.Byte.Type.Decimal, true);
            final String actualBytes = Formatter.getSizeString(stats.getSessionActualBytesSent(),
                    com.renrilin.io.Byte.Type.Decimal, true);

            // Left empty for non-clients and for sets without encryption; for clients the set is
            // looked up directly in the config.
            String encrypted = client ? (bc.getConfig().backupSets.get(backupSetId).encryptionEnabled.getValue()
                    ? HistoryLogger.getString(NAME + "encrypted") : "") : "";
            String rate = "";
            String speedBoost = "";
            // Servers only set actualRate from their receive rate, so completedRate stays 0 for
            // them.
            double actualRate = 0;
            double completedRate = 0;

            if (client) {
                actualRate = stats.getSendRateInBytesPerSec();
                completedRate = stats.getSessionCompletedRateInBytesPerSec();
            } else {
                actualRate = stats.getReceiveRateInBytesPerSec();
            }
            // With a rate of 0 the rate fragment stays an empty string rather than showing a zero
            // speed.
            if (actualRate > 0) {
                rate = HistoryLogger.getString("rate", Formatter.getFileSizeStringAsBits(Long.valueOf((long) actualRate)));
            }
            // The boost is shown only when source bytes completed faster than bytes actually went
            // out; e.g. 1,000,000 B/s sent against 4,000,000 B/s completed shows the 4,000,000 B/s
            // rate, formatted as bits.
            if (completedRate > 0 && completedRate > actualRate) {
                speedBoost = HistoryLogger.getString("speedBoost",
                        Formatter.getFileSizeStringAsBits(Long.valueOf((long) completedRate)));
            }

            final String backupSetName = client ? getBackupSetName(backupSetId) : "";
            // Not copied to the backup-files log here; for clients with BackupClientStats the same
            // summary is written below with the delta-block figures appended.
            final String summary = logBackupInfo(backupEntity, NAME + "backupStopped." + key, false, result, computer,
                    duration, files, bytesCompleted, actualBytes, rate, speedBoost, encrypted, backupSetName);

            if (client && stats instanceof BackupClientStats) {
                final BackupClientStats bcs = (BackupClientStats) stats;
                final DeltaBlockStats deltaStats = bcs.getSessionDeltaBlockStats();
                // If delta stats are null the summary is written unchanged.
                BackupFilesLogger.info(backupEntity.getTargetId(),
                        summary + (deltaStats != null ? " " + deltaStats.toOutputString() : ""));
            }
        }

        // Only stopped runs with a real stop code get a reason line.
        if (!completed && stopReasonCode != BackupStopCode.NONE) {
            logBackupInfo(backupEntity, NAME + "backupStopped.reason", true, getStopMessage(stopReasonCode));
        }

        // Retry lines are only written for clients; the delay depends on whether the destination
        // is hosted.
        if (backupEntity instanceof BackupClient && !retries.isEmpty()) {
            final boolean hostedDestination = ((BackupClient) backupEntity).isHosted();
            final String retryDelay = CPText.getElapsedTimeString(bc.getFileRetryDelay(backupSetId, hostedDestination));
            final String files = HistoryLogger.getPluralString("file", retries.size());

            // Note: backup files retry summary
            logBackupInfo(backupEntity, NAME + "backupStopped.retry.summary", true, files, retryDelay);
            // Each file line goes only to the backup-files log as a warning; the history log gets
            // just the summary count.
            for (final File file : retries) {
                // Note: backup file retry file
                final String msg = HistoryLogger.getString(NAME + "backupStopped.retry.file", file);
                BackupFilesLogger.warning(backupEntity.getTargetId(), msg);
            }
        }
    }

    /**
     * Looks up "BackupStopCode.<code>"; if that yields no text, the enum name itself is shown.
     */
    private String getStopMessage(final BackupStopCode stopReasonCode) {
        String value = HistoryLogger.getString(BackupStopCode.class.getSimpleName() + "." + stopReasonCode.toString());
        if (!LangUtils.hasValue(value)) {
            value = stopReasonCode.toString();
        }
        return value;
    }

    /**
     * Logs the start line, then for clients or local restores a second line naming where files
     * will be written.
     */
    void restoreStarted(final BackupEntity backupEntity, final RestoreJob job) {
        if (shouldIgnore(backupEntity)) {
            return;
        }
        final boolean localRestore = job.isLocalRestore();
        final int numFiles = job.getNumFilesToRestore();
        final long numBytes = job.getNumBytesToRestore();
        final String files = HistoryLogger.getPluralString("file", numFiles);
        final String bytes = Formatter.getSizeString(numBytes, com.renrilin.io.Byte.Type.Decimal, true);
        final String direction = direction(backupEntity, false, localRestore);
        final String name = getComputerName(backupEntity);
        logRestoreInfo(backupEntity, NAME + "restoreStarted", direction, name, files, bytes);

        if (backupEntity instanceof BackupClient || localRestore) {
            // An empty restore path means files go back to their original location, shown with its
            // own text.
            if (LangUtils.hasValue(job.getRestorePath())) {
                logRestoreInfo(backupEntity, NAME + "restoreDestination", job.getRestorePath());
            } else {
                final String value = HistoryLogger.getString(NAME + "restoreDestination.originalLocation");
                logRestoreInfo(backupEntity, NAME + "restoreDestination", value);
            }
        }
    }

    /**
     * resumeTime is the scheduled retry moment in epoch milliseconds; 0 and Long.MAX_VALUE both
     * mean no retry time is shown.
     */
    void restoreStopped(final BackupEntity backupEntity, final RestoreStats stats, final RestoreJob job,
            final long resumeTime) {
        if (shouldIgnore(backupEntity)) {
            return;
        }
        final boolean localRestore = job.isLocalRestore();
        final boolean completed = job.isCompleted();
        final int numCompleted = stats.getNumFilesRestored(); // only want the completed here...
        // These result words use unprefixed keys, unlike the NAME-prefixed ones in backupStopped.
        final String result = completed ? HistoryLogger.getString("completed") : HistoryLogger.getString("stopped");
        final String files = HistoryLogger.getPluralString("file", numCompleted);
        // The client receives the restored data, so its receive rate is used; other entities
        // report their send rate.
        final double rate = backupEntity instanceof BackupClient ? stats.getReceiveRateInBytesPerSec()
                : stats.getSendRateInBytesPerSec();
        final String rateString = Formatter.getFileSizeStringAsBits((long) rate);
        final String computer = getComputerName(backupEntity);

        // A remote restore seen from the sending side is a top-level history line and is not
        // written to a restore-files log.
        if (!(backupEntity instanceof BackupClient) && !localRestore) {
            HistoryLogger.info(NAME + "restoreStopped.source", result, computer, files, rateString);
        } else {
            final String txtKey = localRestore ? "restoreStopped.for" : "restoreStopped.target";
            logRestoreInfo(backupEntity, NAME + txtKey, result, computer, files, rateString);
            if (!completed && resumeTime > 0 && resumeTime != Long.MAX_VALUE) {
                // Example: a resumeTime 90,000 ms in the future prints a 90-second retry delay; a
                // time already past prints nothing.
                final long diff = resumeTime - System.currentTimeMillis();
                if (diff > 0) {
                    final String restoreRetryDuration = CPText.getElapsedTimeString(diff);
                    HistoryLogger.info(NAME + "restoreStopped.retry", restoreRetryDuration);
                }
            }
        }

        // Problem details are only written where the files land, that is on a client or in a local
        // restore.
        if (backupEntity instanceof BackupClient || localRestore) {
            final Collection problems = stats.getProblemResults();
            if (problems != null && problems.size() > 0) {
                // N files failed to restore
                logRestoreWarning(backupEntity, NAME + "restoreStopped.failed",
                        HistoryLogger.getPluralString("file", problems.size()));
                // Each result gets at most one category line, the first check that matches;
                // results matching none are still counted in the total above.
                for (final Iterator iter = problems.iterator(); iter.hasNext();) {
                    final RestoreResult restoreResult = (RestoreResult) iter.next();
                    if (restoreResult.isProblemChecksumFailed()) {
                        logRestoreWarning(backupEntity, NAME + "restoreStopped.failed.checksum",
                                restoreResult.getOutputPath());
                    } else if (restoreResult.isProblemUnableToReplaceOriginal()) {
                        logRestoreWarning(backupEntity, NAME + "restoreStopped.failed.replace",
                                restoreResult.getOutputPath());
                        // The replace case writes two lines: the intended path, then the path the
                        // file actually went to.
                        logRestoreWarning(backupEntity, NAME + "restoreStopped.failed.replace.to",
                                restoreResult.getActualOutputPath());
                    } else if (restoreResult.isProblemUnknown()) {
                        logRestoreWarning(backupEntity, NAME + "restoreStopped.failed.unknown", restoreResult.getOutputPath());
                    } else if (restoreResult.isSkippingUnsupportedFile()) {
                        logRestoreWarning(backupEntity, NAME + "restoreStopped.failed.skippingUnsupported",
                                restoreResult.getOutputPath());
                    }
                }
            }
        }
    }

    /**
     * Lists selected paths with "+" and unselected ones with "-" as sub lines under one header.
     */
    void updateBackupPaths(final BackupSetConfig set) {
        final PathSet backupPaths = set.backupPaths.pathSet.getValue();
        final String backupSetName = getBackupSetName(set.getId());

        final List<String> addList = new ArrayList<String>();
        final List<String> removeList = new ArrayList<String>();
        for (final Object element : backupPaths.getAllPaths()) {
            final Path path = (Path) element;
            if (path.isSelected()) {
                addList.add(path.getSafePath());
            } else {
                removeList.add(path.getSafePath());
            }
        }

        // Exclusions are only listed when at least one path is selected; with none selected only
        // the warning is logged.
        if (!addList.isEmpty()) {
            HistoryLogger.info(NAME + "updateBackupPaths", backupSetName);
            for (final String filename : addList) {
                HistoryLogger.info("! + " + filename);
            }

            if (!removeList.isEmpty()) {
                HistoryLogger.info(NAME + "updateBackupPaths.exclude");
                for (final String filename : removeList) {
                    HistoryLogger.info("! - " + filename);
                }
            }
        } else {
            HistoryLogger.warning(NAME + "updateBackupPaths.none");
        }
    }

    /**
     * The timestamp is formatted in both cases but only appears in the client's message.
     */
    void corruptionDetected(final BackupEntity backupEntity, final long timestamp, final int numFilesRemoved,
            final long numBadBlocks) {
        if (shouldIgnore(backupEntity)) {
            return;
        }
        final String computerName = getComputerName(backupEntity);
        final String timeString = CPFormatter.getLongDateString(timestamp);
        final String numFilesString = String.valueOf(numFilesRemoved);
        final String numBadBlocksString = String.valueOf(numBadBlocks);

        if (backupEntity instanceof BackupClient) {
            // Clients get four arguments including the time; other entities get three.
            final Object[] args = new String[] { computerName, numFilesString, numBadBlocksString, timeString };
            HistoryLogger.warning(NAME + "corruptionDetected.target", args);
        } else {
            final Object[] args = new String[] { computerName, numFilesString, numBadBlocksString };
            HistoryLogger.warning(NAME + "corruptionDetected.source", args);
        }
    }

    /**
     * Falls back to the remote id as text when the computer is unknown or has no name.
     */
    private String getComputerName(final BackupEntity backupEntity) {
        long uid = backupEntity.getRemoteId();
        // return computer name if the computer exists, otherwise its id
        final Computer computer = bc.getApp().getComputer(uid);

        return computer != null && computer.getName() != null ? computer.getName() : "" + backupEntity.getRemoteId();
    }

    /**
     * Falls back to the id as text when the set is missing or its name is empty.
     */
    private String getBackupSetName(final Long setId) {
        // return set name if it's set
        final BackupSetConfig set = bc.getConfig().backupSets.get(setId);
        return set != null && LangUtils.hasValue(set.name.getValue()) ? set.name.getValue() : "" + setId;
    }

    /**
     * Clients use "to" for backup and "from" for restore, other entities the reverse; a local
     * restore always uses "for".
     */
    private String direction(final BackupEntity backupEntity, final boolean backup, final boolean localRestore) {
        if (localRestore) {
            return HistoryLogger.getString("direction.for");
        }

        final String to = HistoryLogger.getString("direction.to");
        final String from = HistoryLogger.getString("direction.from");

        return backupEntity instanceof BackupClient ? (backup ? to : from) : (backup ? from : to);
    }

    void outOfSpace(final BackupEntity entity, final OutOfSpaceStats oos) {
        if (shouldIgnore(entity)) {
            return;
        }

        final String computer = getComputerName(entity);
        // The readable reason is derived from the stats by OutOfSpaceReason; only the key differs
        // between client and other entities.
        final String reasonText = OutOfSpaceReason.getReasonText(oos);
        if (entity instanceof BackupClient) {
            HistoryLogger.warning(NAME + "outOfSpace.target", computer, reasonText);
        } else {
            HistoryLogger.warning(NAME + "outOfSpace.source", computer, reasonText);
        }
    }

    /**
     * Logged at info level; the key variant depends on whether the entity is a client.
     */
    void backupNotReady(final BackupEntity entity, final BackupNotReadyCode code) {
        if (shouldIgnore(entity)) {
            return;
        }

        final String computerName = getComputerName(entity);
        final String reason = getNotReadyMessage(code);
        if (entity instanceof BackupClient) {
            HistoryLogger.info(NAME + "notReady.target", computerName, reason);
        } else {
            HistoryLogger.info(NAME + "notReady.source", computerName, reason);
        }
    }

    /**
     * The app name is always the first format argument, followed by any extra objects; an empty
     * lookup result falls back to the enum name.
     */
    private String getNotReadyMessage(final BackupNotReadyCode code, final Object... objects) {
        final String name = BackupNotReadyCode.class.getSimpleName() + "." + code.toString();
        final String appName = CPText.getAppName();
        final List<Object> objectList = new ArrayList<Object>();
        objectList.add(appName);
        for (final Object o : objects) {
            objectList.add(o);
        }
        String value = HistoryLogger.getString(name, objectList.toArray());
        if (!LangUtils.hasValue(value)) {
            value = code.toString();
        }
        return value;
    }

    /**
     * Logs only when the reduce state has changed since the last report, so repeated calls in one
     * state write nothing.
     */
    void maintainArchive(final BackupEntity entity, final ArchiveMaintenanceStats stats) {
        if (shouldIgnore(entity)) {
            return;
        }
        // Check if the reduce state has changed
        if (stats != null && stats.getReduceState() != null && stats.isReduceStateChanged()) {
            final BackupArchiveProperties.ReduceState reduceState = stats.getReduceState();
            // A start line is written only for non-client entities, when running at the
            // prune-files step; the completion line is written for any entity once reduction is
            // done and the state is back to OFF.
            if (stats.isRunning() && reduceState == BackupArchiveProperties.ReduceState.STEP_1_PRUNE_FILES) {
                if (!(entity instanceof BackupClient)) {
                    final String name = getComputerName(entity);
                    HistoryLogger.info(NAME + "maintenanceStarted", name);
                }
            } else if (!stats.isRunning() && stats.isReductionCompleted()
                    && reduceState == BackupArchiveProperties.ReduceState.OFF) {
                final String name = getComputerName(entity);
                HistoryLogger.info(NAME + "maintenanceCompleted", name);
            }
        }
    }

    /**
     * Nothing is logged when the key matches.
     */
    void dataKeyChanged(final BackupEntity entity, final boolean match, final String manifestPath) {
        if (!match) {
            final String computerName = getComputerName(entity);
            HistoryLogger.info(NAME + "dataKeyChanged", computerName, manifestPath);
        }
    }

    void dataKeyChecksumFailed(final BackupEntity entity, final String manifestPath) {
        final String computerName = getComputerName(entity);
        // The logged path is the manifest path with "." and the OLDKEY soft-delete code appended.
        final String renamePath = manifestPath + "." + SoftDeleteCode.OLDKEY;
        HistoryLogger.warning(NAME + "dataKeyChecksumFailed", computerName, renamePath);
    }
}
