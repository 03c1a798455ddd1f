package com.renrilin.backup.save;

import com.renrilin.bplusj.BplusTreeCleared;
import com.renrilin.exception.DebugException;
import com.renrilin.io.path.FileId;
import com.renrilin.lang.Bool;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Stopwatch;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wraps a file todo set for one backup set, keeps its stats up to date and synchronizes access to it.
 */
public class BackupFileTodoSet {
    private static final Logger log = LoggerFactory.getLogger(BackupFileTodoSet.class);

    public static interface Handler {
        public void rescan(Long backupSetId);
    }

    private final Long backupSetId;
    private final long guid;
    private final String cachePath;

    private final BackupStatsManager statsMgr;
    private final FileTodoSet fileTodoSet;
    private final Handler handler;

    /**
     * Starts true, so a set that is never loaded can finish its tasks once it is empty.
     */
    private AtomicBoolean doneLoadingFiles = new AtomicBoolean(true);
    private AtomicBoolean doneLoadingTasks = new AtomicBoolean();

    private final Set<FileId> inFlightTodos = new HashSet<FileId>();
    private long waitDelayForMoreTodos = 5000L;

    public BackupFileTodoSet(Long backupSetId, long guid, String cachePath, BackupStatsManager statsMgr, Handler handler) {
        this.backupSetId = backupSetId;
        this.guid = guid;
        this.cachePath = cachePath;
        this.statsMgr = statsMgr;
        this.handler = handler; // may be null

        // The file path is cacheDir/cpft<backupSetId>_<guid>, so each backup set and guid has its
        // own file.
        this.fileTodoSet = new FileTodoSet(getFileTodoSetPath());

        try {
            open();
            this.statsMgr.setFileTodoSetInfo(backupSetId, fileTodoSet);
        } catch (IOException e) {
            DebugException d = new DebugException(msg("Exception opening BackupFileTodoSet! " + e), e);
            log.warn(d.getMessage(), d);
        }
    }

    /**
     * Set the wait time delay
     * 
     * @param waitDelayForMoreTodos the number of milliseconds
     */
    @VisibleForTesting
    void setWaitDelayForMoreTodos(long waitDelayForMoreTodos) {
        this.waitDelayForMoreTodos = waitDelayForMoreTodos;
    }

    public Long getBackupSetId() {
        return backupSetId;
    }

    private String getFileTodoSetPath() {
        return ftsName("cpft");
    }

    private String ftsName(String prefix) {
        return cachePath + "/" + prefix + backupSetId + "_" + guid;
    }

    public synchronized void open() throws IOException {
        try {
            fileTodoSet.open();
        } catch (BplusTreeCleared e) {
            DebugException d = new DebugException(msg("The file todo set was cleared...rescan!" + e), e);
            log.warn(d.getMessage(), d);
            if (handler != null) {
                handler.rescan(getBackupSetId());
            }
            // The handler is asked to rescan before the second open. A failure on that second open
            // is passed to the caller.
            fileTodoSet.open();
        }
    }

    /**
     * Closes and clears the file todo set, drops its stats and deletes its file.
     */
    public synchronized void delete() {
        try {
            log.info(msg("Deleting backup file todo set."));

            // Order matters: close, then clear the in-flight set and stats, then drop the stats
            // before deleting the file.
            close();
            clear();
            statsMgr.deleteFileTodoStats(getBackupSetId());
            fileTodoSet.delete();
        } catch (Exception e) {
            DebugException d = new DebugException(msg("Exception deleting. " + e), e);
            log.warn(d.getMessage(), d);
        }
    }

    public synchronized void clear() throws IOException {
        fileTodoSet.clear();
        inFlightTodos.clear();
        statsMgr.resetFileTodoStats(getBackupSetId());
    }

    public synchronized void close() {
        fileTodoSet.close();
    }

    public synchronized void copy(FileTodoSet anotherFileTodoSet) throws IOException {
        // Loading flags are raised first so getNextFileTodo does not report done while the copy
        // runs.
        startLoading();
        clear();
        fileTodoSet.copyFromAnother(anotherFileTodoSet);
        statsMgr.setFileTodoSetInfo(backupSetId, fileTodoSet);
        doneLoading();
    }

    /**
     * Adds the given file todo index to this file todo set and updates the stats. If an index for the same file already
     * exists and differs from the given one, its stats are replaced by those of the given one.
     */
    public synchronized void addFileTodoIndex(FileTodoIndex fileTodoIndex) throws IOException {
        FileTodoIndex existingIndex = fileTodoSet.addFileTodoIndex(fileTodoIndex);
        if (existingIndex != null) // if found existing index
        {
            // The set gives back the same instance when nothing was replaced; only a different
            // instance has its stats swapped, so nothing is counted twice.
            if (fileTodoIndex != existingIndex) { // if replaced with new instance
                statsMgr.removeFileTodoIndex(backupSetId, existingIndex);
                statsMgr.addFileTodoIndex(backupSetId, fileTodoIndex);
            }
        } else {
            statsMgr.addFileTodoIndex(backupSetId, fileTodoIndex);
        }

        notifyAll();
    }

