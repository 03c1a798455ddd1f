/*
 * Runs every 15 minutes as a system check on backup clients and entities. checkTargets closes
 * client sessions stuck in one state too long: connected but unauthorized for 15 minutes,
 * validating for a day, or backing up with no progress for 90 minutes. A stalled backup is also
 * stopped, unless a backup set update is running. For a disconnected client whose peer has been
 * trying to connect for over 2 hours and which has overdue work, it asks for a connection.
 * checkEntities then runs each entity's own periodic check. Both loops do nothing when more than
 * 30 minutes have passed since lastCheckTimestamp, which performCheck resets after every run.
 */
package com.ixlatra.service.backup;

import com.renrilin.backup.BackupClient;
import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.save.BackupClientStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.backup.save.BackupUsageStats;
import com.renrilin.exception.DebugException;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessageSender;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.nio.MessageConnection;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.utils.SystemProperties;
import com.renrilin.watcher.ISystemCheck;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class BackupEntityCheck implements ISystemCheck {
    private static final Logger log = LoggerFactory.getLogger(BackupEntityCheck.class);

    private static final long DELAY = 15 * 60 * 1000; // 15 min

    /**
     * 7,200,000 ms. Compared against the remote peer's getLastConnectingDuration.
     */
    private static final long LAST_CONNECT_ATTEMPT_DELAY = 2 * 60 * 60 * 1000; // 2 hours

    private final BackupController backup;
    /**
     * Set at construction so that the first run, 15 minutes later, is not treated as waking from
     * sleep.
     */
    private long lastCheckTimestamp = System.currentTimeMillis();

    public BackupEntityCheck(BackupController backup) {
        this.backup = backup;
    }

    public long getDelay() {
        return DELAY;
    }

    /**
     * Catching Throwable keeps one failed run from ending the check. The timestamp is reset even
     * after a failure, so a skipped round never repeats.
     */
    public boolean performCheck() {
        try {
            checkTargets();
            checkEntities();
            SystemProperties.gc("BackupEntityCheck");
        } catch (Throwable e) {
            log.warn("Exception performing backup entity check! " + e, e);
        }
        lastCheckTimestamp = System.currentTimeMillis();
        return true;
    }

    private void checkEntities() {
        final Collection entities = backup.getBackupEntities();
        for (Iterator iter = entities.iterator(); iter.hasNext();) {
            final BackupEntity entity = (BackupEntity) iter.next();
            // Uses the previous run's timestamp. If a run comes 45 minutes after the last, every
            // entity is skipped this round and the next round acts normally.
            if (wasAsleep()) {
                // we were asleep for a long time, better not do anything
                continue;
            }

            entity.performPeriodicCheck();
        }
    }

    private void checkTargets() {
        final List<BackupClient> targets = backup.getBackupClients();
        for (BackupClient t : targets) {
            if (wasAsleep()) {
                // we were asleep for a long time, better not do anything
                continue;
            }
            // The checks go in order, so an unauthorized client is never treated as validating or
            // backing up.
            if (t.isConnected()) {
                if (!t.isAuthorized()) {
                    final long diff = (System.currentTimeMillis() - t.getConnectTime());
                    if (log.isTraceEnabled()) {
                        log.trace(t.getIdPair() + " connected and NOT authorized; diff=" + diff);
                    }
                    // 900,000 ms since connecting without authorization closes the session.
                    if (diff >= (15 * 60 * 1000)) { // 15 minutes
                        logWarningWithThreadDump("Closing " + t.getIdPair()
                                + " BackupTarget, connected but not authorized for more than 15 minutes.", t);
                        t.closeSession();
                    }
                } else if (t.isValidating()) {
                    final long diff = (System.currentTimeMillis() - t.getValidateTime());
                    if (log.isTraceEnabled()) {
                        log.trace(t.getIdPair() + " connected and validating; diff=" + diff);
                    }
                    // 86,400,000 ms, one day, stuck validating closes the session.
                    if (diff >= (24 * 60 * 60 * 1000)) { // 1 day
                        logWarningWithThreadDump("Closing " + t.getIdPair()
                                + " BackupTarget, connected and stuck validating for more than 1 day.", t);
                        t.closeSession();
                    }
                } else if (t.isBackingUp()) {
                    final BackupStats stats = t.getManifestMgr().initStats();
                    final long diff = System.currentTimeMillis() - stats.getSessionLastSourceBytesCompletedTimestamp();
                    if (log.isTraceEnabled()) {
                        log.trace(t.getIdPair() + " connected and backing up; diff=" + diff);
                    }
                    // Needs more than 5,400,000 ms since the last completed source bytes and some
                    // bytes completed this session. For example, last progress 100 minutes ago
                    // with bytes already sent counts as stalled, but a session that has sent
                    // nothing does not.
                    if (diff > 90 * 60 * 1000 && stats.getSessionSourceBytesCompleted() > 0) { // 90 minutes && something has been backed up
                        // wait a few seconds and check again...
                        delay(2500);
                        if (t.isConnected()) {
                            final boolean updateInProgress = (this.backup.getBackupSetsManager().isUpdateInProgress());
                            if (updateInProgress) {
                                // Avoid triggering a STALLED while a backup set update is in progress.
                                log.info("Backup set update in-progress so don't trigger a STALLED. " + t);
                            } else {
                                logWarningWithThreadDump("Closing " + t.getIdPair()
                                        + " BackupTarget, connected and stuck backing up for more than 90 minutes.", t);
                                // Stops with STALLED before closing the session, so the stop code
                                // is recorded first.
                                t.stop(BackupStopCode.STALLED);
                                t.closeSession();
                            }
                        }
                    }
                }
            } else { // disconnected
                final long remoteId = t.getRemoteId();
                final RemotePeer remotePeer = backup.getApp().getPeer().getRemotePeer(remoteId);
                // Only acts on a peer that is known, disconnected, and has been trying to connect
                // for more than 2 hours. A null peer is skipped.
                if (remotePeer != null && remotePeer.isDisconnected() && remotePeer.getLastConnectingDuration() > LAST_CONNECT_ATTEMPT_DELAY) {
                    final BackupClientStats stats = t.getManifestMgr().initStats();
                    final BackupUsageStats usageStats = stats.getOverallUsageStats();
                    // A connection is only requested when the next backup time has passed and
                    // files remain. A future timestamp or zero remaining files does nothing.
                    if (usageStats.getNextBackupTimestamp() < System.currentTimeMillis() && usageStats.getNumRemainingFilesToBackup() > 0) {
                        log.info("Attempting to connect peer that has something todo. nextBackupTimestamp="
                                + new Date(usageStats.getNextBackupTimestamp()) + ", numRemainingFilesToBackup="
                                + usageStats.getNumRemainingFilesToBackup() + ", " + t);
                        backup.getApp().getPeer().connect(remoteId);
                    }
                }
            }

        }
    }

    private boolean wasAsleep() {
        final long now = System.currentTimeMillis();
        // More than 1,800,000 ms, 30 minutes, since the last run counts as having been asleep.
        return (now - lastCheckTimestamp) > (30 * 60 * 1000); // 30 min
    }

    /**
     * Logs the warning with a DebugException carrying the entity's text and a full thread dump. It
     * also adds the connection when the session's sender is a MessageConnection, or null
     * otherwise. It then logs the same objects as a list and pauses for 1 s.
     */
    private void logWarningWithThreadDump(String msg, BackupEntity entity) {
        MessageConnection mc = null;
        final Session s = entity.getSession();
        if (s != null) {
            final IMessageSender sender = s.getMessageSender();
            if (sender != null && sender instanceof MessageConnection) {
                mc = (MessageConnection) sender;
            }
        }
        final Object[] objects = { "" + entity, "MessageConnection=" + mc, ThreadUtils.dumpThreads(true).toString() };
        log.warn(msg, new DebugException(msg, objects));
        log.warn("+++++ objects=" + Arrays.asList(objects));
        // wait a tad
        delay(1000);
    }

    private void delay(long ms) {
        // An interrupt ends the sleep early and is only printed, so the caller carries on.
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
