/*
 * Holds backup statistics per computer guid for the whole process, plus lists of the guids this
 * machine is sending backup to and receiving backup from. The constructor publishes the instance
 * for getInstance, so one must be constructed before any static lookup. Each guid maps lazily to a
 * ComputerBackupStats pair holding a target (client) model and a source (server) model, and the
 * getters create the pair on first request. setBackupStats routes an incoming snapshot to the
 * right model and prunes the sending or receiving list. cleanup drops entries whose computer is
 * gone from the ComputerListModel.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.desktop.poller.ModelNotifyPoller;
import com.renrilin.backup.save.BackupClientStats;
import com.renrilin.backup.save.BackupServerStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.backup.save.FileTodoStats;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BackupStatsCollection {
    private static final Logger log = LoggerFactory.getLogger(BackupStatsCollection.class);

    /**
     * Assigned by the constructor; the most recently constructed instance wins.
     */
    private static BackupStatsCollection self;

    /* List of guids we are currently sending data to */
    private final List<Long> sendingBackupTo = Collections.synchronizedList(new ArrayList<Long>());

    /* List of guids we are currently receiving data from */
    private final List<Long> receivingBackupFrom = Collections.synchronizedList(new ArrayList<Long>());

    /* Stats for either target or source backup */
    private final Map<Long, ComputerBackupStats> computerBackupStats = Collections
            .synchronizedMap(new HashMap<Long, ComputerBackupStats>());

    public static BackupStatsCollection getInstance() {
        // The check runs only when assertions are enabled; without them null is returned before
        // construction.
        assert (self != null) : "Unable to get BackupStatsCollection, instance not created yet.";
        return self;
    }

    public BackupStatsCollection() {
        self = this;
    }

    /**
     * Keeps the per-guid models and only empties their snapshots, so each model notifies its
     * listeners and then reports empty.
     */
    public void clear() {
        sendingBackupTo.clear();
        receivingBackupFrom.clear();
        for (ComputerBackupStats stats : computerBackupStats.values()) {
            stats.clear();
        }
    }

    public void addTarget(long guid) {
        sendingBackupTo.add(guid);
    }

    public boolean removeTarget(long targetId) {
        // Long.valueOf forces remove(Object); passing the long directly would select remove(int)
        // and remove by index.
        return sendingBackupTo.remove(Long.valueOf(targetId));
    }

    public List<Long> getSendingTargets() {
        // The copy is made while holding the list's lock, because iterating a synchronized list
        // needs manual locking. Callers get a snapshot they can iterate freely.
        synchronized (sendingBackupTo) {
            return new ArrayList<Long>(sendingBackupTo);
        }
    }

    public void addSource(long guid) {
        receivingBackupFrom.add(guid);
    }

    public boolean removeSource(long sourceId) {
        return receivingBackupFrom.remove(Long.valueOf(sourceId));
    }

    public List<Long> getReceivingSources() {
        synchronized (receivingBackupFrom) {
            return new ArrayList<Long>(receivingBackupFrom);
        }
    }

    /**
     * Each structure is locked separately while its iterator removes the guids that computers no
     * longer knows. Removed models are also unregistered from the poller.
     */
    public void cleanup(ComputerListModel computers, ModelNotifyPoller modelNotifyPoller) {
        synchronized (computerBackupStats) {
            Iterator<Long> iter = computerBackupStats.keySet().iterator();
            while (iter.hasNext()) {
                long guid = iter.next();
                if (computers.getComputer(guid) == null) {
                    ComputerBackupStats stats = computerBackupStats.get(guid);
                    modelNotifyPoller.remove(stats.getSourceBackupStats());
                    modelNotifyPoller.remove(stats.getTargetBackupStats());
                    iter.remove();
                }
            }
        }

        synchronized (sendingBackupTo) {
            Iterator<Long> iter = sendingBackupTo.iterator();
            while (iter.hasNext()) {
                long guid = iter.next();
                if (computers.getComputer(guid) == null) {
                    iter.remove();
                }
            }
        }

        synchronized (receivingBackupFrom) {
            Iterator<Long> iter = receivingBackupFrom.iterator();
            while (iter.hasNext()) {
                long guid = iter.next();
                if (computers.getComputer(guid) == null) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * Creating both models for a guid under the map lock keeps concurrent callers from making two
     * pairs for the same guid.
     */
    public BackupClientStatsModel getTargetBackupStats(long guid) {
        synchronized (computerBackupStats) {
            ComputerBackupStats bs = computerBackupStats.get(guid);
            if (bs == null) {
                bs = new ComputerBackupStats(guid);
                computerBackupStats.put(guid, bs);
            }
            return bs.getTargetBackupStats();
        }
    }

    /**
     * Creates the pair in the same way as getTargetBackupStats; returns null until a client
     * snapshot has arrived for the target.
     */
    public FileTodoStats getFileTodoStats(long backupSetId, long targetGuid) {
        synchronized (computerBackupStats) {
            ComputerBackupStats cbs = computerBackupStats.get(targetGuid);
            if (cbs == null) {
                cbs = new ComputerBackupStats(targetGuid);
                computerBackupStats.put(targetGuid, cbs);
            }
            BackupClientStatsModel bs = cbs.getTargetBackupStats();
            if (bs != null && bs.getStats() != null) {
                return bs.getStats().getFileTodoStats(backupSetId);
            }
            return null;
        }
    }

    /**
     * Returns the first guid whose target model reports selection; when several do, which one wins
     * depends on HashMap order. -1 means none.
     */
    public long getSelectedForBackup() {
        synchronized (computerBackupStats) {
            for (long guid : computerBackupStats.keySet()) {
                ComputerBackupStats bs = computerBackupStats.get(guid);
                if (bs.getTargetBackupStats().isSelectedForBackup()) {
                    return guid;
                }
            }
            return -1;
        }
    }

    public boolean isSelectedForBackup() {
        return getSelectedForBackup() > -1;
    }

    public BackupServerStatsModel getSourceBackupStats(long guid) {
        synchronized (computerBackupStats) {
            ComputerBackupStats bs = computerBackupStats.get(guid);
            if (bs == null) {
                bs = new ComputerBackupStats(guid);
                computerBackupStats.put(guid, bs);
            }

            return bs.getSourceBackupStats();
        }
    }

    /**
     * Target snapshots go to the client model under targetId and all others to the server model
     * under sourceId; storing a snapshot notifies that model's listeners. A guid is then dropped
     * from the sending or receiving list when its computer is known but disconnected, or no longer
     * selected or backing up. This method never adds to the lists.
     */
    public void setBackupStats(BackupStats backupStats, ComputerListModel computers) {
        if (backupStats.isBackupTarget()) {
            ComputerModel cm = computers.getComputer(backupStats.getTargetId());
            BackupClientStatsModel bs = getTargetBackupStats(backupStats.getTargetId());
            bs.setStats((BackupClientStats) backupStats);
            if (cm != null) {
                // An unknown computer (cm null) leaves the list untouched.
                if (!computers.isConnected(cm) || !bs.isSelectedForBackup()) {
                    removeTarget(backupStats.getTargetId());
                }
            }

        } else {
            ComputerModel cm = computers.getComputer(backupStats.getSourceId());
            BackupServerStatsModel bs = getSourceBackupStats(backupStats.getSourceId());
            bs.setStats((BackupServerStats) backupStats);
            if (cm != null) {
                if (!computers.isConnected(cm) || !backupStats.isBackingUp()) {
                    removeSource(backupStats.getSourceId());
                }
            }
        }
    }

    /**
     * Holds both directions for one guid; the two models are created once and kept for the life of
     * the entry, and only their snapshots change.
     */
    private static class ComputerBackupStats {

        private final BackupClientStatsModel targetBackupStats;
        private final BackupServerStatsModel sourceBackupStats;

        public ComputerBackupStats(long guid) {
            this.targetBackupStats = new BackupClientStatsModel(guid);
            this.sourceBackupStats = new BackupServerStatsModel(guid);
        }

        public void clear() {
            targetBackupStats.setStats(null);
            sourceBackupStats.setStats(null);
        }

        public BackupClientStatsModel getTargetBackupStats() {
            return targetBackupStats;
        }

        public BackupServerStatsModel getSourceBackupStats() {
            return sourceBackupStats;
        }
    }

    /**
     * Logs only the non-empty lists, at info level.
     */
    public void log() {
        String cls = getClass().getSimpleName();
        if (!sendingBackupTo.isEmpty()) {
            log.info(cls + ".sendingBackupTo=" + sendingBackupTo);
        }
        if (!receivingBackupFrom.isEmpty()) {
            log.info(cls + ".receivingBackupFrom=" + receivingBackupFrom);
        }
    }

}