    /**
     * Removes the given file todo from the in-flight set and the file todo set.
     */
    public synchronized void removeInProgressFileTodo(FileTodo fileTodo) throws IOException {
        FileId fileId = fileTodo.getFileTodoIndex().getFileId();

        // remove from in-flight
        inFlightTodos.remove(fileId);

        // remove from file todo set
        boolean removed = fileTodoSet.removeFileTodoIndex(fileId);
        // remove from stats
        if (removed) {
            statsMgr.removeInProgressFileTodo(backupSetId, fileTodo);
        }
    }

    /**
     * Returns the next {@link FileTodoIndex}, given one that has already been retrieved. If given parameter is null, the
     * first file todo index is retrieved; at the end of the set it wraps around to the head. Todos already in flight are
     * not returned again.
     * 
     * @param lastFileTodoIndex The last retrieved file todo index - may be null.
     * @return An instance of {@link FileTodoIndex}, or null if there is none to hand out right now or loading is done.
     * @throws IOException
     */
    public synchronized FileTodoIndex getNextFileTodo(FileTodoIndex lastFileTodoIndex) throws IOException {
        // if we are not done with setting up...AND...
        // if there are todos (a todo may not be returned due to being in flight)
        if (!doneLoadingTasks.get()) {
            if (fileTodoSet.getNumTodos() > 0) {
                FileTodoIndex fti = fileTodoSet.getNextFileTodo(lastFileTodoIndex);
                // handle end of list...return the head if we hit the end
                if (fti == null) {
                    fti = fileTodoSet.getNextFileTodo(null);
                }
                if (fti != null) {
                    FileId todoFileId = fti.getFileId();

                    // if not in progress, add returned todo to in progress set
                    // and return it. This prevents a second scan of the set.
                    if (!inFlightTodos.contains(todoFileId)) {
                        inFlightTodos.add(todoFileId);
                        return fti;
                    }
                }
            }

            //
            // at this point, there are no todos to return, so now set or check
            // if there are no more to backup...
            //
            if (doneLoadingFiles.get()) // if we are done loading files
            {
                // set that we are done loading tasks
                // and if the doneLoadingTasks was set by this check
                // then return null...
                if (doneLoadingTasks.compareAndSet(false, true)) {
                    return null;
                }
            }
        }

        // nothing to return yet, so wait a little while for new todos to show up

        try {
            Stopwatch st = new Stopwatch();
            // Held lock is released while waiting; addFileTodoIndex or wakeup ends the wait early.
            this.wait(waitDelayForMoreTodos);
            if (log.isTraceEnabled()) {
                log.trace("removeNextFileTodo...waited(ms): " + st.stop());
            }
        } catch (InterruptedException e) {
            // Clears the interrupt flag, so an interrupt is swallowed and the caller just gets
            // null.
            Thread.interrupted();
        }
        return null;
    }

    public synchronized void wakeup() {
        this.notifyAll();
    }

    /**
     * Not synchronized; the atomics keep each flag visible, but the two sets are not one atomic
     * step.
     */
    public void startLoading() {
        doneLoadingFiles.set(false);
        doneLoadingTasks.set(false);
    }

    public void doneLoading() {
        doneLoadingFiles.set(true);
    }

    public boolean isDoneLoading() {
        return doneLoadingFiles.get() && doneLoadingTasks.get();
    }

    public synchronized void backupStarted() {
        // Only the tasks flag resets, so a new run can finish once the loading already done is
        // followed by an empty set.
        doneLoadingTasks.set(false);
        // Synchronized, as inFlightTodos is a plain HashSet used under the lock elsewhere.
        inFlightTodos.clear();
    }

    public synchronized void backupStopped() {
        inFlightTodos.clear();
    }

    private String msg(String msg) {
        return "FTSM::" + guid + "; " + msg;
    }

    @VisibleForTesting
    int getNumberOfTodos() {
        return fileTodoSet.getNumTodos();
    }

    @VisibleForTesting
    int getNumberOfInflightTodos() {
        return inFlightTodos.size();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("BackupFileTodoSet[");
        sb.append("backupSetId=").append(backupSetId);
        sb.append(", guid=").append(guid);
        sb.append(", doneLoadingFiles=").append(Bool.toChar(doneLoadingFiles.get()));
        sb.append(", doneLoadingTasks=").append(Bool.toChar(doneLoadingTasks.get()));
        sb.append(", ").append(fileTodoSet);
        sb.append("]");
        return sb.toString();
    }

}
