/*
 * Runs file copy jobs from a JobQueue on one worker thread and reports their progress to the
 * queue. Jobs enter through add, which resets each job and runs the copier's calculate before
 * queuing it, or through copy, which queues one job and blocks until the queue completes. The
 * worker also acts as the IFileCopierWatcher that its FileCopier calls while copying.
 */
package com.ixlatra.common.io;

import com.renrilin.io.CopyJob;
import com.renrilin.io.FileCopier;
import com.renrilin.io.FileCopierFreeSpaceCalculator;
import com.renrilin.io.IFileCopierWatcher;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.VolumeFreeSpaceCalculator;
import com.renrilin.queue.JobQueue;
import com.renrilin.queue.JobWorker;
import com.renrilin.utils.ThrottlerManager;

public class FileCopierWorker extends JobWorker<CopyJob> implements IFileCopierWatcher {
    private static final Logger log = LoggerFactory.getLogger(FileCopierWorker.class);

    private final FileCopier copier;

    public FileCopierWorker(JobQueue<CopyJob> queue) {
        this(queue, new VolumeFreeSpaceCalculator());
    }

    public FileCopierWorker(JobQueue<CopyJob> queue, FileCopierFreeSpaceCalculator free) {
        super(FileCopier.class.getSimpleName(), queue);
        // Passing this as the watcher routes the copier's notify, save and isInterrupted calls to
        // this worker and its queue.
        this.copier = new FileCopier(free, this);
    }

    public void setThrottlerInstance(ThrottlerManager.ThrottlerInstance throttlerInstance) {
        copier.setThrottlerInstance(throttlerInstance);
    }

    public long getBlockSize() {
        return copier.getBlockSize();
    }

    public void setBlockSize(long blockSize) {
        copier.setBlockSize(blockSize);
    }

    @Override
    public boolean processJob(CopyJob job) throws Throwable {
        return copier.copy(job);
    }

    @Override
    public void start() {
        start(true);
    }

    @Override
    public void start(boolean daemon) {
        // Every start path runs exactly one thread, and the no-argument start makes it a daemon.
        super.start(daemon, 1);
    }

    @Override
    public void stop() {
        super.stop();
        // The queue is saved only after the worker has stopped.
        queue.save();
    }

    public void add(CopyJob job) {
        add(job, false);
    }

    public boolean add(CopyJob job, boolean top) {
        boolean added = false;
        try {
            job.reset();
            // A job already in error skips calculate, but it is still queued below and then
            // finished at once.
            if (!job.isError()) {
                copier.calculate(job, true);
            }
        }
        catch (FileCopier.StoppedException e) {
            // the job is still queued below
        }
        catch (FileCopier.OutOfSpaceException e) {
            // the job is still queued below
        }
        catch (Throwable t) {
            // Any other failure is only logged, and the job is still queued in finally unless it
            // was canceled.
            log.warn(t.toString(), t);
        }
        finally {
            // A canceled job is never queued and add returns false. Every other job is queued,
            // even when calculate threw.
            if (!job.isCanceled()) {
                if (top) {
                    queue.addTop(job);
                    added = true;
                }
                else {
                    queue.add(job);
                    added = true;
                }
                if (job.isError()) {
                    queue.finish(job, true);
                }
            }
            else {
                log.info("CANCELED {}", job);
            }
        }
        return added;
    }

    public CopyJob copy(CopyJob job) {
        this.start(true, 1);
        queue.add(job);
        try {
            queue.waitUntilCompleted();
        }
        catch (InterruptedException e) {
            // An interrupt ends the wait early, and the job is returned in whatever state it has
            // reached.
            log.warn("Interrupted while waiting for file copy operation. {}", job);
        }
        return job;
    }

    //
    // IFileCopierWatcher
    //

    @Override
    public void notify(CopyJob job) {
        // Each progress update from the copier goes to the queue as a JobUpdateEvent.
        queue.send(new JobQueue.JobUpdateEvent(job));
    }

    @Override
    public void save() {
        queue.save();
    }

    @Override
    public boolean isInterrupted() {
        return super.isInterrupted();
    }
}
