/*
 * Copies or moves the sources of a CopyJob to their destinations through a temporary staging area,
 * then commits each staged item into place. copy(CopyJob) first restores sources left staged by an
 * earlier run and deletes leftover temp directories. It then sizes the job and checks free space
 * in calculate, validates every task, stages each task by move or copy, and commits by renaming
 * staged items over their destinations. During commit it resolves conflicts and deletes files
 * queued for removal. jobStopped is polled between steps so that a cancel, pause or watcher
 * interrupt rolls moved sources back through revert. Progress counts live on the job and are
 * pushed to the watcher.
 */
package com.renrilin.io;

import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.exception.InvalidParamException;
import com.renrilin.io.CopyJob.CopyTask;
import com.renrilin.io.CopyJob.Error;
import com.renrilin.io.CopyJob.Option;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.ThrottlerManager;
import com.renrilin.utils.Time;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class FileCopier {

    private static final Logger log = LoggerFactory.getLogger(FileCopier.class);

    public static final String TEMP_DIR_PREFIX = "." + "c42" + FileCopier.class.getSimpleName();

    public static enum Property {
        /**
         * Each constant pairs a system property name with a default used when the property is not
         * given: a 10485760-byte block size, a 1024-byte minimum block and a 262144-byte cap for
         * the small-file MD5 check.
         */
        FILE_COPIER_BLOCK_SIZE("b42.filecopier.block.size", 1024 * 1024 * 10), FILE_COPIER_MIN_BLOCK_SIZE("b42.filecopier.min.block.size", 1024), FILE_COPIER_CHECKSUM_MAX_BYTES("b42.filecopier.checksum.max.bytes", 256 * 1024);

        private final String propertyName;
        private final int defaultValue;

        Property(String propertyName, int defaultValue) {
            this.propertyName = propertyName;
            this.defaultValue = defaultValue;
        }

        /**
         * Looked up through SystemProperties each time it is called, so later calls see changes to
         * the property.
         */
        public int getValue() {
            return SystemProperties.getOptionalInt(propertyName, defaultValue);
        }

        public String getPropertyName() {
            return propertyName;
        }

        public int getDefaultValue() {
            return defaultValue;
        }
    }

    /**
     * Consulted only by calculate when verify is true and the task lacks SKIP_CAPACITY_CHECK.
     */
    private final FileCopierFreeSpaceCalculator freeSpaceCalculator;
    private final FileCopierUtil copierUtil = new FileCopierUtil();
    /**
     * Used for overwriting conflicts, removing temp directories in cleanup, and the DELETE step of
     * commit.
     */
    private final DeleteStrategy deleteStrategy;
    /**
     * Receives progress notifications and save() after a direct move, and is polled by jobStopped
     * for interruption.
     */
    private final IFileCopierWatcher watcher;

    /**
     * Bytes requested per transferTo call in copyFile; also the base of the 20% slow-progress
     * threshold there.
     */
    private long blockSize = Property.FILE_COPIER_BLOCK_SIZE.getValue();

    /**
     * Stays null unless setThrottlerInstance is called; throttle() does nothing while it is null.
     */
    protected ThrottlerManager.ThrottlerInstance throttlerInstance;

    // /////////////////////////////////////////////////////////////////////////
    // Public API
    // /////////////////////////////////////////////////////////////////////////

    public FileCopier() {
        // The constructors chain to a null free-space calculator, DefaultDeleteStrategy and a null
        // watcher when none is passed.
        this(new NullFileCopierFreeSpaceCalculator());
    }

    public FileCopier(FileCopierFreeSpaceCalculator freeSpaceCalculator) {
        this(freeSpaceCalculator, new DefaultDeleteStrategy());
    }

    public FileCopier(FileCopierFreeSpaceCalculator freeSpaceCalculator, DeleteStrategy deleteStrategy) {
        this(freeSpaceCalculator, deleteStrategy, new NullFileCopierWatcher());
    }

    public FileCopier(FileCopierFreeSpaceCalculator freeSpaceCalculator, IFileCopierWatcher watcher) {
        // This overload always installs a DefaultDeleteStrategy; no caller strategy can be given
        // with it.
        this.freeSpaceCalculator = freeSpaceCalculator;
        this.deleteStrategy = new DefaultDeleteStrategy();
        this.watcher = watcher;
    }

    public FileCopier(FileCopierFreeSpaceCalculator freeSpaceCalculator, DeleteStrategy deleteStrategy, IFileCopierWatcher watcher) {
        this.freeSpaceCalculator = freeSpaceCalculator;
        this.deleteStrategy = deleteStrategy;
        this.watcher = watcher;
    }

    public long getBlockSize() {
        return blockSize;
    }

    /**
     * Values below the minimum property are raised to it, so setBlockSize(512) stores 1024 under
     * the defaults; there is no upper bound.
     */
    public void setBlockSize(long blockSize) {
        int minBlockSize = Property.FILE_COPIER_MIN_BLOCK_SIZE.getValue();
        if (blockSize < minBlockSize) {
            log.warn("Using the minimum block size of 1 KB! blockSize={}", blockSize);
            blockSize = minBlockSize;
        }
        this.blockSize = blockSize;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Transactional Operations
    // /////////////////////////////////////////////////////////////////////////

    private void revert(CopyJob job) {
        // Restores every task that move() renamed straight into the temp area by renaming the
        // staged file back to its source path. commitFile takes tasks off this list once
        // committed, so only uncommitted direct moves are restored. A failed rename is only
        // logged, so the remaining tasks are still attempted.
        for (CopyTask task : job.getMoveRevertTasks()) {
            throttle();

            File srcFile = copierUtil.getSrcFile(task);
            File tmpFile = copierUtil.getTmpFile(task, job, srcFile);
            boolean moved = tmpFile.renameTo(srcFile);
            if (!moved) {
                CopyFailedException e = new CopyFailedException("Failed to revert move from " + tmpFile + " to " + srcFile);
                log.warn("{}", e.toString(), e);
            }
        }
    }

    /**
     * Commits one task's staged object and then, only when DELETE is set, deletes each file on the
     * task's to-be-deleted list. That list holds destination children with no matching source and
     * sources copied by a cross-volume move. Any failure is rewrapped as a CopyFailedException
     * flagged as half completed, which copy(CopyJob) treats as a failed job.
     */
    private void commit(File srcFile, File dstFile, CopyTask task, CopyJob job) throws Throwable {
        try {
            // Under INCREMENTAL_COPY a missing staged item is taken to mean the task was skipped
            // in the copy phase, so there is nothing to commit and the delete list is not
            // processed.
            if (srcFile.exists() == false && task.isOption(Option.INCREMENTAL_COPY)) {
                // Ignore the files we are missing, we already assumed we were
                // not going to move them
                return;
            } else {
                commitObject(srcFile, dstFile, task, job);
                if (task.isOption(Option.DELETE) == false) {
                    return;
                }
                for (File delete : task.getToBeDeleted()) {
                    throttle();

                    boolean deleted = this.deleteStrategy.delete(delete);
                    if (!deleted) {
                        throw new CopyFailedException("Failed to delete dst files", new Object[] { delete });
                    }
                }
            }
        } catch (Throwable e) {
            throw new CopyFailedException("WARNING! Unable to properly commit copy job, it is half completed! " + e.toString(), e, new Object[] { job.toString() });
        }
    }

    /**
     * srcFile here is the staged path. Directories go to commitDirectory; for files,
     * isConflictResolved must first accept, rename away or delete an existing destination before
     * the rename in commitFile.
     */
    private void commitObject(File srcFile, File dstFile, CopyTask task, CopyJob job) throws Throwable {
        jobStopped(job);
        throttle();

        if (FileUtility.isDirectory(srcFile)) {
            commitDirectory(srcFile, dstFile, task, job);
        } else {
            // Conflict detected and resolved
            if (!isConflictResolved(srcFile, dstFile, task, job)) {
                task.setError(Error.SYSTEM);
                throw new CopyFailedException("Failed because conflict exists in destination. conflictFile=" + dstFile.toString(), new Object[] { "dst=" + dstFile.toString(), "tmpDst=" + srcFile.toString() });
            }

            // After resolution the destination is gone unless CONFLICT_IGNORE kept it. In that
            // case the staged file is left behind for cleanup to remove.
            if (!dstFile.exists()) {
                commitFile(srcFile, dstFile, task, job);
            } else if (!task.isOption(Option.CONFLICT_IGNORE)) {
                throw new CopyFailedException("A conflict object mysteriously still exists: " + dstFile, new Object[] { srcFile, dstFile });
            }
        }
    }

    /**
     * A missing destination directory is created by renaming the whole staged tree in one step.
     * Otherwise each staged child is merged into it through commitObject, so other contents of the
     * existing directory stay until the DELETE step.
     */
    private void commitDirectory(File srcDir, File dstDir, CopyTask task, CopyJob job) throws Throwable {

        if (!dstDir.exists()) {
            boolean moved = srcDir.renameTo(dstDir);
            if (!moved) {
                throw new CopyFailedException("Failed to create dstDir " + dstDir, new Object[] { srcDir, dstDir, task, job });
            }

            if (log.isTraceEnabled()) {
                log.trace("FC:: Created dir {}; copyJobId={}", dstDir, job.getId());
            }

        } else {

            File[] children = srcDir.listFiles();
            for (File child : children) {
                File nextDst = new File(dstDir, child.getName());

                commitObject(child, nextDst, task, job);
            }
        }
    }

    /**
     * A successful rename takes the task off the move revert list, because the source now lives at
     * the destination and must not be renamed back by revert.
     */
    private void commitFile(File srcFile, File dstFile, CopyTask task, CopyJob job) throws Throwable {
        boolean moved = srcFile.renameTo(dstFile);
        if (moved) {
            job.removeMoveRevertTask(task);
            if (log.isTraceEnabled()) {
                log.trace("FC:: Moved {} to {}; copyJobId={}", srcFile, dstFile, job.getId());
            }
        } else {
            task.setError(Error.SYSTEM);
            throw new CopyFailedException("Failed to move from temp to destination. toFile=" + dstFile.toString(), new Object[] { "dst=" + dstFile.toString(), "tmpDst=" + srcFile.toString() });
        }
    }

    /**
     * Options are tested in a fixed order: CONFLICT_ERROR rejects, then CONFLICT_IGNORE accepts.
     * CONFLICT_RENAME_DST renames the existing file aside, and CONFLICT_OVERWRITE deletes it. So
     * if several are set, the earlier one decides. Returns false when none applies, and true at
     * once when the destination does not exist.
     */
    private boolean isConflictResolved(File srcFile, File dstFile, CopyTask task, CopyJob job) throws Throwable {
        if (!dstFile.exists()) {
            return true;
        }

        if (task.isOption(Option.CONFLICT_ERROR)) {
            return false;
        }

        if (task.isOption(Option.CONFLICT_IGNORE)) {
            return true;
        }

        else if (task.isOption(Option.CONFLICT_RENAME_DST)) {

            // A null result means getNextName offered no alternative name, which fails the task
            // with SYSTEM.
            File renameFile = copierUtil.getNextName(dstFile);
            if (renameFile != null) {
                boolean renamed = dstFile.renameTo(renameFile);
                if (renamed) {
                    if (log.isTraceEnabled()) {
                        log.trace("    Renamed from {} to {}", dstFile, renameFile);
                    }
                    return true;
                }
                task.setError(Error.SYSTEM);
                throw new CopyFailedException("Unable to copy, failed to rename original for conflict. Could not rename to new file.", new Object[] { task,
                        "conflict=" + dstFile.toString(), "Testing rename from " + dstFile + " to " + renameFile });
            }
            task.setError(Error.SYSTEM);
            throw new CopyFailedException("Unable to copy, failed to rename original for conflict. Could not find rename file.", new Object[] { task, "conflict=" + dstFile.toString() });
        }

        // Overwrite the original file if the CONFLICT_OVERWRITE option is on
        else if (task.isOption(Option.CONFLICT_OVERWRITE)) {
            // Delete the original file so the new one can take its place
            boolean deleted = this.deleteStrategy.delete(dstFile);
            if (deleted) {
                if (log.isTraceEnabled()) {
                    log.trace("    Deleted conflict {}; copyJobId={}", dstFile, job.getId());
                }
                return true;
            }
            task.setError(Error.SYSTEM);
            throw new CopyFailedException("Failed to remove conflict from destination. conflictFile=" + dstFile.toString(), new Object[] { "dst=" + dstFile.toString(), "tmpDst=" + srcFile.toString() });
        }

        return false;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Main Copy Operation
    // /////////////////////////////////////////////////////////////////////////

    private void jobStopped(CopyJob job) throws StoppedException, InterruptedException {
        // Cancel is checked first, then the watcher's interrupt, then pause. Cancel and pause
        // throw StoppedException while an interrupt throws InterruptedException, and copy(CopyJob)
        // handles the two differently.
        jobCancelled(job);
        if (watcher.isInterrupted()) {
            throw new InterruptedException();
        }
        if (job.isPaused()) {
            throw new StoppedException();
        }
    }

    protected void jobCancelled(CopyJob job) throws StoppedException {
        if (job.isCanceled()) {
            throw new StoppedException();
        }
    }

    /**
     * Returns false only when a pause stopped a job with no error and no cancel; the job is then
     * reset and recounted so it can be run again. Every other outcome returns true, including
     * cancel, out of space and failure, except an interrupt, which is rethrown after the same
     * reset. cleanup runs in the finally block on every path.
     */
    public boolean copy(CopyJob job) throws Exception {
        log.trace("FC:: Copying {}", job);
        Stopwatch sw = new Stopwatch();
        try {
            // Sources moved into the temporary area by an earlier interrupted run are renamed back,
            // then leftover temporary directories are removed before anything is counted or copied.
            revert(job);
            cleanup(job);

            // Precheck copy before doing any work
            calculate(job, true);

            // calculate has already thrown OutOfSpaceException if space was short, so no task is
            // validated or copied in that case.
            List<CopyTask> tasks = job.getTasks();

            // Validate the integrity of the tasks
            for (CopyTask task : tasks) {
                throttle();
                // Every task is validated before any file is touched, so one invalid task fails
                // the job without partial copying; it is validated again just before it is copied.
                copierUtil.validate(task, job);
            }

            // Copy phase
            for (CopyTask task : tasks) {
                throttle();

                log.debug("  Copying {}; copyJobId={}", task, job.getId());

                // Additional validation for integrity
                copierUtil.validate(task, job);

                File srcFile = copierUtil.getSrcFile(task);
                File tmpFile = copierUtil.getTmpFile(task, job, srcFile);
                File dstFile = copierUtil.getDstFile(task, srcFile);
                log.info("FC:: Copying {} {} ({})", srcFile, dstFile, tmpFile);
                // MOVE first tries a same-volume rename into the temp path, falling back to a copy
                // with the source queued for deletion.
                if (task.isOption(Option.MOVE)) {
                    move(srcFile, tmpFile, dstFile, task, job);
                } else {
                    copy(srcFile, tmpFile, dstFile, task, job);
                }

            }

            // Commit phase
            jobStopped(job);
            // Commit starts only after every task is staged. The temp path is passed as commit's
            // source argument.
            for (CopyTask task : tasks) {
                throttle();

                File srcFile = copierUtil.getSrcFile(task);
                File tmpFile = copierUtil.getTmpFile(task, job, srcFile);
                File dstFile = copierUtil.getDstFile(task, srcFile);
                commit(tmpFile, dstFile, task, job);
            }

            // A final check so that a cancel or pause arriving during commit is still reported as
            // a stop.
            jobStopped(job);
        } catch (StoppedException e) {

            revert(job);

            // After a pause the job is recounted with verify false, so no free-space check runs
            // until the next copy call. A canceled or errored job is treated as finished.
            if (!job.isError() && !job.isCanceled()) {
                // Reset and recalculate job
                job.reset();
                calculate(job, false);
                return false; // Not completed
            } else {
                return true; // Job completed with an error
            }
        } catch (OutOfSpaceException e) {
            // Roll back this job (cleanup tmp dirs)
            revert(job);
            // Note: we do NOT restart this job
            return true;
        } catch (InterruptedException e) {
            // The interrupt is rethrown so the caller sees it, after revert and, unless canceled
            // or errored, the same reset and recount as a pause.
            revert(job);
            if (!job.isError() && !job.isCanceled()) {
                // Reset job progress and calculate again
                job.reset();
                calculate(job, false);
            }
            throw e;
        } catch (Throwable e) {
            try {
                revert(job);
                // For any other failure, the first task is marked SYSTEM when no task carries an
                // error yet, so the job reports an error. Failures inside revert are logged and
                // swallowed so that true is still returned.
                if (!job.isError() && !job.getTasks().isEmpty()) {
                    // Don't know which task failed, mark the first, i guess?
                    job.getTasks().get(0).setError(Error.SYSTEM);
                }
            } catch (Throwable t) {
                log.warn("FC:: Failed to revert job {}", job, t);
            } finally {
                log.warn("FC:: !! FAILED JOB !! {}", job, e);
            }
            return true;
        } finally {
            try {
                cleanup(job);
            } catch (Throwable e) {
                // Log error but ignore
                log.warn("FC:: Failed to cleanup job {}", job, e);
            }
            // Logs the elapsed time of the whole run and the job's transfer rate.
            log.info("FC:: Job completed in {}; txfer rate={}; ", Formatter.getDurationString(sw.getElapsed()), job.getRateForLogging(), job);
        }
        return true; // Completed
    }

    // /////////////////////////////////////////////////////////////////////////
    // Helper Methods
    // /////////////////////////////////////////////////////////////////////////

    public void throttle() {
        // Called between units of work throughout; it blocks only as long as the configured
        // throttler decides.
        if (this.throttlerInstance != null) {
            this.throttlerInstance.throttle();
        }
    }

    public void setThrottlerInstance(ThrottlerManager.ThrottlerInstance ti) {
        this.throttlerInstance = ti;
    }

    /**
     * Deletes each task's temp directory through the delete strategy and ignores the result. It
     * runs before copying and again in copy(CopyJob)'s finally block, so staged items that were
     * never committed, such as ones kept back by CONFLICT_IGNORE, are removed.
     */
    private void cleanup(CopyJob job) {
        Stopwatch sw = new Stopwatch();

        for (CopyTask task : job.getTasks()) {
            File tmpDir = copierUtil.getTmpDir(task, job);
            this.deleteStrategy.delete(tmpDir);

            log.trace("FC:: Cleanup temporary destination dir at " + tmpDir + "; copyJobId=" + job.getId());
        }
        log.debug("FC:: Cleanup job in {}; {}", Time.getLoggingElapsedTimeShortString(sw.getElapsed()), job);
    }

    /**
     * Sums bytes and files of all task sources into one FileCounter through calculateFile, stores
     * the totals on the job and notifies the watcher. Only cancel is checked here, not pause. The
     * counter is cumulative, so the space check after task n asks for the bytes of tasks 1..n. For
     * tasks of 3 MB and 5 MB, the second check asks for 8 MB.
     */
    public void calculate(CopyJob job, boolean verify) throws StoppedException, OutOfSpaceException {
        Stopwatch sw = new Stopwatch();

        List<CopyTask> tasks = job.getTasks();
        FileCounter counter = new FileCounter();

        for (CopyTask task : tasks) {
            throttle();

            jobCancelled(job);

            File sourceFile = new File(task.getSource());
            copierUtil.calculateFile(sourceFile, counter, job, verify, this);

            if (verify && !task.isOption(Option.SKIP_CAPACITY_CHECK)) {

                // If we are verifying we are going to check for the appropriate amount of space

                File destination = copierUtil.getDstFile(task, copierUtil.getSrcFile(task));
                try {
                    // Find the logical file with free space
                    File freeSpaceFile = destination;
                    File parentFile;
                    // Walks up from the destination to its nearest existing ancestor, since free
                    // space can only be measured on a path that exists.
                    while (freeSpaceFile != null && !freeSpaceFile.exists()) {
                        parentFile = freeSpaceFile.getParentFile();
                        // A parent equal to its child would make the walk loop forever, so it is
                        // reported instead.
                        if (parentFile != null && parentFile.equals(freeSpaceFile)) {
                            throw new DebugRuntimeException("Endless loop detected while processing destination " + destination + ", freeSpaceFile=" + freeSpaceFile + ", parentFile=" + parentFile);
                        }
                        freeSpaceFile = parentFile;
                    }
                    // check for not null here, otherwise it could have not exited the while loop because the parentFile was null
                    if (freeSpaceFile != null && freeSpaceFile.exists()) {
                        boolean freespace = freeSpaceCalculator.isFreeSpace(freeSpaceFile, counter.bytes);
                        if (!freespace) {
                            task.setError(Error.NO_FREE_SPACE);
                            log.warn("Unable to copy, not enough free space. destination={}", task.getDestination());
                            throw new OutOfSpaceException();
                        }
                    } else {
                        throw new DebugRuntimeException("Cannot measure free disk space for a destination that does not exist: " + destination);
                    }
                } catch (OutOfSpaceException e) {
                    // Rethrown unchanged so copy(CopyJob) sees an out-of-space condition rather
                    // than the generic wrapper below.
                    throw e;
                } catch (Exception e) {
                    throw new DebugRuntimeException("Failed while measuring free disk space on " + destination, e);
                }
            }
        }

        job.setTotalNumBytes(counter.bytes);
        job.setTotalNumFiles(counter.files);
        log.debug("  Calculated job size in {}, {}", Time.getLoggingElapsedTimeShortString(sw.getElapsed()), job);

        // Notify listeners of changes
        watcher.notify(job);
    }

    /**
     * Returns true when an existing destination must fail the operation. An existing directory
     * conflicts only when directoriesConflict is true: move passes true and copy passes false, so
     * copies merge into existing directories. OVERWRITE and RENAME_DST are not conflicts, but an
     * unwritable destination fails them here, before anything is staged. An existing destination
     * with no conflict option set is a conflict.
     */
    private boolean isConflictDetected(File srcFile, File dstFile, CopyTask task, CopyJob job, boolean directoriesConflict) throws Exception {

        // Object exists; now check for a conflict if the options were specified
        if (dstFile.exists()) {

            if (FileUtility.isDirectory(dstFile) && !directoriesConflict) {
                return false;
            }

            if (task.isOption(Option.CONFLICT_ERROR)) {
                return true;
            }

            if (task.isOption(Option.CONFLICT_IGNORE)) {
                if (log.isTraceEnabled()) {
                    log.trace("        Leave original in destination, do not copy/more");
                }
                return false;
            }

            if (task.isOption(Option.CONFLICT_OVERWRITE)) {
                // Don't try to overwrite if we can't write to the conflicting object
                if (log.isTraceEnabled()) {
                    log.trace("        Overwrite original in destination");
                }
                if (!dstFile.canWrite()) {
                    task.setError(Error.FILE_ALREADY_EXISTS);
                    throw new CopyFailedException("Unable to copy, cannot overwrite for conflict. " + dstFile.getAbsolutePath(), new Object[] { task, "conflict=" + dstFile.toString() });
                }
                return false;
            }

            // Check to make sure we will be able to rename the object so we are not overwriting the dst file we are copying
            if (task.isOption(Option.CONFLICT_RENAME_DST)) {
                if (log.isTraceEnabled()) {
                    log.trace("        Renaming original in destination");
                }
                if (!dstFile.canWrite()) {
                    task.setError(Error.FILE_ALREADY_EXISTS);
                    throw new CopyFailedException("Unable to copy, cannot rename for conflict.", new Object[] { task, "srcFile=" + srcFile.toString(), "conflict=" + dstFile.toString() });
                }
                return false;
            }

            // A strategy was not defined for the conflict we encountered
            return true;
        }
        return false;
    }

    /**
     * Returns true when the source need not be staged because the destination already matches.
     * CONFLICT_IGNORE with an existing destination always skips. Otherwise only an existing
     * non-directory source under INCREMENTAL_COPY can be skipped, and size, modification time and
     * MD5 are tested in that order.
     */
    private boolean skipSourceFile(File srcFile, MD5Value srcMD5, File tmpFile, File dstFile, CopyTask task, CopyJob job) throws Exception {

        if (dstFile.exists() && task.isOption(Option.CONFLICT_IGNORE)) {
            return true;
        }

        // Only an existing destination file can be skipped
        if (!dstFile.exists() || FileUtility.isDirectory(srcFile)) {
            return false;
        }

        if (task.isOption(Option.INCREMENTAL_COPY)) {

            boolean skipOnFileSize = task.isOption(Option.SKIP_ON_FILE_SIZE);
            if (skipOnFileSize) {
                long srcBytes = FileUtility.calcDiskUsage(srcFile);
                long dstBytes = FileUtility.calcDiskUsage(dstFile);
                if (srcBytes != dstBytes) {
                    return false;
                }
            }

            boolean skipOnLastModified = task.isOption(Option.SKIP_ON_LAST_MODIFIED);
            if (skipOnLastModified) {
                long srcLastModified = srcFile.lastModified();
                long dstLastModified = dstFile.lastModified();
                if (srcLastModified != dstLastModified) {
                    return false;
                }
            }

            boolean skipOnMD5AllFiles = task.isOption(Option.SKIP_ON_MD5_ALL_FILES);
            // Without SKIP_ON_MD5_ALL_FILES, a matching size or time check is enough and no hash
            // is computed. With no size or time option, or with that flag, the MD5 comparison
            // decides. For example, only SKIP_ON_LAST_MODIFIED with equal times skips without
            // hashing.
            if ((!skipOnMD5AllFiles && (skipOnFileSize || skipOnLastModified)) || compareMD5Checksum(srcFile, srcMD5, dstFile, job)) {

                boolean skipOnMD5SmallFiles = task.isOption(Option.SKIP_ON_MD5_SMALL_FILES);
                // SKIP_ON_MD5_SMALL_FILES adds a hash only when both size and time matched, and
                // only for files within the cap. Under the default 262144 cap, a 100000-byte file
                // is hashed, while a 300000-byte file is skipped on size and time alone.
                if (skipOnMD5SmallFiles && skipOnFileSize && skipOnLastModified && !skipOnMD5AllFiles) {
                    long bytes = FileUtility.calcDiskUsage(srcFile);
                    if (bytes > Property.FILE_COPIER_CHECKSUM_MAX_BYTES.getValue() || compareMD5Checksum(srcFile, srcMD5, dstFile, job)) {
                        return true;
                    }
                } else {
                    return true;
                }
            }
            return false;
        }

        // Without incremental copy the existing destination file is not skipped
        return false;
    }

    /**
     * Uses the supplied source hash when copy computed one under VERIFY, otherwise hashes the
     * source here. Stop checks between the hashes let a pause or cancel interrupt long checksums.
     */
    private boolean compareMD5Checksum(File srcFile, MD5Value srcMD5, File dstFile, CopyJob job) throws Exception {
        if (srcMD5 == null) {
            jobStopped(job);

            srcMD5 = FileUtility.generateFileChecksum(srcFile);
        }

        jobStopped(job);

        MD5Value dstMD5 = FileUtility.generateFileChecksum(dstFile);

        jobStopped(job);

        return dstMD5.equals(srcMD5);
    }

    /**
     * Creates the staged directory, accepting one that already exists, and copies each child into
     * it recursively. Destination children without a same-named source child are queued on the
     * task's delete list. If the destination holds a and b and the source only a, b is queued and
     * removed at commit only with DELETE.
     */
    private void copyDirectory(File srcFile, File tmpFile, File dstFile, CopyTask task, CopyJob job) throws Throwable {
        jobStopped(job);

        // Create the directory
        boolean created = FileUtility.mkdir(tmpFile);
        if (!created && !tmpFile.exists()) {
            throw new CopyFailedException("Unable to copy, failed to create destination directory. " + tmpFile.getAbsolutePath());
        }

        if (log.isTraceEnabled()) {
            log.trace("      Create directory {}; copyJobId={}", tmpFile, job.getId());
        }

        List<File> toBeDeleted = Collections.emptyList();
        if (dstFile.exists() && FileUtility.isDirectory(dstFile)) {
            // Copied into a LinkedList because entries are removed below; the empty list is used
            // when there is no destination directory.
            toBeDeleted = new LinkedList<File>(Arrays.asList(dstFile.listFiles()));
        }

        // Copy the files in this directory
        File[] children = srcFile.listFiles();
        if (children != null) {
            for (File child : children) {
                File nextSrc = new File(srcFile, child.getName());
                File nextDst = new File(tmpFile, child.getName());
                // nextReal is the child's final destination, used by the recursive copy for
                // conflict and skip checks while the data goes to nextDst.
                File nextReal = new File(dstFile, child.getName());

                // Copy the item recursively
                copy(nextSrc, nextDst, nextReal, task, job);
                toBeDeleted.remove(nextReal);
            }
        }

        task.addToBeDeleted(toBeDeleted);
    }

    /**
     * dstFile is the temp path here. Copies in blockSize chunks through FileChannel.transferTo,
     * counting each chunk on the job. It then restores the source's modification time, checks the
     * length and, with VERIFY, compares the MD5 against srcMD5, which must then be non-null.
     */
    private void copyFile(File srcFile, MD5Value srcMD5, File dstFile, CopyTask task, CopyJob job) throws Throwable {
        if (task.isOption(Option.VERIFY) && srcMD5 == null) {
            throw new InvalidParamException("src md5 is required if we're verifying md5 values", new Object[] { srcFile, task, job });
        }

        // Below which there is not considered to be progress
        long minimumPerCopy = (long) (blockSize * 0.2);

        // Make modifications and save off properties
        long originalFileLength = srcFile.length();
        long originalLastModified = srcFile.lastModified();

        FileInputStream is = null;
        FileOutputStream os = null;
        FileChannel src = null;
        FileChannel dst = null;
        try {
            is = new FileInputStream(srcFile);
            os = new FileOutputStream(dstFile, false);

            src = is.getChannel();
            dst = os.getChannel();

            long srcPosition = 0;
            long read = 0;
            long readZero = 0;
            long sleepCount = 0;
            // The loop runs until the length measured before copying is reached, so it does not
            // follow a file that keeps growing.
            do {

                jobStopped(job);

                throttle();

                // transferTo may move fewer bytes than requested, so the position advances by the
                // actual count.
                read = src.transferTo(srcPosition, blockSize, dst);

                if (read > 0) {
                    srcPosition += read;

                    job.incrementCompletedNumBytes(read);

                    // Notify listeners of changes
                    watcher.notify(job);

                    if (log.isTraceEnabled()) {
                        double rate = job.getRateInBytesPerSec();
                        String msg = MessageFormat.format("      {0} ({1}) of {2} ({3}) at {4}/s;     copyJobId={5,number,#}", job.getCompletedNumFiles(),
                                Formatter.getFileSizeString(job.getCompletedNumBytes()), job.getTotalNumFiles(), Formatter.getFileSizeString(job.getTotalNumBytes()),
                                Formatter.getFileSizeString((long) rate), job.getId());
                        log.trace(msg);
                    }

                    // Sleep for a bit if we are making little progress per block
                    if (srcPosition < originalFileLength && read < minimumPerCopy) {
                        sleepCount++;
                        if (sleepCount % 100 == 0) {
                            log.warn("File Copier is repeatedly sleeping for 100ms!");
                        }
                        LangUtils.sleep(100);
                    }

                } else {
                    // Our length may have changed

                    long currentFileLength = srcFile.length();

                    // On a zero-byte read, a source no longer than the current position ends the
                    // copy. Otherwise the read is retried after 100 ms, and the tenth zero-byte
                    // read fails the task. The counter is not reset by later successful reads.
                    if (srcPosition >= currentFileLength) {
                        break;
                    }

                    // Part of the file may not be readable yet,
                    // so we need to wait for it to come available for a bit
                    readZero += 1;
                    if (readZero >= 10) {
                        task.setError(Error.SYSTEM);
                        throw new CopyFailedException("Read failed more than once; aborting src copy: " + srcFile + " to " + dstFile, new Object[] { task, srcFile, dstFile });
                    }

                    LangUtils.sleep(100);
                }
            } while (srcPosition < originalFileLength);

            // Flushes file content (not metadata) to storage before the channels are closed.
            dst.force(false);

        } finally {
            IOUtil.close(src);
            IOUtil.close(is);
            IOUtil.close(dst);
            IOUtil.close(os);
        }

        jobStopped(job);
        throttle();

        // Reset properties that were originally in place
        dstFile.setLastModified(originalLastModified);

        // Compared after closing, so a source that changed size during the copy fails here unless
        // SKIP_VERIFY_BYTE_SIZE is set.
        if (!task.isOption(Option.SKIP_VERIFY_BYTE_SIZE) && dstFile.length() != srcFile.length()) {
            task.setError(Error.VERIFY_FAILED);
            throw new CopyFailedException("Unable to copy, verify byte size after copy failed (file size didn't match).", new Object[] { task, "srcFile=" + srcFile, "dstFile=" + dstFile });
        }

        boolean verified = false;

        if (task.isOption(Option.VERIFY)) {
            MD5Value dstMD5 = FileUtility.generateFileChecksum(dstFile);

            jobStopped(job);
            throttle();

            if (!srcMD5.equals(dstMD5)) {
                task.setError(Error.VERIFY_FAILED);
                throw new CopyFailedException("Unable to copy, verify after copy failed.", new Object[] { task, "srcFile=" + srcFile, "dstFile=" + dstFile });
            }

            verified = true;
            if (log.isTraceEnabled()) {
                log.trace("      VERIFIED! {}; copyJobId={}", dstFile, job.getId());
            }
        }

        // One file is counted only after all checks pass, recording whether it was MD5-verified.
        job.incrementCompletedNumFiles(1L, verified, false);
    }

    /**
     * Unlike copy, an existing destination directory counts as a conflict here, and the conflict
     * is resolved at once by renaming or deleting the destination during the copy phase. Skipped
     * sources only update statistics.
     */
    private void move(File srcFile, File tmpFile, File dstFile, CopyTask task, CopyJob job) throws Throwable {

        // We don't allow conflicts at the top level of a folder.
        if (isConflictDetected(srcFile, dstFile, task, job, true)) {
            task.setError(Error.FILE_ALREADY_EXISTS);
            throw new CopyFailedException("Unable to move, file already exists. " + dstFile.getAbsolutePath(), new Object[] { task, "conflict=" + dstFile.toString() });
        }

        if (!isConflictResolved(srcFile, dstFile, task, job)) {
            task.setError(Error.FILE_ALREADY_EXISTS);
            throw new CopyFailedException("Unable to resolve conflict, file already exists. " + dstFile.getAbsolutePath(), new Object[] { task, "conflict=" + dstFile.toString() });
        }

        if (skipSourceFile(srcFile, null, tmpFile, dstFile, task, job)) {
            // A skipped move leaves the source in place and counts it as done.
            copierUtil.updateJobStats(job, srcFile, true, true, this);
            return;
        }

        // Try to move the file directly to the temporary location
        boolean moved = false;
        // A rename is attempted only on the same volume; a successful one is put on the revert
        // list and followed by watcher.save().
        if (FileUtility.isSameVolume(srcFile, tmpFile)) {
            moved = srcFile.renameTo(tmpFile);
        }

        if (moved) {
            log.debug("FC:: Direct move of {} to {}; jobId={}", srcFile, tmpFile, job.getId());
            job.addMoveRevertTask(task);
            watcher.save();

            copierUtil.updateJobStats(job, tmpFile, true, false, this);
        } else {
            // Do copy/move
            copy(srcFile, tmpFile, dstFile, task, job);
            // A copied source is queued for deletion, so it is removed at commit and only when
            // DELETE is set.
            task.addToBeDeleted(srcFile);
        }
    }

    /**
     * Recursive worker for one item. A source equal to its destination is only counted. Otherwise
     * it hashes the source under VERIFY, fails on a detected conflict, and then recurses for
     * directories, counts a skip, or copies the file into tmpFile.
     */
    private void copy(File srcFile, File tmpFile, File dstFile, CopyTask task, CopyJob job) throws Throwable {
        // Paranoid check of input parameters
        if (srcFile == null || tmpFile == null || dstFile == null) {
            throw new InvalidParamException("All three paths are required", new Object[] { srcFile, tmpFile, dstFile });
        }
        // Paranoid check for equality.
        if (srcFile.equals(dstFile)) {
            // The statistics use the task's top-level source rather than this recursion level's
            // srcFile.
            File sourceFile = copierUtil.getSrcFile(task);

            copierUtil.updateJobStats(job, sourceFile, true, true, this);
            watcher.notify(job);
            return;
        }

        jobStopped(job);
        throttle();

        // The watcher is notified in finally only if the completed-file count changed during this
        // call.
        int originalNumFiles = job.getCompletedNumFiles();
        if (log.isTraceEnabled()) {
            log.trace("FC:: Copy {} to {} through {}; copyJobId={}", srcFile, dstFile, tmpFile, job.getId());
        }

        try {
            // Generate source file's md5 checksum (if we are using it)
            MD5Value srcMD5 = (task.isOption(Option.VERIFY)) ? FileUtility.generateFileChecksum(srcFile) : null;

            jobStopped(job);
            throttle();

            // Check for conflict
            if (isConflictDetected(srcFile, dstFile, task, job, false)) {

                if (log.isTraceEnabled()) {
                    log.trace("      CONFLICT with {}", dstFile);
                }

                task.setError(Error.FILE_ALREADY_EXISTS);
                throw new CopyFailedException("Unable to copy, file already exists. " + dstFile.getAbsolutePath(), new Object[] { task, "conflict=" + dstFile.toString() });
            }

            // Actually copy the file/dir now
            if (FileUtility.isDirectory(srcFile)) {
                copyDirectory(srcFile, tmpFile, dstFile, task, job);
            } else if (skipSourceFile(srcFile, srcMD5, tmpFile, dstFile, task, job)) {
                copierUtil.updateJobStats(job, srcFile, true, true, this);
            } else {
                copyFile(srcFile, srcMD5, tmpFile, task, job);
            }

        } catch (Throwable e) {
            throw e;
        } finally {
            // Check to see if we've finished (or failed) on another file
            // (we don't want to notify as a means of normal operation
            if (originalNumFiles != job.getCompletedNumFiles()) {
                watcher.notify(job);
            }
        }

    }

    // /////////////////////////////////////////////////////////////////////////
    // Exceptions
    // /////////////////////////////////////////////////////////////////////////

    public class CopyFailedException extends DebugException {
        /**
         * CopyFailedException is an inner class, so each instance is tied to the FileCopier that
         * created it.
         */
        private static final long serialVersionUID = 1L;

        public CopyFailedException() {
        }

        public CopyFailedException(String message, Object[] objects) {
            super(message, objects);
        }

        public CopyFailedException(String message, Throwable cause, Object[] objects) {
            super(message, cause, objects);
        }

        public CopyFailedException(String message, Throwable cause) {
            super(message, cause);
        }

        public CopyFailedException(String message) {
            super(message);
        }
    }

    /**
     * Thrown for both cancel and pause; copy(CopyJob) tells them apart through job.isCanceled().
     */
    public static class StoppedException extends DebugException {
        private static final long serialVersionUID = -5857323637582345991L;

    }

    /**
     * Thrown only by calculate, after it has set NO_FREE_SPACE on the task; copy(CopyJob) then
     * reverts and does not restart the job.
     */
    public static class OutOfSpaceException extends DebugException {
        private static final long serialVersionUID = -864180667144496199L;
    }

    /**
     * Mutable totals filled by calculateFile across all tasks of one calculate call; bytes is what
     * the free-space check compares against.
     */
    public static class FileCounter {
        public long bytes = 0;
        public int files = 0;
    }
}
