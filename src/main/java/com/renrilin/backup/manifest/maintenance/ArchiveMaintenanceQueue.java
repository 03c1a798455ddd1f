/*
 * Runs archive maintenance jobs for one queue, either the user queue or the system queue. A load
 * worker asks a job loader for more work whenever the pending queue is empty and passes each job
 * to the manager. A fixed set of job workers take jobs from the pending queue and run them against
 * backup servers supplied by the resource. start() launches the load worker, replaces the pending
 * queue and then creates workers bound to that new queue; stop() clears the started flag, closes
 * the queue and flags every worker. Each job gets a control object whose check() aborts the job
 * once the queue, worker or job is stopped, and otherwise throttles it.
 */
package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.BackupServer;
import com.renrilin.backup.DataKeyInfo;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.exception.DebugException;
import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.queue.Queue;
import com.renrilin.queue.QueueWorker;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.ThrottlerManager;
import com.renrilin.utils.UniqueTimestamp;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ArchiveMaintenanceQueue implements IArchiveMaintenanceQueue {

    /** Logger instance */
    static final Logger log = LoggerFactory.getLogger(ArchiveMaintenanceQueue.class);

    /** Queue name*/
    private final String name;

    /** User tree queue flag */
    private final boolean userQueue;

    /** Resource */
    private final IMaintQueueResource resource;

    /** Queue worker that loads more maintenance jobs as the queue becomes empty */
    private final MaintLoadWorker loadWorker;

    /** Queue worker job threads */
    private final List<MaintJobWorker> jobWorkers = new ArrayList<MaintJobWorker>(5);

    /** Queue pending the next jobs to run */
    private Queue<MaintQueueJob> pending = new Queue<MaintQueueJob>();

    /** Completed jobs */
    private List<MaintQueueJob> completedJobs = new ArrayList<MaintQueueJob>();

    /** Throttle instance */
    private final ThrottlerManager.ThrottlerInstance throttlerInstance;

    /** Started flag */
    private boolean started;

    /** Unique timestamp */
    private static final UniqueTimestamp ut = new UniqueTimestamp();

    /**
     * Reads both load worker delays from the config of the resource's backup manager. Nothing runs
     * until start() is called.
     */
    public ArchiveMaintenanceQueue(String name, ArchiveMaintenanceManager mgr, boolean userQueue,
        IMaintQueueResource resource, ThrottlerManager.ThrottlerInstance throttlerInstance, IMaintJobLoader loader) {

        this.name = name;
        this.userQueue = userQueue;
        // Uses the resource parameter, because the resource field is not assigned until later in
        // this constructor.
        BackupConfig config = resource.getBackupManager().getConfig();
        long workerDelay = config.maintenanceLoadWorkerDelay.getValue().longValue();
        long workerStartupDelay = config.maintenanceLoadWorkerStartupDelay.getValue().longValue();
        this.loadWorker = new MaintLoadWorker(name, mgr, loader, workerDelay, workerStartupDelay);
        this.resource = resource;
        this.throttlerInstance = throttlerInstance;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isUserQueue() {
        return userQueue;
    }

    /**
     * Throttles the maintenance work through the throttler instance.
     */
    private final void throttle() {
        throttlerInstance.throttle();
    }

    /**
     * Return the rate derived from the throttler's run duration.
     * 
     * @return rate
     */
    @Override
    public int getRate() {
        // The cast applies to the run duration before the integer division, so a run duration of
        // 257 gives a rate of 25.
        return (int) throttlerInstance.getRunDuration() / 10;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void start(boolean force) {
        // Workers are created only on the first start after construction or after stop(). A later
        // call changes nothing unless force is set.
        if (!started) {
            started = true;
            // The load worker may not have exited yet after stop(), so it is started only if it is
            // not already running.
            if (!loadWorker.isRunning()) {
                loadWorker.start();
            }
            // A fresh queue is needed because stop() closed the previous one. It must be created
            // before startJobWorkers(), since each worker captures the queue reference when it is
            // constructed.
            pending = new Queue<MaintQueueJob>();
            startJobWorkers();
        }
        // Force applies even when the queue was already started, so a caller can prompt an early
        // load without restarting.
        if (force) {
            loadWorker.wakeup();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void stop() {
        // Clearing started first makes every running job's control check throw, and makes workers
        // drop any jobs they dequeue after this point.
        started = false;
        loadWorker.stop();
        pending.close();
        synchronized (jobWorkers) {
            for (MaintJobWorker j : jobWorkers) {
                // stopJob() only sets a flag and does not wait. The current job ends at its next
                // control check.
                j.stopJob();
            }
            // Clearing the list hides the stopped workers from getCurrentJobs(), isRunningJob()
            // and cancelJob().
            jobWorkers.clear();
        }
    }

    /**
     * Start the maintenance job workers
     */
    private void startJobWorkers() {
        // The worker count is read again on each start, so a changed value takes effect only after
        // a restart.
        int numJobWorkers = resource.getNumberOfJobWorkers();
        log.info(msg(name + " Starting job workers. numJobWorkers" + numJobWorkers));
        synchronized (jobWorkers) {
            jobWorkers.clear();
            for (int i = 0; i < numJobWorkers; i++) {
                // Every worker shares the pending queue that start() just created.
                MaintJobWorker j = new MaintJobWorker(name, i, pending);
                jobWorkers.add(j);
            }
        }

        // The workers are started from a snapshot, outside the lock, so thread start-up never
        // blocks other users of the list.
        List<MaintJobWorker> workers = getJobWorkers();

        for (MaintJobWorker j : workers) {
            j.start();
        }
    }

    /**
     * Get a private copy of the Workers for access without locking.
     * 
     * @return the jobWorkers.
     */
    private List<MaintJobWorker> getJobWorkers() {
        final List<MaintJobWorker> list;
        synchronized (jobWorkers) {
            // Callers iterate this copy without holding the lock, so stop() or start() can replace
            // workers while a caller is still iterating.
            list = new ArrayList<MaintJobWorker>(jobWorkers);
        }
        return list;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isStarted() {
        return started;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addJob(long sourceGuid, long targetGuid, boolean priority, boolean required, DataKeyInfo dataKeyInfo) {
        // The user request is persisted before the duplicate check, so it is recorded even when
        // the same job is already pending or running.
        addUserRequested(sourceGuid, targetGuid, priority, required);

        synchronized (pending) {
            // Holding the pending lock across the check and the add stops two callers from
            // queueing the same source and target pair.
            if (!containsJob(sourceGuid, targetGuid)) {
                MaintQueueJob job = new MaintQueueJob(sourceGuid, targetGuid);
                if (dataKeyInfo != null) {
                    job.setDataKeyInfo(dataKeyInfo);
                }
                // The user queue always adds with false. The system queue passes true when the job
                // is priority or required.
                if (isUserQueue()) {
                    pending.add(job, false);
                } else {
                    pending.add(job, priority || required);
                }
            }
        }
    }

    /**
     * Tracks the user requested flag for persistence.
     * 
     * @param sourceGuid
     * @param targetGuid
     * @param priority
     * @param required
     */
    private final void addUserRequested(long sourceGuid, long targetGuid, boolean priority, boolean required) {
        // Marks the pair as user-requested with its priority and required flags, recorded under
        // this queue's user or system kind.
        resource.setUserRequested(userQueue, sourceGuid, targetGuid, true, priority, required);
    }

    private final void cancelUserRequested(long sourceGuid, long targetGuid) {
        // Clears all three flags for the pair.
        resource.setUserRequested(userQueue, sourceGuid, targetGuid, false, false, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean containsJob(long sourceGuid, long targetGuid) {
        synchronized (pending) {
            // A job that is already running counts as present, so addJob() will not queue a second
            // copy.
            if (isRunningJob(sourceGuid, targetGuid)) {
                return true;
            }

            // The lookup builds a new job from the guid pair, so a match depends on how
            // MaintQueueJob defines equality.
            return pending.contains(new MaintQueueJob(sourceGuid, targetGuid));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<MaintQueueJob> getPendingJobs() {
        return pending.getCopy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean removePendingJob(long sourceGuid, long targetGuid) {
        // This affects only queued jobs, not running ones. The persisted user request is cleared
        // only if a job was actually removed.
        boolean removed = pending.remove(new MaintQueueJob(sourceGuid, targetGuid));
        if (removed) {
            cancelUserRequested(sourceGuid, targetGuid);
        }
        return removed;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<MaintQueueJob> getCurrentJobs() {
        List<MaintQueueJob> currentJobs = new ArrayList<MaintQueueJob>();

        List<MaintJobWorker> workers = getJobWorkers();

        for (MaintJobWorker j : workers) {
            // Idle workers return null and are skipped.
            MaintQueueJob job = j.getItem();
            if (job != null) {
                currentJobs.add(job);
            }
        }

        return currentJobs;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isRunningJob(long sourceGuid, long targetGuid) {
        List<MaintJobWorker> workers = getJobWorkers();

        for (MaintJobWorker j : workers) {
            MaintQueueJob job = j.getItem();
            // Matches on the two guid fields directly.
            if (job != null && job.sourceGuid == sourceGuid && job.targetGuid == targetGuid) {
                return true;
            }
        }

        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean interruptJob(long sourceGuid, long targetGuid) {
        // Stops the running job but leaves its persisted user-requested flag set.
        return cancelJob(sourceGuid, targetGuid, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean cancelJob(long sourceGuid, long targetGuid) {
        return cancelJob(sourceGuid, targetGuid, true);
    }

    /**
     * Acts only on the first worker running the pair, and returns true even if the job is still
     * running after cancelJob()'s wait times out. Pending copies are left in the queue.
     */
    private boolean cancelJob(long sourceGuid, long targetGuid, boolean removeRequest) {
        List<MaintJobWorker> workers = getJobWorkers();

        for (MaintJobWorker j : workers) {
            MaintQueueJob job = j.getItem();
            if (job != null && job.sourceGuid == sourceGuid && job.targetGuid == targetGuid) {
                j.cancelJob();
                if (removeRequest) {
                    cancelUserRequested(sourceGuid, targetGuid);
                }
                return true;
            }
        }

        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean removeCompletedJob(long completedTime) {
        synchronized (completedJobs) {
            for (Iterator<MaintQueueJob> iterator = completedJobs.iterator(); iterator.hasNext();) {
                MaintQueueJob job = iterator.next();
                // Completion times come from the shared unique timestamp source, so at most one
                // entry is expected to match. Only the first match is removed.
                if (job.getCompletedTime() == completedTime) {
                    iterator.remove();
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<MaintQueueJob> getCompletedJobs() {
        synchronized (completedJobs) {
            return new ArrayList<MaintQueueJob>(completedJobs);
        }
    }

    /**
     * Worker that loads more maintenance jobs when the pending queue is empty.
     */
    private final class MaintLoadWorker extends AWorker {

        private final ArchiveMaintenanceManager mgr;

        private final IMaintJobLoader loader;

        private final long workerDelay;

        private final long workerStartupDelay;

        public MaintLoadWorker(String name, ArchiveMaintenanceManager mgr, IMaintJobLoader loader, long workerDelay,
            long workerStartupDelay) {
            // A queue named "Arch" on the user side gives the thread name
            // "ArchMaintLoadWorker-User".
            super(name + "MaintLoadWorker-" + (userQueue ? "User" : "System"));
            this.mgr = mgr;
            this.loader = loader;
            this.workerDelay = workerDelay;
            this.workerStartupDelay = workerStartupDelay;
        }

        /**
         * Initialize the worker
         * 
         * @throws Exception
         *             thrown by wait call
         */
        @Override
        protected void initialize() throws Exception {
            super.initialize();
            // Wait without notification for startup.
            synchronized (this) {
                log.info(msg(getThreadName() + ": initialize() - workerStartupDelay=" + workerStartupDelay));
                // A startup delay of 0 makes Object.wait wait until it is notified, with no
                // timeout.
                this.wait(workerStartupDelay);
                log.info(msg(getThreadName() + ": starting..."));
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void doWork() throws Throwable {
            // Skips a load that was scheduled before stop() took effect.
            if (!isRunning()) {
                return;
            }
            int size = pending.size();
            // The loader is consulted only when the queue is fully drained, so loads never pile up
            // on top of work that is still pending.
            if (size == 0) {
                List<MaintQueueJob> moreTodos = loader.getMaintJobs();
                for (MaintQueueJob maintJob : moreTodos) {
                    Date userDate = maintJob.getUserRequestedDate();
                    // A job counts as required only if its user date equals the REQUIRED_DATE
                    // value. That one flag is passed as both priority and required.
                    boolean required = (userDate != null && IArchiveMaintenanceQueue.REQUIRED_DATE.equals(userDate));
                    // Jobs go through the manager rather than straight into pending, with no data
                    // key.
                    mgr.addMaintJob(maintJob.sourceGuid, maintJob.targetGuid, userQueue, required, required, null);
                }
            }
        }

        /**
         * Delay the work thread until notification or timeout
         * 
         * @throws InterruptedException
         */
        @Override
        protected void delay() throws InterruptedException {
            super.delay();
            if (isRunning()) {
                synchronized (this) {
                    // Waits the configured delay after the base delay, unless the worker has
                    // stopped. A delay of 0 waits until notified.
                    this.wait(workerDelay);
                }
            }
        }

        /**
         * A worker should override this to handle any exceptions caught in doWork().
         * 
         * @param e
         *            the exception to handle.
         * @return true if the exception was handled and the work loop should continue or false if the work loop should
         *         halt.
         */
        @Override
        protected boolean handleException(Throwable e) {
            final DebugException d = new DebugException(msg("Exception in MaintWorker! " + e), e);
            log.warn(d.getMessage(), d);
            // Returning true logs the failure and keeps the load loop alive.
            return true;
        }

    }

    /**
     * Maintenance queue worker that runs individual jobs
     */
    private final class MaintJobWorker extends QueueWorker<MaintQueueJob> {

        /** Stop flag */
        private boolean stopped;

        /** Maint control */
        private MaintControl maintControl;

        /**
         * Create a maint job worker that takes its jobs from the given queue
         */
        public MaintJobWorker(String name, int num, Queue<MaintQueueJob> queue) {
            // Worker 2 of a system queue named "Arch" is named "ArchMaintJobWorker2-System".
            super(name + "MaintJobWorker" + num + "-" + (userQueue ? "User" : "System"), queue);
        }

        /**
         * Handle a maint job
         */
        @Override
        protected void handle(MaintQueueJob job) {

            try {
                // A new control is created for every job, before any early return, so cancelJob()
                // always targets the control of the job taken most recently.
                maintControl = new MaintControl();
                // Jobs taken from the queue after stop() are dropped without running.
                if (!started) {
                    return;
                }
                BackupServer source = resource.getBackupServer(job.sourceGuid, job.targetGuid);
                if (source == null) {
                    log.warn(msg("Backup entity not found for " + job));
                    return;
                }

                // Skips a server whose archive is already under maintenance. The job is not
                // re-queued.
                if (source.isArchiveBeingMaintained()) {
                    log.info(msg("BackupEntity is already being maintained. " + source));
                    return;
                }

                try {
                    // A null result means nothing needs to run. A skip or a rejection is signalled
                    // by the exceptions caught below.
                    ArchiveMaintenanceJob amj = ArchiveMaintenaceRunRules.shouldRun(source, userQueue, maintControl,
                        job.getDataKeyInfo());
                    if (amj != null) {
                        final boolean completed;
                        try {
                            job.setStats(amj.getStats());
                            // running is set inside try/finally so that cancelJob()'s wait loop
                            // ends even if runJob throws.
                            maintControl.running = true;
                            log.info(msg("Running job for " + source.getIdPair() + ", throttler="
                                + source.getBackupManager().getThrottler().getInfo()));
                            completed = resource.runJob(amj);
                        } finally {
                            maintControl.running = false;
                        }

                        // Only runs that report completion are recorded, with a unique timestamp
                        // that removeCompletedJob() later uses as the key.
                        if (completed) {
                            job.setCompletedTime(getNextTimestamp());
                            synchronized (completedJobs) {
                                completedJobs.add(job);
                            }

                            resource.completedMaintenanceJob(source);
                        }
                    }
                } catch (ArchiveMaintenaceRunRules.ArchiveMaintenanceSkippedException e) {
                    // Passes the last maintenance timestamp from the skip so the resource can
                    // record it.
                    resource.skippedMaintenanceJob(source, e.getLastMaintenanceTimestamp());
                } catch (ArchiveMaintenaceRunRules.ArchiveMaintenanceRejectedException e) {
                    resource.rejectedMaintenanceJob(source);
                }
            } catch (Throwable e) {
                final DebugException d = new DebugException(msg("Exception in JobWorker! " + e), e);
                log.warn(d.getMessage(), d);
            }
        }

        /**
         * Cancel the current job, waiting until it finishes.
         */
        public final void cancelJob() {
            final MaintControl currentMC = this.maintControl;
            currentMC.cancelled = true;
            // Polls every 100 ms for up to 300000 ms. It returns quietly on timeout even if the
            // job is still running.
            long waitTime = 5 * 60 * 1000; // 5 minutes
            final long start = System.currentTimeMillis();
            while (currentMC.running && System.currentTimeMillis() - start < waitTime) {
                ThreadUtils.delay(100);
            }
        }

        /**
         * Stop the job then the worker will exit.
         */
        public final void stopJob() {
            // The flag is never reset, because start() builds new workers instead of reusing old
            // ones.
            stopped = true;
        }

        private final class MaintControl implements Control {

            private boolean running;
            private boolean cancelled;

            /**
             * Check if the queue is started and the job is not stopped or cancelled, then throttle
             * 
             * @throws ControlException
             */
            @Override
            public void check() throws ControlException {

                // Any of the three conditions throws ArchiveMaintStopped, a ControlException.
                // Otherwise every check also paces the job through the queue's throttler.
                if (!started || stopped || cancelled) {
                    throw new ArchiveMaintStopped();
                }
                throttle();
            }
        }

    }

    /**
     * Interrupts the maintenance
     */
    public final static class ArchiveMaintStopped extends ControlException {

        private static final long serialVersionUID = 1338760156223060809L;
    }

    /**
     * String message with maintenance tag
     * 
     * @param s
     *            message
     * @return tagged message
     */
    private static String msg(String s) {
        // Adds the "MAINT: " prefix so every log line from this class can be filtered together.
        return "MAINT: " + s;
    }

    /**
     * Log debug info
     */
    @Override
    public void log() {
        // Reads started and the pending size without taking any lock, so the values are only a
        // snapshot.
        log.info("ArchiveMaintenanceManager.name=" + name);
        log.info("ArchiveMaintenanceManager.userQueue=" + userQueue);
        log.info("ArchiveMaintenanceManager.loadWorker=" + loadWorker);
        log.info("ArchiveMaintenanceManager.jobWorkers=" + getJobWorkers());
        log.info("ArchiveMaintenanceManager.started=" + started);
        log.info("ArchiveMaintenanceManager.#pending=" + pending.size());
        log.info("ArchiveMaintenanceManager.throttlerInstance=" + throttlerInstance);
    }

    /**
     * Get the next unique time stamp
     * 
     * @return next unique time stamp
     */
    private static long getNextTimestamp() {
        // The lock is on a static instance shared by all queues, so concurrent completions in any
        // queue get distinct timestamps.
        synchronized (ut) {
            return ut.getNextTimestamp();
        }
    }

}
