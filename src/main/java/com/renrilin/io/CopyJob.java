/*
 * Tracks one copy job as an ordered list of CopyTask entries, with a job-level error, progress
 * counters and run state. Progress enters through incrementCompletedNumBytes and
 * incrementCompletedNumFiles; the first feeds a Counter that supplies the rate, which
 * getRateInBytesPerSec and getDurationInMillis then read. Running depends on a nonzero start time
 * set by start and cleared by stop and cancel; that time and the counter are transient, so a
 * deserialized job reads as not running until started again. Identity, hashing and ordering rest
 * only on the id.
 */
package com.renrilin.io;

import com.renrilin.queue.IJob;
import com.renrilin.utils.Counter;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.RoundSafe;
import com.renrilin.utils.Time;
import com.renrilin.utils.UniqueId;

import java.io.File;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Holds the tasks of a copy job and tracks statistics about its progress (completed files and bytes, rate, pause and duration).
 */
public class CopyJob implements Serializable, IJob {
    private static final long serialVersionUID = -3423220605335054289L;

    /**
     * The interval we are using to figure out rate
     */
    private static final long RATE_INTERVAL = 5000L;
    /**
     * The number of samples to average to get our rate
     */
    private static final int NUM_FOR_AVERAGE = 30;

    /**
     * Either generated by UniqueId in the no-argument constructor or supplied by the caller, and
     * used alone by equals, hashCode and compareTo.
     */
    private final long id;

    public enum Option {
        COPY, MOVE, CONFLICT_ERROR, CONFLICT_IGNORE, CONFLICT_OVERWRITE, CONFLICT_RENAME_DST, INCREMENTAL_COPY, SKIP_ON_FILE_SIZE, SKIP_ON_LAST_MODIFIED, SKIP_ON_MD5_ALL_FILES, SKIP_ON_MD5_SMALL_FILES, DELETE,
        SKIP_VERIFY_BYTE_SIZE, VERIFY, SKIP_CAPACITY_CHECK
    }

    public enum Error {
        /**
         * In CopyTask, NONE means no error; at job level, null means no error.
         */
        NONE, FILE_NOT_FOUND, DESTINATION_NOT_FOUND, DESTINATION_NOT_DIRECTORY, DESTINATION_UNAVAILABLE, NO_FREE_SPACE, FILE_ALREADY_EXISTS, VERIFY_FAILED, DRIVE_PATH_ALREADY_USED, SYSTEM
    }

    /**
     * Returned live by getTasks, so callers can change it; task order decides which error
     * getFirstError reports.
     */
    private final List<CopyTask> tasks = new ArrayList<CopyTask>();
    /**
     * Kept in execution order by the caller; getMoveRevertTasks hands out a copy, so the list
     * changes only through the methods here.
     */
    private final List<CopyTask> moveRevertTasks = new ArrayList<CopyTask>();

    private Error error;
    private String name;

    /**
     * Transient, so it is 0 after deserialization and isRunning then returns false.
     */
    private transient long startedInMillis = 0;

    private boolean done = false;
    private boolean canceled = false;
    /**
     * Holds the time the job was paused, and 0 when it is not paused.
     */
    private long pausedInMillis = 0;

    private long totalNumBytes;
    private int totalNumFiles;

    private long completedNumBytes;
    private int completedNumFiles;
    private int verifiedNumFiles;
    private int skippedNumFiles;

    /**
     * The last rate read from the counter; it is serialized even though the counter is not.
     */
    private double rateInBytesPerSec = 0;

    /**
     * Deserialization skips this initializer and leaves the field null, so access goes through
     * getRateCounter, which recreates it.
     */
    private transient Counter rateCounter = new Counter(RATE_INTERVAL, NUM_FOR_AVERAGE);

    public CopyJob() {
        id = UniqueId.generateId();
    }

    public CopyJob(long id) {
        this.id = id;
    }

    public CopyJob(String source, String destination) {
        this(source, destination, new Option[0]);
    }

    public CopyJob(String source, String destination, Option... options) {
        this();
        this.add(source, destination, options);
    }

