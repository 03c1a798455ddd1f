/*
 * Keeps the current restore jobs as RestoreJobModel entries keyed by restore id, in the order
 * received. setJobs rebuilds the map from a fresh job list and reuses the models for ids already
 * present. setRestoreStats routes live stats to the matching model. Access is guarded by locking
 * on the map, and getInstance returns the last instance constructed.
 */
package com.ixlatra.desktop.model;

import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class RestoreJobQueueModel extends Model {
    private static final Logger log = LoggerFactory.getLogger(RestoreJobQueueModel.class);

    private final LinkedHashMap<Long, RestoreJobModel> items = new LinkedHashMap<Long, RestoreJobModel>();

    // ---------------------------------------- SINGLETON ----------------------------------------

    public RestoreJobQueueModel() {
        self = this;
    }

    private static RestoreJobQueueModel self;

    public static RestoreJobQueueModel getInstance() {
        assert self != null : "Unable to get RestoreJobQueueModel, instance not created yet.";
        return self;
    }

    // ------------------------------ MUTATORS ---------------------------------

    public void clear() {
        items.clear();
        notifyUpdate();
    }

    public void setJobs(List<RestoreJob> jobs, ComputerListModel computers) {
        synchronized (items) {
            // Previous entries are kept aside so that models for ids still present are updated in
            // place, keeping their observers and stats, instead of being replaced.
            final LinkedHashMap<Long, RestoreJobModel> oldJobs = new LinkedHashMap<Long, RestoreJobModel>();
            oldJobs.putAll(items);
            items.clear();
            for (RestoreJob job : jobs) {
                final ComputerModel source = computers.getComputer(job.getSourceId());
                final ComputerModel target = computers.getComputer(job.getTargetId());
                // Jobs whose source or target computer is not in the given list are dropped; ids
                // missing from the new list disappear too.
                if (target != null && source != null) {
                    RestoreJobModel jobModel = oldJobs.get(job.getRestoreId());
                    if (jobModel != null) {
                        // This notifies that job model's own observers while the map lock is still
                        // held.
                        jobModel.setJob(job);
                    } else {
                        jobModel = new RestoreJobModel(job, source, target);
                    }
                    items.put(job.getRestoreId(), jobModel);
                }
            }
        }
        // The queue's own observers are notified only after the lock is released.
        log();
        notifyUpdate();
    }

    // -------------------------------- GETTERS --------------------------------

    public List<RestoreJobModel> list() {
        List<RestoreJobModel> list = null;
        synchronized (items) {
            list = new ArrayList<RestoreJobModel>(items.values());
        }
        return list;
    }

    public boolean isEmpty() {
        boolean empty = true;
        synchronized (items) {
            empty = items.isEmpty();
        }
        return empty;
    }

    public boolean isRestoring(boolean includeLocal) {
        synchronized (items) {
            for (RestoreJobModel ri : items.values()) {
                // With includeLocal false, local restores are skipped, so only the other restores
                // count.
                if (!includeLocal && ri.isLocalRestore()) {
                    continue;
                }
                if (ri.isRestoring()) {
                    return true;
                }
            }
            return false;
        }
    }

    public void setRestoreStats(RestoreStats restoreStats) {
        synchronized (items) {
            final RestoreJobModel model = items.get(restoreStats.getRestoreId());
            // Stats for a restore id that is not in the queue are ignored.
            if (model != null) {
                model.setStats(restoreStats);
            }
        }
    }

    // ----------------------------------- UTILS --------------------------------------

    public void log() {
        final String cls = getClass().getSimpleName();
        log.info(cls + ".items=" + items.size());
        for (RestoreJobModel job : items.values()) {
            log.info("  " + job);
        }
    }
}
