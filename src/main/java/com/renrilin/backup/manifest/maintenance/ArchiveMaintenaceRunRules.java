package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupServer;
import com.renrilin.backup.DataKeyInfo;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.BackupServerProperties;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.io.Control;
import com.renrilin.io.path.SecurePathSet;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.MathUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;

public class ArchiveMaintenaceRunRules {

    static private final Logger log = LoggerFactory.getLogger(ArchiveMaintenaceRunRules.class);

    /**
     * Checks specific rules and returns an {@link ArchiveMaintenanceJob} if it should be run. The
     * {@link Control} and {@link DataKeyInfo} will be applied to the created
     * {@link ArchiveMaintenanceJob}.
     * 
     * @return the job, or null if skipped
     * @throws ArchiveMaintenanceRejectedException
     * @throws ArchiveMaintenanceSkippedException if there is nothing to do
     * @throws IOException
     */
    static public ArchiveMaintenanceJob shouldRun(BackupServer source, boolean requested, Control control,
                                                  DataKeyInfo dataKeyInfo) throws ArchiveMaintenanceRejectedException,
                                                                          ArchiveMaintenanceSkippedException,
                                                                          IOException {
        // Returns null for cheap skips and throws ArchiveMaintenanceSkippedException when the
        // archive was checked and found to have nothing due. Only the delayed skips below reset
        // the last-check timestamp.
        ManifestManager mgr = source.getManifestMgr();

        // ensure that it waits at least the delay before looking at the next maint
        if (System.currentTimeMillis() - source.getLastShouldRunMaintenanceTimestamp() < SHOULD_RUN_DELAY) {
            log.trace("shouldRun(): Recently asked...skipping - lastshouldRunTimestamp="
                      + date(source.getLastShouldRunMaintenanceTimestamp()) + ", " + source);
            // The timestamp is left unchanged here, so the one-hour delay keeps counting from the
            // original check.
            return null;
        }

        // make sure source is enabled
        if (!source.isUsingForBackup()) {
            log.info("shouldRun(): Not using for backup...skipping - " + source);
            return null;
        }

        // is in use?
        if (source.isInUse()) {
            log.info("shouldRun(): IN USE...skipping - " + source);
            // The in-use and disabled skips do not set the timestamp, so they are rechecked on the
            // next call instead of after an hour.
            return null;
        }

        // is manifest available?
        // note: this must come after the timestamp is compared above, otherwise we're not scheduling
        // the delayed run
        if (!mgr.isAvailableAndExists()) {
            log.info("shouldRun(): Manifest is not available...skipping with delay - " + source);
            source.setLastShouldRunMaintenanceTimestamp(System.currentTimeMillis());
            return null;
        }

        // verify users computer isn't currently being balanced
        if (source.getBackupManager().isBeingBalanced(source)) {
            log.info("shouldRun(): Manifest is being balanced...skipping with delay - " + source);
            source.setLastShouldRunMaintenanceTimestamp(System.currentTimeMillis());
            return null;
        }

        // verify users computer isn't currently being moved
        if (source.getBackupManager().isBeingMoved(source)) {
            log.info("shouldRun(): Manifest is being moved...skipping with delay - " + source);
            source.setLastShouldRunMaintenanceTimestamp(System.currentTimeMillis());
            return null;
        }

        // grab maint timestamp from manifest
        BackupServerProperties props = mgr.getServerProperties();

        if (requested) {
            log.info("shouldRun(): YES, requested was TRUE " + source);
        }

        // is time for maint?
        long maintInterval = source.getBackupManager().getConfig().maintenanceInterval.getValue().longValue();
        long lastMaintenanceTimestamp = props.getLastMaintenanceTimestamp();
        boolean intervalReached = hasMaintIntervalBeenReached("MAINT", maintInterval, lastMaintenanceTimestamp, source);

        boolean reduceEnabled = source.getBackupManager().getConfig().reduceEnabled.getValue().booleanValue();
        // reduce enabled below (depends on client or server)

        boolean isClient = source.isBackupClient();
        boolean shouldReduce = false;

        BackupArchiveProperties.ReduceState reduceState = props.getReduceState();

        // A client only resumes a reduce that is already in the compact steps. It never starts a
        // new reduce.
        if (isClient) {
            // is archive already in reduce?
            if (reduceState == BackupArchiveProperties.ReduceState.STEP_3_COMPACT_FILES
                || reduceState == BackupArchiveProperties.ReduceState.STEP_4_COMPACT_BLOCKS) {
                log.info("shouldRun(): CLIENT, continuing REDUCE. reduceState=" + reduceState + ", " + source);
                shouldReduce = true;
            }
        }
        else { // server
            if (reduceState != BackupArchiveProperties.ReduceState.OFF) {
                // the state is already set, keep going
                log.info("shouldRun(): SERVER, continuing REDUCE. reduceState=" + reduceState + ", " + source);
                shouldReduce = true;
            }
            else if (intervalReached || requested) {
                if (reduceEnabled) {
                    log.info("shouldRun(): SERVER, Maint interval reached. Setting reduce state to QUEUED. "
                             + source);
                    // QUEUED is stored before the job is built, so a later call sees a state other
                    // than OFF and keeps reducing, even if this job never runs.
                    props.setReduceState(BackupArchiveProperties.ReduceState.QUEUED).store();
                    reduceState = props.getReduceState();

                    shouldReduce = true;
                }
                else {
                    log.info("shouldRun(): Reduction is disabled! " + source);
                }
            }
        }
        // nothing to do, delay the next check
        if (!requested && !intervalReached && !shouldReduce) {
            // Setting the timestamp before throwing delays the next check by SHOULD_RUN_DELAY.
            log.debug("shouldRun(): Nothing todo...skipping with delay - " + source);
            source.setLastShouldRunMaintenanceTimestamp(System.currentTimeMillis());
            throw new ArchiveMaintenanceSkippedException(lastMaintenanceTimestamp);
        }

        // allow whole maintenance to run but if reduce is off then skip that step
        log.info("shouldRun(): Creating AMJ, " + "requested=" + requested + ", intervalReached=" + intervalReached
                 + ", " + "shouldReduce=" + shouldReduce + ", reduceState=" + reduceState + ", " + source);

        // set up archive maintenance job
        ArchiveMaintenanceResource resource = new ArchiveMaintenanceResource(source);
        ArchiveMaintenanceJob job = new ArchiveMaintenanceJob(resource, control);
        if (dataKeyInfo != null) {
            job.setDataKeyInfo(dataKeyInfo);
        }

        // check settings...set maint job accordingly
        if (shouldReduce) {
            // load prune policy for archive
            RetentionPolicy policy = mgr.getRemoteRetentionPolicy();
            // If no remote policy exists, the policy comes from the backup manager.
            if (policy == null) { // remote retention policy may not have been created yet
                policy = source.getBackupManager().getRetentionPolicy(source);
            }
            Collection<SecurePathSet> pathSets = mgr.getSecurePathSets();
            if (reduceEnabled) {
                job.enableReduce(policy, pathSets);
            }
            else {
                // A reduce that is already in progress is switched off here when reduce is now
                // disabled in the config.
                props.setReduceState(BackupArchiveProperties.ReduceState.OFF).store();
                log.info("shouldRun(): Reduction is disabled! Setting to OFF. " + source);
            }

            // check to see if a verify of blocks is necessary
            boolean required = props.isMaintenanceRequired();
            boolean verifyBlocks = source.getBackupManager().getConfig().verifyBlocksEnabled.getValue().booleanValue();
            if (verifyBlocks) { // server config
                // A request or a required maintenance verifies blocks whenever verification is
                // enabled. Otherwise verification waits for its own interval.
                if (!requested && !required) {
                    // otherwise verify blocks if interval has hit
                    long verifyBlocksInterval = source.getBackupManager().getConfig().verifyBlocksInterval.getValue()
                                                      .longValue();
                    long lastVerifyBlocksTimestamp = props.getLastVerifyBlocksTimestamp();
                    // -1 means the timestamp was never set. It is seeded with the last maintenance
                    // time, so the verify interval counts from there rather than from the epoch.
                    if (lastVerifyBlocksTimestamp == -1) {
                        // init if necessary to last maint tz
                        log.info("shouldRun(): Last verify blocks tz not set.  Setting to last maint tz="
                                 + new Date(lastMaintenanceTimestamp) + ", " + source);
                        props.setLastVerifyBlocksTimestamp(lastMaintenanceTimestamp).store();
                        lastVerifyBlocksTimestamp = props.getLastVerifyBlocksTimestamp();
                    }
                    verifyBlocks = hasVerifyBlocksIntervalBeenReached(verifyBlocksInterval, lastVerifyBlocksTimestamp);
                    if (!verifyBlocks) {
                        log.info("shouldRun(): Block verification time has not been reached, disabled! lastVerifyBlocksTimestamp="
                                 + new Date(lastVerifyBlocksTimestamp)
                                 + ", verifyBlocksInterval="
                                 + verifyBlocksInterval
                                 + ", "
                                 + source);
                    }
                }
                else {
                    log.info("shouldRun(): Verify blocks! " + source);
                }
            }
            else {
                log.info("shouldRun(): Block verification is disabled! " + source);
            }

            log.info("shouldRun(): verifyBlocks=" + verifyBlocks + ", " + source);
            job.setVerifyBlocks(verifyBlocks);

            if (verifyBlocks) {
                boolean verifyRestore = source.getBackupManager().getConfig().verifyRestoreEnabled.getValue()
                                              .booleanValue();
                // merge in archive property if not specified by server config
                if (!verifyRestore) {
                    // The archive property can only turn restore verification on, never off.
                    verifyRestore = props.isVerifyRestore();
                }
                log.info("shouldRun(): verifyRestore=" + verifyRestore + ", " + source);
                job.setVerifyRestore(verifyRestore);
            }

            boolean checksumBlocks = source.getBackupManager().getConfig().checksumBlocksEnabled.getValue()
                                           .booleanValue();
            log.info("shouldRun(): checksumBlocks=" + checksumBlocks + ", " + source);
            job.setChecksumBlocks(checksumBlocks);

            // if verify blocks are enable OR if user requested, force compact
            // otherwise, set thresh from server config
            double scrapPercentAllowed = -1;
            // -1 means always compact. Otherwise, for example, a configured 25 becomes a ratio of
            // 0.25.
            if (!verifyBlocks && !requested) {
                int scrapPercentAsInt = source.getBackupManager().getConfig().scrapPercentAllowed.getValue()
                                              .intValue();
                scrapPercentAllowed = MathUtils.getRatio(scrapPercentAsInt, 100.0);
                log.info("shouldRun(): Scrap% is " + scrapPercentAllowed + "; " + source);
            }
            else {
                log.info("shouldRun(): Scrap% is -1 (FORCE_COMPACT); " + source);
            }
            job.setScrapPercentAllowed(scrapPercentAllowed);
        }
        return job;
    }