    public CopyJob(CopyTask task) {
        this();
        this.add(task);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    private Counter getRateCounter() {
        if (rateCounter == null) {
            rateCounter = new Counter(RATE_INTERVAL, NUM_FOR_AVERAGE);
        }
        return rateCounter;
    }

    /**
     * Add a task that can be used to revert a move action. Place these tasks in the order of execution.
     * 
     * @param task
     */
    public void addMoveRevertTask(CopyTask task) {
        moveRevertTasks.add(task);
    }

    public void removeMoveRevertTask(CopyTask task) {
        moveRevertTasks.remove(task);
    }

    public List<CopyTask> getMoveRevertTasks() {
        return new ArrayList<CopyTask>(moveRevertTasks);
    }

    public void clearMoveRevertTasks() {
        moveRevertTasks.clear();
    }

    /**
     * The job has an error or at least one task is in error
     * 
     * @return boolean
     */
    public boolean isError() {
        // a job specific error ?
        if (error != null) {
            return true;
        }
        // else, a task error ?
        for (CopyTask task : tasks) {
            if (task.isError()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Set the job level error.
     * 
     * @param error
     */
    public void setError(Error error) {
        this.error = error;
    }

    /**
     * Get the job level error, or else the error from the first task having an error.
     * 
     * @return Error
     */
    public Error getFirstError() {
        // a job specific error ?
        if (error != null) {
            return error;
        }
        // else, a task error ?
        for (CopyTask task : tasks) {
            if (task.isError()) {
                return task.getError();
            }
        }
        return Error.NONE;
    }

    /**
     * Adds a file to be copied to this object.
     * 
     * @param source
     *            source file name
     * @param destination
     *            destination directory OR file name
     * @param options
     *            options for the copy
     */
    public void add(String source, String destination, Option... options) {
        CopyTask task = new CopyTask(source, destination, options);
        add(task);
    }

    /**
     * Adds a task to this bean.
     * 
     * @param task
     */
    public void add(CopyTask task) {
        tasks.add(task);
    }

    public List<CopyTask> getTasks() {
        return tasks;
    }

    /**
     * gets the first task if there is one, otherwise null.
     */
    public CopyTask getFirstTask() {
        if (LangUtils.hasElements(tasks)) {
            return tasks.get(0);
        }
        return null;
    }

    public void reset() {

        // Reset everything
        totalNumBytes = 0;
        totalNumFiles = 0;
        completedNumBytes = 0;
        completedNumFiles = 0;
        verifiedNumFiles = 0;
        skippedNumFiles = 0;

        moveRevertTasks.clear();
    }

    public long getPausedInMillis() {
        return pausedInMillis;
    }

    public void setPausedInMillis(long pausedInMillis) {
        this.pausedInMillis = pausedInMillis;
    }

    /**
     * A rough estimate of the remaining time, based on the current rate and the bytes still to copy. Returns 0 when there is nothing to
     * copy or the job is not running.
     */
    public long getDurationInMillis() {
        // Example: 10,000,000 total bytes, 4,000,000 done and a rate of 2,000,000 B/s give 3
        // seconds, or 3000 ms. Seconds are truncated before the multiply, so 3.9 s also gives
        // 3000.
        if (getTotalNumBytes() == 0) {
            return 0;
        }

        // NOT running
        if (!isRunning()) {
            return 0;
        }

        double rate = getRateInBytesPerSec();
        long todoBytes = getTotalNumBytes() - getCompletedNumBytes();
        long seconds = (long) (todoBytes / rate);
        long millis = seconds * 1000L;
        return millis;
    }

    @Override
    public long getId() {
        return id;
    }

    /**
     * Returns the rate at which things are copied, in bytes/sec. Returns 0 when not running or nothing has been completed.
     * 
     * @return double
     */
    public double getRateInBytesPerSec() {
        if (isRunning() && completedNumBytes >= 1) {
            return rateInBytesPerSec;
        } else {
            return 0;
        }
    }

    public String getRateForLogging() {
        // Reads the raw field, so unlike getRateInBytesPerSec it reports the last rate even when
        // the job is not running.
        final double megaBytesPerSecond = RoundSafe.round(rateInBytesPerSec / 1E06, 10.0); // divide by 1M
        return rateInBytesPerSec + "B/s (" + megaBytesPerSecond + "MB/s)";
    }

    public long getTotalNumBytes() {
        return totalNumBytes;
    }

    public void setTotalNumBytes(long totalNumBytes) {
        this.totalNumBytes = totalNumBytes;
    }

    public int getTotalNumFiles() {
        return totalNumFiles;
    }

    public void setTotalNumFiles(int totalNumFiles) {
        this.totalNumFiles = totalNumFiles;
    }

    public long getCompletedNumBytes() {
        return completedNumBytes;
    }

    public void incrementCompletedNumBytes(long bytes) {
        // The first bytes of a run reset the counter, so samples from an earlier run do not skew
        // the new rate.
        if (completedNumBytes == 0) {
            getRateCounter().reset();
        }
        completedNumBytes += bytes;
        // Samples carry wall-clock time, and the cached rate is refreshed on every call.
        getRateCounter().add(bytes, System.currentTimeMillis());
        rateInBytesPerSec = getRateCounter().getRate();
    }

    public int getCompletedNumFiles() {
        return completedNumFiles;
    }

    public int getVerifiedNumFiles() {
        return verifiedNumFiles;
    }

    public int getSkippedNumFiles() {
        return skippedNumFiles;
    }

    /**
     * The compound assignments narrow the long count into the int fields. One call may add the
     * same files to both verified and skipped.
     */
    public void incrementCompletedNumFiles(long files, boolean verified, boolean skipped) {
        this.completedNumFiles += files;
        if (verified) {
            this.verifiedNumFiles += files;
        }
        if (skipped) {
            this.skippedNumFiles += files;
        }
    }

    @Override
    public boolean isDone() {
        // A canceled job also counts as done.
        return done || canceled;
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Note, will return FALSE if done or canceled
     */
    @Override
    public boolean isPaused() {
        // Does not look at the start time, so a job that was never started can still report
        // paused.
        return !done && !canceled && this.pausedInMillis > 0L;
    }

    @Override
    public boolean isRunning() {
        return this.getStartedInMillis() > 0 && !done && !canceled;
    }

    @Override
    public void setPaused(boolean paused) {
        if (paused) {
            this.pausedInMillis = Time.getNowInMillis();
        } else {
            this.pausedInMillis = 0L;
        }
    }

    @Override
    public void start() {
        // Checked only when assertions are enabled; without them a paused job starts and stays
        // paused.
        assert !isPaused() : "Should not be able to start a paused CopyJob.";
        this.setStartedInMillis(Time.getNowInMillis());
        done = false;
        canceled = false;
    }

    @Override
    public void stop(boolean doneit) {
        // Clearing the start time is what makes isRunning false.
        this.setStartedInMillis(0L);
        done = doneit;
        canceled = false;
    }

    @Override
    public void cancel() {
        // The order matters: stop resets canceled to false, so canceled must be set afterwards.
        stop(true);
        canceled = true;
    }

    public int compareTo(CopyJob o) {
        // Compares explicitly, not by subtracting, so very large or negative ids cannot overflow
        // the result.
        return (this.id < o.id ? -1 : (this.id == o.id ? 0 : 1));
    }

    @Override
    public int hashCode() {
        // Folds the long the same way Long.hashCode does, so a job and a Long of its id hash
        // alike.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof CopyJob) {
            CopyJob other = (CopyJob) obj;
            return this.id == other.id;
        } else if (obj instanceof Long) {
            return this.id == ((Long) obj).longValue();
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder();
        // <copyjob #>
        buffer.append(this.getClass().getSimpleName()).append("@").append(this.hashCode()).append("[ ");
        buffer.append("copyJobId=").append(this.id);

        if (this.isRunning()) {
            buffer.append(", RUNNING");
        }
        if (this.done) {
            buffer.append(", DONE");
        }
        if (this.canceled) {
            buffer.append(", CANCELED");
        }
        if (this.isPaused()) {
            buffer.append(", PAUSED");
        }
        // Duration is computed twice and is positive only while running with a nonzero rate.
        if (this.getDurationInMillis() > 0L) {
            buffer.append(", dur=").append(Time.getLoggingElapsedTimeShortString(this.getDurationInMillis()));
        }

        // completed
        buffer.append(MessageFormat.format(", completed: {0}/{1}/{2} files, {3} out of {4} files, {5}", this.completedNumFiles,
                this.verifiedNumFiles, this.skippedNumFiles, Formatter.getFileSizeString(this.completedNumBytes), this.totalNumFiles,
                Formatter.getFileSizeString(this.totalNumBytes)));

        // list tasks
        if (!this.tasks.isEmpty()) {
            buffer.append(". [ ");
            boolean first = true;
            for (CopyTask task : this.tasks) {
                if (!first) {
                    buffer.append(", ");
                }
                buffer.append(task.toString());
                first = false;
            }
            buffer.append(" ]");
        }

        buffer.append(" ]");
        return buffer.toString();
    }

    /**
     * The time that the job started in milliseconds.
     * 
     * @param startedInMillis
     */
    public void setStartedInMillis(long startedInMillis) {
        this.startedInMillis = startedInMillis;
    }

    /**
     * See setStartedInMillis
     */
    public long getStartedInMillis() {
        return this.startedInMillis;
    }

    public static class CopyTask implements Serializable {
        private static final long serialVersionUID = -3353128262928430744L;

        private final String source;
        private final String destination;
        private String name;
        /**
         * An EnumSet, so an option given twice is stored once.
         */
        private final Set<Option> options = EnumSet.noneOf(Option.class);

        /**
         * Starts as NONE; isError treats both null and NONE as no error.
         */
        private Error error = Error.NONE;
        /**
         * Returned live by getToBeDeleted, in insertion order.
         */
        private final List<File> toBeDeleted = new LinkedList<File>();

        public CopyTask(String source, String destination, Option... options) {
            this.source = source;
            this.destination = destination;
            for (Option o : options) {
                this.options.add(o);
            }
        }

        public String getSource() {
            return source;
        }

        public String getDestination() {
            return destination;
        }

        public boolean isOption(Option o) {
            return options.contains(o);
        }

        public boolean isError() {
            return error != null && !error.equals(Error.NONE);
        }

        public Error getError() {
            return error;
        }

        public void setError(Error error) {
            this.error = error;
        }

        public List<File> getToBeDeleted() {
            return toBeDeleted;
        }

        public void addToBeDeleted(File file) {
            toBeDeleted.add(file);
        }

        public void addToBeDeleted(List<File> files) {
            toBeDeleted.addAll(files);
        }

        @Override
        public String toString() {
            final StringBuilder buffer = new StringBuilder("Task: ");
            buffer.append(this.source).append(" to ").append(this.destination);
            // The name is appended only when LangUtils.hasValue accepts it.
            if (LangUtils.hasValue(name)) {
                buffer.append("/").append(this.name);
            }

            if (isError()) {
                buffer.append(" ERROR=").append(this.error.toString());
            }

            return buffer.toString();
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

    }
}