    /**
     * Minimum time between checks in {@link #shouldRun}.
     */
    static private final long SHOULD_RUN_DELAY = 60 * 60 * 1000;

    /**
     * Has the interval for maintenance been reached?
     * 
     * @param type the type used in logging
     * @param backupEntity used in logging
     * @return true if has been reached
     */
    static private boolean hasMaintIntervalBeenReached(String type, long interval, long lastTime,
                                                       BackupEntity backupEntity) {
        // prevent interval configuration from being less than 1 day
        if (interval < 24 * 60 * 60 * 1000) {
            interval = 24 * 60 * 60 * 1000;
        }
        long now = System.currentTimeMillis();
        // The comparison is strict, so exactly one interval after lastTime is not yet due.
        if (now - lastTime > interval) {
            log.info("shouldRun(): YES, " + type + " beyond interval - now=" + date(now) + ", lastTime="
                     + date(lastTime) + ", interval=" + interval + ", " + backupEntity);
            return true;
        }
        return false;
    }

    /**
     * Has the interval for block verification been reached?
     * 
     * @return true if has been reached
     */
    static private boolean hasVerifyBlocksIntervalBeenReached(long interval, long lastTime) {
        // prevent interval configuration from being less than 1 day
        if (interval < 24 * 60 * 60 * 1000) {
            interval = 24 * 60 * 60 * 1000;
        }
        long now = System.currentTimeMillis();
        if (now - lastTime > interval) {
            return true;
        }
        return false;
    }

    static private String date(long ts) {
        return (new Date(ts)).toString();
    }

    static public class ArchiveMaintenanceRejectedException extends Exception {

        private static final long serialVersionUID = 5086101332561955744L;

        public ArchiveMaintenanceRejectedException() {
        }
    }

    /**
     * Carries the last maintenance time so that callers can work out when maintenance will next be
     * due.
     */
    static public class ArchiveMaintenanceSkippedException extends Exception {

        private static final long serialVersionUID = 5145256691433424688L;

        private final long        lastMaintenanceTimestamp;

        public ArchiveMaintenanceSkippedException(long lastMaintenanceTimestamp) {
            this.lastMaintenanceTimestamp = lastMaintenanceTimestamp;
        }

        public long getLastMaintenanceTimestamp() {
            return lastMaintenanceTimestamp;
        }
    }
}
