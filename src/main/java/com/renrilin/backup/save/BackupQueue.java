package com.renrilin.backup.save;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupClient;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.event.OutOfMemoryEvent;
import com.renrilin.backup.event.backup.FileBackupDoneEvent;
import com.renrilin.backup.event.backup.FileRemoveDoneEvent;
import com.renrilin.backup.event.manifest.ErrorRescanEvent;
import com.renrilin.backup.exception.QueueNotRunning;
import com.renrilin.backup.handler.BackupEnv;
import com.renrilin.backup.handler.BackupHandler;
import com.renrilin.backup.handler.rule.BackupRuleFactory;
import com.renrilin.backup.handler.rule.IBackupRule;
import com.renrilin.backup.manifest.BackupClientProperties;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.ClientManifest2;
import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.HashStrategyHandler;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.message.backup.DeleteBackupFileMessage;
import com.renrilin.backup.message.backup.RemoveBackupFileMessage;
import com.renrilin.backup.message.backup.SaveBackupDataMessage;
import com.renrilin.backup.message.backup.SaveBackupFileMessage;
import com.renrilin.backup.save.delta.DeltaBlockStats;
import com.renrilin.backup.save.delta.IDeltaBlocksContext;
import com.renrilin.backup.save.task.BackupDataTask;
import com.renrilin.backup.save.task.DeleteTask;
import com.renrilin.backup.save.task.FileVersionTask;
import com.renrilin.backup.save.task.RemoveTask;
import com.renrilin.backup.save.task.SaveTask;
import com.renrilin.backup.save.task.Task;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.ControlException;
import com.renrilin.io.DataFileClosedException;
import com.renrilin.io.DataFileIOException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.path.FileId;
import com.renrilin.lang.Bool;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.MessageException;
import com.renrilin.nio.SharedMemory;
import com.renrilin.nio.SharedMemoryBuffer;
import com.renrilin.os.RootPaths;
import com.renrilin.os.file.FileStat;
import com.renrilin.os.metadata.IMetadataHandler;
import com.renrilin.os.metadata.MetadataServices;
import com.renrilin.os.win.vss.IVolumeShadowSet;
import com.renrilin.os.win.vss.VolumeShadowFile;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.Os;
import com.renrilin.utils.SizedMap;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.ThrottlerManager;
import com.renrilin.utils.UniqueTimestamp;
import com.twmacinta.util.MD5;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.Level;

public class BackupQueue {
    /*-[ Constants ]---------------------------------------------------------------------------*/

    private static final Logger log = LoggerFactory.getLogger(BackupQueue.class);

    /*-[ Instance Variables ]------------------------------------------------------------------*/

    private final BackupClient target;
    private final BackupManager bm;
    private final IMetadataHandler metadataHandler;
    private final BackupStatsManager statsMgr;
    /**
     * Guarded by its own monitor. A set exists here from addBackupFileTodoSet until
     * deleteBackupFileTodoSet, and getBackupFileTodoSet fails for any id that is not present.
     */
    private final HashMap<Long, BackupFileTodoSet> backupFileTodoSets = new HashMap<Long, BackupFileTodoSet>();
    private final BackupFileTodoSet.Handler todoSetHandler;
    /**
     * Tasks are added at the tail by addTask and taken from the head by removeNextTask, always
     * under this list's monitor. Since only the TaskWorker takes tasks, entries run in the order
     * they were queued.
     */
    private final LinkedList<Task> tasks = new LinkedList<Task>();
    private final RetrySet retrySet = new RetrySet();
    /**
     * Read and written only while holding the target's monitor. SaveControl.check reads it to
     * abort a save in progress once a stop has been requested.
     */
    private boolean running; // indicates whether we're trying to be running...
    private BackupStopCode stopReasonCode = BackupStopCode.NONE;
    /**
     * True between scanStarted and scanDone. fileCheckDone uses it to leave doneLoading to
     * scanDone.
     */
    private boolean scanning; // indicates whether we're currently running a scan
    private TodoWorker todoWorker;
    private TaskWorker taskWorker;
    /**
     * Created in backupStarted and set to null by closeEnv. Readers such as addNewBlock copy it to
     * a local so it cannot turn null between the check and the use.
     */
    private BackupEnv env;
    private BackupHandler todoBackupHandler; // for canceling the current block when we go !running
    /**
     * Progress throttling state used by sendProgress. backupStarted resets it at the start of each
     * run.
     */
    private double lastCompletionRatio;
    private long lastSendProgressTimestamp;
    private long lastSendToAuthorityTimestamp;
    private ParentCache parentCache = new ParentCache();
    private Manifests manifests = new Manifests();
    private final ThrottlerManager.ThrottlerInstance throttlerInstance;
    private final RootPaths roots;
    /**
     * Source of the timestamps for new save versions and delete marks.
     */
    private final UniqueTimestamp ut = new UniqueTimestamp();

    /*-[ Construction ]------------------------------------------------------------------------*/

    /**
     * Construct a new BackupQueue for the specified BackupClient
     */
    public BackupQueue(BackupClient target) {
        this.target = target;
        this.bm = target.getBackupManager();
        this.metadataHandler = MetadataServices.getInstance().getHandler();
        // Wraps the target's own stats object, so both this class and the target see the same
        // counters.
        this.statsMgr = new BackupStatsManager(this.target.getStats());
        this.roots = bm.getRoots();
        // Both workers are only created here; startBackup starts them once each reports it is
        // stopped.
        todoWorker = new TodoWorker();
        taskWorker = new TaskWorker();
        throttlerInstance = target.getThrottlerInstance();
        todoSetHandler = new BackupFileTodoSet.Handler() {
            @Override
            public void rescan(Long backupSetId) {
                target.sendEvent(new ErrorRescanEvent(target, backupSetId));
            }
        };
    }

    /*-[ Public Interface ]--------------------------------------------------------------------*/

    public void addBackupFileTodoSet(Long backupSetId, FileTodoSet anotherFileTodoSet) throws IOException {
        // Registers a new set for the id. When a source set is given, clearFileTodos runs before
        // the copy so that the copy starts from an empty set with no stale tasks, retries or
        // parent cache. clearFileTodos needs the set to be registered already, which is why
        // registration comes first.
        BackupFileTodoSet set = addBackupFileTodoSet(backupSetId);
        if (anotherFileTodoSet != null) {
            log.info(msg("addBackupFileTodoSet backupSetId=" + backupSetId + ", toCopy=" + anotherFileTodoSet));
            clearFileTodos(backupSetId);
            set.copy(anotherFileTodoSet);
        }
    }

    private BackupFileTodoSet addBackupFileTodoSet(Long backupSetId) {
        // The cache path is read from the config each time a set is created, so a changed setting
        // applies to sets created later.
        String cachePath = target.getBackupManager().getConfig().cachePath.getValue();
        final BackupFileTodoSet set = new BackupFileTodoSet(backupSetId, target.getTargetId(), cachePath, statsMgr,
                todoSetHandler);
        synchronized (backupFileTodoSets) {
            // Only checked with assertions enabled; without them a duplicate id silently replaces
            // the earlier set.
            assert !backupFileTodoSets.containsKey(backupSetId);
            backupFileTodoSets.put(backupSetId, set);
        }
        return set;
    }

    /**
     * Removes the set under the lock but deletes it outside the lock, so a slow delete does not
     * block other lookups. An unknown id is a no-op.
     */
    public void deleteBackupFileTodoSet(Long backupSetId) {
        BackupFileTodoSet removed;
        synchronized (backupFileTodoSets) {
            removed = backupFileTodoSets.remove(backupSetId);
        }
        if (removed != null) {
            removed.delete();
        }
    }

    /**
     * Callers throughout rely on this throwing an unchecked exception for an unregistered id
     * rather than returning null.
     */
    private BackupFileTodoSet getBackupFileTodoSet(Long backupSetId) {
        BackupFileTodoSet set;
        synchronized (backupFileTodoSets) {
            set = backupFileTodoSets.get(backupSetId);
            if (set == null) {
                throw new RuntimeException(msg("BackupSet MISSING for backupSetId=" + backupSetId));
            }
        }
        return set;
    }

    /**
     * Returns a snapshot copy so callers can iterate without holding the lock while sets are added
     * or removed.
     */
    private Collection<BackupFileTodoSet> getBackupFileTodoSets() {
        ArrayList<BackupFileTodoSet> list;
        synchronized (backupFileTodoSets) {
            list = new ArrayList<BackupFileTodoSet>(backupFileTodoSets.values());
        }
        return list;
    }

    public ThrottlerManager.ThrottlerInstance getThrottlerInstance() {
        return throttlerInstance;
    }

    /**
     * Try to stop if we're !running, and CLOSE all sets
     */
    public void close() {
        // Stops the workers first so that no worker is still using a set while the sets are being
        // closed.
        stopBackup(BackupStopCode.CLOSED);
        for (BackupFileTodoSet set : getBackupFileTodoSets()) {
            set.close();
        }
    }

    public Collection<File> getRetryFiles() {
        return retrySet.getFiles();
    }

    /**
     * The retry set is shared by all backup sets, so every retry file is dropped, while only the
     * given set's retry count in the stats is reset.
     */
    public void clearRetries(Long backupSetId) {
        retrySet.clear();
        statsMgr.clearRetries(backupSetId);
    }

    /**
     * Starts both workers for the given set, first waiting for the workers of a previous run to stop.
     */
    public void startBackup(Long backupSetId) throws IOException {
        // Holds the target's monitor for the whole start. Each wait in waitToStopWhileStarting
        // releases that monitor, so stopping workers can enter their synchronized(target) blocks
        // and call notifyAll.
        assert backupSetId != null;
        synchronized (target) {
            log.info(msg("startBackup. backupSetId=" + backupSetId));
            if (!running) {
                // Looked up before the loop, so an unknown id fails before any worker is touched.
                BackupFileTodoSet todoSet = getBackupFileTodoSet(backupSetId);
                int count = 0;
                // Loops until both workers report stopped from a previous run. Each pass that
                // finds one still running asks both to stop again and waits up to five seconds.
                while (!running) {
                    if (todoWorker.isStopped() && taskWorker.isStopped()) {
                        // The flag is set before the workers start, so SaveControl.check in the
                        // new run sees the queue as running.
                        running = true;
                        stopReasonCode = BackupStopCode.NONE;
                        // The set must be open before either worker starts reading from it.
                        todoSet.open();
                        todoWorker.start(todoSet);
                        taskWorker.start(todoSet);
                        log.debug(msg("BackupQueue started for backupSetId=" + backupSetId + "..."));
                    } else {
                        waitToStopWhileStarting(count);
                        ++count;
                    }
                }
            } else {
                log.debug(msg("BackupQueue backup is already running. backupSetId=" + backupSetId));
            }
        }
    }

    /**
     * Called only from startBackup while the target's monitor is held, which Object.wait requires.
     * The stop requests are repeated on every pass because a worker may have been started or woken
     * since the last request.
     */
    private void waitToStopWhileStarting(int count) {
        log.debug(msg("BackupQueue worker not stopped...waiting"));
        taskWorker.stop();
        todoWorker.stop();
        // Once the counter passes 6, after about seven five-second waits, any worker that is still
        // running is abandoned and replaced with a fresh instance so the new run can start.
        if (count > 6) { // ~30 secs
            if (!taskWorker.isStopped()) {
                DebugException d = new DebugException(msg("BackupQueue FAILED to start. TaskWorker didn't stop. Initializing new BackupWorker! "
                        + " ThreadDump:\n" + ThreadUtils.dumpThreads(true)));
                log.warn(d.getMessage(), d);
                taskWorker = new TaskWorker();
            }
            if (!todoWorker.isStopped()) {
                DebugException d = new DebugException(msg("BackupQueue FAILED to start. TodoWorker didn't stop. Initializing new BackupWorker! "
                        + " ThreadDump:\n" + ThreadUtils.dumpThreads(true)));
                log.warn(d.getMessage(), d);
                todoWorker = new TodoWorker();
            }
            count = 0;
        }
        try {
            // The wait ends early when TaskWorker.finish or backupStopped calls notifyAll on the
            // target.
            target.wait(5000); // just to prevent eating all the system resources while waiting or sending an event
        } catch (InterruptedException e) {
            // Clears the interrupt flag so that the next wait does not fail at once.
            Thread.interrupted();
        }
    }

    /**
     * Steps run in this order: clear the flag, ask both workers to stop, close the current save
     * handler and queued tasks, wait up to one second, then close the environment. Closing the
     * environment last gives the workers a chance to leave their current step before it
     * disappears. A second call finds running false and only logs.
     */
    public void stopBackup(BackupStopCode stopReasonCode) {
        synchronized (target) {
            if (running) {
                log.info(msg("Stopping save queue backup...stopReasonCode=" + stopReasonCode));
                running = false;
                this.stopReasonCode = stopReasonCode;
                taskWorker.stop();
                todoWorker.stop();
                closeHandlers();
                waitForStop(OneSecond); // waits for the workers to stop
                closeEnv();
                log.debug(msg("...BackupQueue stopped."));
            } else {
                log.debug(msg("BackupQueue already stopped."));
            }
        }
    }

    /**
     * Polls every 25 ms until both workers are stopped or waitTime has passed; with one second
     * that is about forty polls at most. A zero or negative wait returns at once.
     */
    private void waitForStop(long waitTime) {
        if (waitTime > 0) {
            long start = System.currentTimeMillis();
            long waited = 0;
            // wait while either idle loop has not detected stop request
            while ((!taskWorker.isStopped() || !todoWorker.isStopped()) && (waited = System.currentTimeMillis() - start) < waitTime) {
                ThreadUtils.delay(25);
            }
            if (finer()) {
                log.trace("...waited=" + waited);
            }
        }
    }

    /**
     * Reads the flag under the target's monitor so other threads see the value set by startBackup
     * and stopBackup.
     */
    public final boolean isRunning() {
        final boolean running;
        synchronized (target) {
            running = this.running;
        }
        return running;
    }

    public void clearFileTodos(Long backupSetId) {
        try {
            parentCache.clear();
            clearRetries(backupSetId);
            getBackupFileTodoSet(backupSetId).clear();
            clearTasks();
        } catch (IOException e) {
            DebugException d = new DebugException(msg("Exception in clearFileTodos() backupSetId=" + backupSetId
                    + ", " + e), e);
            log.warn(d.getMessage(), d);
        }
    }

    /**
     * The handler of each queued SaveTask is closed before the list is dropped; other task types
     * are simply discarded.
     */
    private void clearTasks() {
        synchronized (tasks) {
            if (!tasks.isEmpty()) {
                log.debug(msg("Clearing tasks - #tasks=" + tasks.size()));
                for (Task task : tasks) {
                    if (task instanceof SaveTask) {
                        ((SaveTask) task).closeHandler();
                    }
                }
                tasks.clear();
            }
        }
    }

    public void scanStarted(Long backupSetId) throws IOException {
        log.info(msg("scanStarted. backupSetId=" + backupSetId));
        BackupFileTodoSet set = getBackupFileTodoSet(backupSetId);
        set.open();
        set.startLoading();
        // Cleared once per scan so parent exclusions found earlier are checked again.
        parentCache.clear(); // once per backup is good
        scanning = true;
        // Scan stats start at zero files and zero bytes; scanDone later fills in the totals.
        statsMgr.updateScan(backupSetId, true, 0, 0);
    }

    public void scanDone(Long backupSetId, int numFiles, long numBytes) {
        log.info(msg("scanDone. backupSetId=" + backupSetId + ", numFiles=" + numFiles + ", numBytes=" + numBytes));
        doneLoading(backupSetId);
        scanning = false;
        statsMgr.updateScan(backupSetId, false, numFiles, numBytes);

        // The backup counts as complete only when at least one file has been backed up and none
        // remain. For example, zero backed up with zero remaining is not reported as complete.
        boolean backupComplete = false;
        int numFilesBackedUp = statsMgr.getStats().getNumFilesBackedUp();
        int numRemainingFilesToBackup = statsMgr.getStats().getFileTodoStats(backupSetId)
                .getNumRemainingFilesToBackup();
        if (numFilesBackedUp > 0 && numRemainingFilesToBackup == 0) {
            log.info(msg("Scan done and nothing to do, indicate backup complete - backupSetId=" + backupSetId
                    + ", stats=" + statsMgr));
            backupComplete = true;
        }
        // Always sends to the authority after a scan. The set id is passed only when the backup is
        // complete.
        target.updateAndSendBackupUsageStats(true, backupComplete, backupComplete ? backupSetId : null);

        // Closes only the calling thread's manifest, which is the one the scan used through
        // addFile.
        manifests.close();
    }

    /**
     * Like scanStarted, but without the scan flag or scan stats.
     */
    public void fileCheckStarted(Long backupSetId) throws IOException {
        BackupFileTodoSet set = getBackupFileTodoSet(backupSetId);
        set.open();
        set.startLoading();
    }

    public void fileCheckDone(Long backupSetId) {
        // scanDone already calls doneLoading while a scan is running, so this skips it to avoid a
        // second call.
        if (!scanning) { // scanDone() will call doneLoading()
            doneLoading(backupSetId);
        }
        manifests.close();
    }

    private void doneLoading(Long backupSetId) {
        getBackupFileTodoSet(backupSetId).doneLoading();
        // may not be any todos to add (so add loop won't wakeup worker), but may be waiting to indicate completion
        todoWorker.wakeup();
    }

    /**
     * The backup is done once the set has finished loading and the task list is empty.
     */
    private boolean isBackupDone(BackupFileTodoSet todoSet) throws IOException {
        if (!todoSet.isDoneLoading()) { // still waiting to add todos
            return false;
        }
        final boolean backupDone;
        synchronized (tasks) {
            backupDone = tasks.size() == 0;
        }
        return backupDone;
    }

    /**
     * Uses the calling thread's manifest. A parent with no manifest entry adds nothing.
     */
    public void addDeletedTree(Long backupSetId, FileId parentFileId) throws IOException, CryptoException {
        ClientManifest2 manifest = manifests.get();
        if (manifest != null) {
            SecureFileVersion entry = manifest.getFileManifest().getSecureBackupFileVersion(parentFileId);
            if (entry != null) {
                addDeleteFiles(getBackupFileTodoSet(backupSetId), manifest, entry);
            }
        }
    }

    /**
     * Decrypts the entry into a BackupFile with the backup ciphers and adds a delete index for it.
     * It then recurses depth-first into every child the manifest lists, so the recursion goes as
     * deep as the deleted tree.
     */
    private void addDeleteFiles(BackupFileTodoSet todoSet, ClientManifest2 manifest, SecureFileVersion entry) throws IOException,
            CryptoException {
        BackupFile backupFile = entry.getBackupFile().toBackupFile(bm.getBackupCiphers());
        addDeletedFileTodoIndex(todoSet, backupFile, entry.getVersion());
        // RECURSION via addDeleteFiles for all children
        Collection<SecureFileVersion> children = manifest.getFileManifest().getChildren(backupFile.getFileId());
        if (children != null && children.size() > 0) {
            for (SecureFileVersion child : children) {
                addDeleteFiles(todoSet, manifest, child);
            }
        }
    }

    public boolean addDeletedFileTodoIndex(Long backupSetId, BackupFile backupFile, Version lastVersion) throws IOException {
        return addDeletedFileTodoIndex(getBackupFileTodoSet(backupSetId), backupFile, lastVersion);
    }

    /**
     * Returns true only when a last version exists and is not already deleted. The index carries
     * that version's source modification time.
     */
    private boolean addDeletedFileTodoIndex(BackupFileTodoSet todoSet, BackupFile backupFile, Version lastVersion)
            throws IOException {
        // Add deleted indices if the last version of the backupFile is valid AND is not deleted.
        if (lastVersion != null && !lastVersion.isDeleted()) {
            FileTodoIndex deletedIndex = FileTodoIndex.newDeletedIndex(backupFile, lastVersion.getSourceLastModified());
            todoSet.addFileTodoIndex(deletedIndex);
            return true;
        }
        return false;
    }

    public void addRemovedFileTodoIndex(Long backupSetId, BackupFile backupFile) throws IOException {
        FileTodoIndex index = FileTodoIndex.newRemovedIndex(backupFile);
        getBackupFileTodoSet(backupSetId).addFileTodoIndex(index);
    }

    public void addRefreshFileTodoIndex(Long backupSetId, BackupFile backupFile, long length) throws IOException {
        FileTodoIndex index = FileTodoIndex.newRefreshIndex(backupFile, length);
        getBackupFileTodoSet(backupSetId).addFileTodoIndex(index);
    }

    public final boolean addFile(Long backupSetId, BackupFile backupFile, FileStat fileStat, boolean topLevel, boolean checkForMetadata)
            throws IOException {
        BackupFileTodoSet todoSet = getBackupFileTodoSet(backupSetId);
        return addFile(todoSet, backupFile, fileStat, topLevel, checkForMetadata);
    }

    private final boolean addFile(BackupFileTodoSet todoSet, BackupFile backupFile, FileStat fileStat, boolean topLevel, boolean checkForMetadata)
            throws IOException {
        try {
            ClientManifest2 manifest = manifests.get();
            FileTodo fileTodo = getFileTodo(manifest, backupFile, fileStat, checkForMetadata);
            if (fileTodo == null) {
                if (topLevel) {
                    log.debug(msg("Checking top level file " + backupFile));
                    try {
                        addParentFileTodoIfNecessary(todoSet, backupFile, false);
                    } catch (SkipFileTodoException e) {
                        // parent is excluded, nothing to add
                    }
                }
                return false;
            }
            todoSet.addFileTodoIndex(fileTodo.getFileTodoIndex());
            return true;
        } catch (DataFileClosedException e) {
            todoSet.close();
            throw e;
        }
    }

    /**
     * Runs processTodo right away on the calling thread instead of queuing an index. A
     * SkipFileTodoException from processTodo propagates to the caller.
     */
    private boolean addFileDirectly(BackupFileTodoSet todoSet, BackupFile backupFile, FileStat fileStat)
            throws SkipFileTodoException, IOException {
        ClientManifest2 manifest = manifests.get();
        FileTodo fileTodo = getFileTodo(manifest, backupFile, fileStat, false);
        if (fileTodo == null) {
            return false;
        }
        processTodo(todoSet, fileTodo);
        return true;
    }

    private FileTodo getFileTodo(ClientManifest2 manifest, BackupFile backupFile, FileStat fileStat, boolean checkForMetadata)
            throws IOException {
        FileId fileId = backupFile.getFileId();
        Version lastVersion = manifest.getLastVersion(fileId); // get version even if already deleted
        boolean newFile = true;
        boolean metadataOnly = false;
        if (lastVersion != null) {
            newFile = false;
            if (shouldSkipFile(fileStat, lastVersion)) {
                boolean metadataChanged = checkForMetadata ? hasMetadataChanged(manifest, backupFile, fileStat) : false;
                if (!metadataChanged) {
                    return null;
                } else {
                    metadataOnly = true;
                }
            }
        }
        FileTodoIndex index = FileTodoIndex.newIndex(backupFile, newFile, fileStat.length(), fileStat.lastModified(), metadataOnly);
        FileTodo todo = new FileTodo(index);
        todo.setLastVersion(lastVersion); // hook up this version for later
        todo.setFileStat(fileStat); // save our fileStat for later
        return todo;
    }

    /**
     * Computes an MD5-based source-block checksum over the current metadata bytes, using the
     * backup ciphers and id, and compares it with the stored metadata block's strong checksum. It
     * returns false when no block was saved, when the block is missing or removed, when there are
     * no metadata bytes, or when reading fails, which is logged.
     */
    private boolean hasMetadataChanged(ClientManifest2 manifest, BackupFile backupFile, FileStat fileStat) throws IOException {
        boolean changed = false;
        FileHistory fileHistory = manifest.getFileManifest().getFileHistory(backupFile.getFileId());
        VersionData lastVersionData = fileHistory.getLastVersionData();
        long metadataBlockNum = lastVersionData.getMetadataBlockNumber();
        // -1 means no metadata block was saved
        if (metadataBlockNum != -1) {
            SourceBlock sourceBlock = manifest.getSourceBlockManifest().getSourceBlock(metadataBlockNum);
            if (sourceBlock != null && !sourceBlock.isRemoved()) {
                try {
                    byte[] metadataBytes = MetadataServices.getInstance().getMetadataBytes(fileStat.getFile());
                    if (metadataBytes != null) {
                        MD5Value newChecksum = HashStrategyHandler.getSourceBlockChecksum(
                                ByteBuffer.wrap(metadataBytes), new MD5(), bm.getBackupCiphers(), target.getBackupId());
                        boolean equals = newChecksum.equals(sourceBlock.getSourceStrongChecksum());
                        if (!equals) {
                            changed = true;
                        }
                    }
                } catch (Exception e) {
                    log.warn(msg("Exception getting metadata for " + fileStat + ", " + e));
                }
            }
        }
        return changed;
    }

    /**
     * A deleted version is never skipped, and a change of file type is never skipped. A directory
     * of the same type is always skipped. Any other file is skipped only when both mtime and
     * length match; for example, the same mtime with length 100 against 120 is saved.
     */
    private boolean shouldSkipFile(FileStat fileStat, Version version) {
        if (!version.isDeleted()) {
            // if types differ, we'll have to save the new one
            if (fileStat.getFileType() != version.getFileType()) {
                return false;
            } else if (fileStat.isDirectory()) {
                return true; // prior value was a directory, new value is a directory, skip it!
            }
            if (fileStat.lastModified() == version.getSourceLastModified()
                    && fileStat.length() == version.getSourceLength()) {
                // timestamp and length match, skip it, file didn't change
                return true;
            }
        }
        return false;
    }

    /**
     * May throw SkipFileTodoException if the todo was skipped, or IOException if unable to contact DataFile.
     * 
     * @param todoSet
     * @param fileTodo
     * @throws SkipFileTodoException
     * @throws IOException
     */
    private void processTodo(BackupFileTodoSet todoSet, FileTodo fileTodo) throws SkipFileTodoException, IOException {
        // Throttles before doing any work. The loop body runs at most twice: a second pass happens
        // only when handleException asks for a VSS retry and retryCount is still 0.
        throttlerInstance.throttle();
        fileTodo.setBackupSetId(todoSet.getBackupSetId());
        FileTodoIndex fileTodoIndex = fileTodo.getFileTodoIndex();
        BackupFile backupFile = fileTodoIndex.getBackupFile();
        boolean skipped = false;
        boolean removeInProgressTodo = false;
        boolean saved = false;
        int retryCount = 0;
        boolean retry = false;
        do {
            retry = false;
            try {
                loadFileTodo(todoSet, fileTodo);
                // resource files are not given parent todos
                if ((fileTodoIndex.isStateSave() || fileTodoIndex.isStateRefresh()) && !backupFile.isResourceFile()) {
                    addParentFileTodoIfNecessary(todoSet, backupFile, true);
                }

                // Read only after loadFileTodo, because that may have replaced the stat with one
                // for a shadow copy.
                FileStat fileStat = fileTodo.getFileStat(); // may be updated in loadFileTodo, notably VSS
                statsMgr.setAnalyzingFileTodo(todoSet.getBackupSetId(), fileTodo);
                target.gatherRate();

                if (fileTodoIndex.isStateRemoved()) {
                    removeFile(fileTodo);
                } else if (fileTodoIndex.isStateDeleted()) {
                    // If the file still exists under a different FileId, the old (legacy) fileId is deleted anyway;
                    // otherwise an existing file means the delete was wrong.
                    if (fileStat.exists()) {
                        if (!backupFile.getFileId().equals(FileId.getFileId(fileStat.getSafePath()))) {
                            log.trace("Deleting legacy fileId " + fileTodoIndex);
                        } else if (FileUtility.existsWithExactName(fileStat.getFile())) {
                            log.debug("Delete indicated but file *does* exists...skipping " + fileTodoIndex);
                            throw new SkipFileTodoException();
                        }
                    }
                    deleteFile(fileTodo);
                } else { // state is new or modified
                    if (!fileStat.exists()) { // not found on disk
                        // without a root path it's probably a drive that was removed, so keep the todo
                        if (!roots.hasRoot(backupFile.getPath())) {
                            log
                                    .debug("Save indicated but file doesn't exists because there is NO root path...keeping "
                                            + fileTodoIndex);
                            throw new KeepFileTodoException();
                        } else {
                            log.debug("Save indicated but file no longer exists...skipping " + fileTodoIndex);
                            throw new SkipFileTodoException();
                        }
                    }
                    if (target.isHosted()) {
                        boolean excludedForHost = target.getBackupManager().getBackupSetsManager().isExcludedForHost(
                                todoSet.getBackupSetId(), backupFile.getPath());
                        if (excludedForHost) {
                            log.debug("Excluded for host destinations...skipping " + fileTodoIndex);
                            throw new SkipFileTodoException();
                        }
                    }
                    // Each new version gets a unique timestamp, so two saves in the same
                    // millisecond still get distinct versions.
                    saveFile(todoSet, fileTodo, new Version(ut.getNextTimestamp(), fileStat));
                    saved = true;
                }

                // Reached only when a task was queued without an exception.
                fileTodo.doneAnalyzing();

            } catch (KeepFileTodoException e) {
                removeInProgressTodo = false;
            } catch (SkipFileTodoException e) {
                skipped = true;
                removeInProgressTodo = true;
            } catch (Throwable e) {
                try {
                    removeInProgressTodo = handleException(todoSet, fileTodo, e, true);
                } catch (RetryWithVSSFileTodoException re) {
                    // retry once with VSS
                    if (retryCount == 0) {
                        log.info(msg("Retrying..." + fileTodo));
                        retryCount++;
                        retry = true;
                    }
                }
            } finally {
                // Runs on every pass, including the first pass of a retry, but removal happens
                // only when the outcome says so.
                if (removeInProgressTodo) {
                    todoSet.removeInProgressFileTodo(fileTodo);
                    sendProgress(todoSet.getBackupSetId());
                }
            }
        } while (retry);

        // Resource files are added only after a content save of a plain file, not after a
        // metadata-only save. They are processed directly on this thread.
        if (saved && backupFile.isFile() && !fileTodoIndex.isStateMetadataOnly()) {
            addResourceFileTodos(todoSet, backupFile);
        }

        if (skipped) {
            throw new SkipFileTodoException();
        }
    }

    /**
     * Resolves the last version and the stat, swapping in a VSS file when it applies. It then
     * re-applies the skip rules to the fresh stat, because the file may have changed since it was
     * indexed.
     */
    private void loadFileTodo(BackupFileTodoSet todoSet, FileTodo fileTodo) throws SkipFileTodoException, IOException {
        FileTodoIndex fileTodoIndex = fileTodo.getFileTodoIndex();
        FileId fileId = fileTodoIndex.getFileId();
        BackupFile backupFile = fileTodoIndex.getBackupFile();

        Version lastVersion = fileTodo.getLastVersion();
        if (lastVersion == null) { // not already set from addFileDirectly
            lastVersion = manifests.get().getLastVersion(fileId);
        }
        // should never happen!! if it does, there is either an issue with the index or manifest being corrupt
        if (!fileTodoIndex.isNewFile() && !fileTodoIndex.isStateRefresh() && lastVersion == null) {
            if (!fileTodoIndex.isStateRemoved()) {
                log.warn("Analyze: Last Version is null for non-new file...skipping - " + fileTodoIndex);
            } else {
                log.debug("Analyze: Last Version is null for removed file...skipping - " + fileTodoIndex);
            }
            throw new SkipFileTodoException();
        }
        if (lastVersion != null) {
            fileTodo.setLastVersion(lastVersion);
        }

        File file = backupFile.getSourceFile(fileTodoIndex.getSourceLength());
        FileStat fileStat = fileTodo.getFileStat();
        // only use VSS on Windows, for non-directories on fixed drives, and if backupOpenFiles is enabled
        if (SystemProperties.isOs(Os.Windows) && !backupFile.isDirectory()
                && bm.getConfig().backupSets.get(todoSet.getBackupSetId()).backupOpenFiles.getValue()
                && env.isFixedDrive(backupFile.getSourcePath())) {
            IVolumeShadowSet vss = env.getVss();
            // swap in the VolumeShadowService file if VSS is open
            if (vss != null) {
                if (fileTodoIndex.getSourceLastMod() > vss.getTimestamp()) {
                    // the file has changed since the shadow copy was taken, so get a fresh VSS now
                    log.debug(msg("VolumeShadowService is STALE, re-opening. " + fileTodo));
                    env.closeVSS();
                    env.openVSS();
                }
                vss = env.getVss();
                if (vss != null) {
                    VolumeShadowFile vsFile = vss.getVolumeShadowFile(file);
                    if (vsFile != null) {
                        file = vsFile;
                        // The BackupFile itself now points at the shadow file, so the save, the
                        // error handling and the retry-set entries all use the shadow path. The
                        // stat is cleared so it is fetched again from the shadow file.
                        backupFile.setSourceFile(file);
                        fileStat = null; // need to refetch from the shadow file
                    }
                }
            }
        }
        if (fileStat == null) {
            fileStat = FileStat.getFileStat(file, backupFile.getFileType());
            fileTodo.setFileStat(fileStat);
        }

        if (lastVersion != null) {
            // Re-checked with the current stat, because the index may be older than the file on
            // disk.
            if (fileTodoIndex.isStateSave() && shouldSkipFile(fileStat, lastVersion)) {
                if (finer()) {
                    log.trace("Analyze: Last Version is current...skipping. " + fileTodoIndex);
                }
                throw new SkipFileTodoException();
            } else if (fileTodoIndex.isStateDeleted() && lastVersion.isDeleted()) {
                if (finer()) {
                    log.trace("Analyze: Last Version is already deleted...skipping. " + fileTodoIndex);
                }
                throw new SkipFileTodoException();
            }
        }

        // Metadata exclusion is checked last, against the stat that will be used for the save.
        boolean excludedFromBackup = metadataHandler.isExcluded(fileStat);
        if (excludedFromBackup) {
            log.debug("Analyze: File flagged as exclude from backup...skipping. " + fileTodo);
            throw new SkipFileTodoException();
        }
        fileTodo.setStartTime(System.currentTimeMillis());
    }

    // get the fileId from the parent BF and check to see if its backed up (i.e. can be found in the manifest)
    // if not, create a BF from them and go do the same thing for its parent (RECURSIVE)
    private void addParentFileTodoIfNecessary(BackupFileTodoSet todoSet, BackupFile backupFile, boolean direct)
            throws SkipFileTodoException {
        try {
            FileId parentFileId = backupFile.getParentFileId();
            Boolean excluded = parentCache.get(parentFileId);
            if (excluded == null) {
                excluded = Boolean.FALSE;
                File parent = backupFile.getSourceFile().getParentFile();
                // A file at the top of the filesystem has no parent and is cached as not excluded.
                if (parent != null) {
                    FileId parentParentFileId = FileId.getParentFileId(parent); // grandparent now
                    FileStat fileStat = FileStat.getFileStat(parent);
                    // A symlinked parent of a normal file is treated as a directory so it is saved
                    // as one.
                    if (fileStat.isSymlink() && !backupFile.isResourceFile()) {
                        log.info("Treating parent symlink as a directory - parent=" + parent + ", child backupFile=" + backupFile);
                        fileStat = FileStat.getFileStat(parent, (byte) 1); // 1 = directory file type
                    }
                    BackupFile parentBackupFile = new BackupFile(backupFile.getParentFileId(), parentParentFileId, fileStat);
                    if (!fileStat.exists()) {
                        log.warn("Parent file not found! Skipping parent=" + parent + ", backupFile=" + backupFile
                                + ", direct=" + direct);
                        // Returns before caching, so every later child of this parent checks it
                        // again.
                        return;
                    }
                    boolean excludedFromBackup = metadataHandler.isExcluded(fileStat);
                    if (excludedFromBackup) {
                        log.debug("addParent: File flagged as exclude from backup...skipping - " + parentBackupFile);
                        excluded = Boolean.TRUE;
                    }
                    try {
                        // A skip raised while processing the parent directly marks it as excluded,
                        // and then the child is skipped too.
                        if (!excluded) {
                            boolean added;
                            if (direct) {
                                added = addFileDirectly(todoSet, parentBackupFile, fileStat);
                            } else {
                                added = addFile(todoSet, parentBackupFile, fileStat, false, false);
                            }
                            if (!added) {
                                log.trace("Parent was not added as a todo so checking parentBackupFile="
                                        + parentBackupFile);
                                // now check the grandparent recursively
                                addParentFileTodoIfNecessary(todoSet, parentBackupFile, direct);
                            }
                        }
                    } catch (SkipFileTodoException e) {
                        // EXCLUDED
                        excluded = Boolean.TRUE;
                    }
                }
                // Caches the outcome so that siblings of this file do not repeat the check, up to
                // the map's 10000-entry bound.
                parentCache.put(parentFileId, excluded);
            }
            // Also applies on a cache hit, so every child of an excluded parent is skipped.
            if (excluded) {
                if (log.isTraceEnabled()) {
                    log.trace("addParent: Parent cached as exclude from backup...skipping - " + backupFile);
                }
                throw new SkipFileTodoException();
            }
        } catch (IOException e) {
            DebugException d = new DebugException(msg("Exception adding parent todo - " + backupFile + ", " + e), e);
            log.warn(d.getMessage(), d);
        }
    }

    /**
     * Each resource file gets a BackupFile whose parent id is the main file's id, and is processed
     * right away. A skip on one resource file is not caught, so it ends the loop and propagates
     * out of processTodo.
     */
    private void addResourceFileTodos(BackupFileTodoSet todoSet, BackupFile backupFile) throws SkipFileTodoException {
        File sourceFile = backupFile.getSourceFile();
        File[] resourceFiles = metadataHandler.getResourceFiles(sourceFile);
        if (resourceFiles != null && resourceFiles.length > 0) {
            for (File rsrcFile : resourceFiles) {
                try {
                    FileId rsrcFileId = FileId.getFileId(rsrcFile);
                    FileStat fileStat = FileStat.getFileStat(rsrcFile);
                    BackupFile rsrcBackupFile = new BackupFile(rsrcFileId, backupFile.getFileId(), fileStat);
                    addFileDirectly(todoSet, rsrcBackupFile, fileStat);
                } catch (IOException e) {
                    DebugException d = new DebugException(msg("Exception adding resource todo - " + backupFile
                            + ", rsrcFile=" + rsrcFile + ", " + e), e);
                    log.warn(d.getMessage(), d);
                }
            }
        }
    }

    // this method is also called from the TaskWorker so don't be too todoSet dependent
    private boolean handleException(BackupFileTodoSet todoSet, FileTodo fileTodo, Throwable e, boolean todoWorker)
            throws RetryWithVSSFileTodoException {
        if (e instanceof QueueNotRunning || e instanceof SharedMemory.SharedMemoryClosedException) {
            log.debug(msg("BackupQueue: Caught " + e.getClass().getSimpleName() + ": " + e + " - Skip! " + fileTodo));
            // Both signals show the queue was already stopping, so this is a normal stop rather
            // than an error.
            target.stopBackup(BackupStopCode.NORMAL);
            return false;
        }
        if (e instanceof DebugRuntimeException) {
            String msg = msg("Caught DebugRuntimeException: Stopping backup queue! " + e + ", " + fileTodo);
            target.logAndClose(msg, e);
            target.stop(BackupStopCode.DISCONNECT);
            return false;
        }

        BackupFile backupFile = fileTodo.getBackupFile();
        boolean retry = false;
        if (e instanceof DataFileIOException) {
            if (!target.isClosing()) {
                String msg = msg("Caught DataFileIOException. Closing session! " + fileTodo + ", " + e);
                // A closed data file is an expected disconnect, so it is logged at info level
                // without a stack trace.
                if (e instanceof DataFileClosedException) {
                    log.info(msg);
                } else {
                    log.warn(msg, new DebugException(msg, e));
                }
                target.closeSession();
                // The session is closed only if the target is not already closing, so a shutdown
                // does not trigger a second close.
                target.stop(BackupStopCode.NONE);
            }
        } else if (e instanceof OutOfMemoryError) {
            bm.sendEvent(new OutOfMemoryEvent(this, (OutOfMemoryError) e, "OutOfMemoryError in BackupQueue! " + fileTodo));
        } else if (e instanceof MessageException) {
            if (!target.isClosing()) {
                log.info(msg("Caught MessageException. Closing session! " + fileTodo + ", " + e));
                target.closeSession();
                target.stop(BackupStopCode.DISCONNECT);
            }
            return false;
        } else if (e instanceof FileNotFoundException) {
            // a FileNotFoundException on a VolumeShadowFile probably means the VSS is stale
            if (backupFile != null) {
                File srcFile = backupFile.getSourceFile();
                // A missing shadow file means the snapshot no longer holds it. Closing VSS makes
                // loadFileTodo open a fresh snapshot on the next attempt.
                if (srcFile instanceof VolumeShadowFile) {
                    log.warn(msg("FileNotFoundException for VolumeShadowFile.  Closing VSS and retrying. " + fileTodo));
                    env.closeVSS();
                    retry = true;
                } else if (todoWorker && srcFile.exists()) { // the file exists, so it may be locked, lets try vss
                    if (useVSS(todoSet, backupFile, e)) {
                        throw new RetryWithVSSFileTodoException();
                    }
                    log.warn(msg("Caught " + e.getClass().getSimpleName() + ". Skip and retry later! " + fileTodo + ", " + e));
                    retry = true;
                }
            }
            if (!retry) {
                log.warn(msg("Caught FileNotFoundException. Skipping! " + fileTodo + ", " + e));
            }
        } else if (e instanceof IOException) {
            retry = true;
            // A manifest that is no longer initialized ends the session, because further saves
            // cannot be recorded.
            if (!target.getManifestMgr().isInitializedWithoutConfirming()) {
                log.warn(msg("Manifest is NO LONGER INITIALIZED! Closing session and stopping backup. " + fileTodo));
                target.closeSession();
                target.stop(BackupStopCode.NONE);
            } else if (todoWorker) {
                if (useVSS(todoSet, backupFile, e)) {
                    throw new RetryWithVSSFileTodoException();
                }
                log.warn(msg("Caught " + e.getClass().getSimpleName() + ". Skip and retry later! " + fileTodo + ", " + e));
            }
        } else {
            String msg = msg("Exception: " + e + ", Skipping and removing! " + fileTodo);
            log.warn(msg, new DebugException(msg, e));
        }
        // The retry set keeps one entry per file, so the count rises only the first time a file
        // fails. For example, two failures of the same file add one retry.
        if (todoWorker && retry && backupFile != null) {
            boolean added = retrySet.add(backupFile.getSourceFile());
            if (added) {
                statsMgr.adjustNumRetries(todoSet.getBackupSetId(), 1);
            }
            return false; // don't remove the todo from the todoSet that's currently processing
        }
        return true; // remove the current todo
    }

    /**
     * Returns true only when a new snapshot was opened by this call. An already open snapshot
     * returns false, so a file locked even inside the snapshot is not retried with VSS in a loop.
     */
    private boolean useVSS(BackupFileTodoSet todoSet, BackupFile backupFile, Throwable e) {
        // Only use VSS for Windows!
        if (!SystemProperties.isOs(Os.Windows)) {
            return false;
        }
        if (backupFile == null) {
            log.debug(msg("SKIP VSS - backupFile is null."));
            return false;
        }
        // Only useVolumeShadowService if backupOpenFiles = true
        if (!bm.getConfig().backupSets.get(todoSet.getBackupSetId()).backupOpenFiles.getValue()) {
            log.debug(msg("SKIP VSS - not enabled (backupOpenFiles==false)."));
            return false;
        }
        if (!env.isFixedDrive(backupFile.getSourcePath())) { // only use VSS for fixed drive files (excluding remote
            // drives)
            log.debug(msg("SKIP VSS - not fixed drive (backupFile.sourcePath=" + backupFile.getSourcePath() + ")."));
            return false;
        }
        // VSS is used either when the exception shows the file was locked at open, or when the
        // file is locked now.
        if (!FileUtility.isLockedException(backupFile.getSourceFile(), e)) { // e indicates that the file was locked
            // when we tried to open it
            if (!FileUtility.isLocked(backupFile.getSourceFile())) { // or maybe it's been locked AFTER our open of it
                log.debug(msg("SKIP VSS - not locked (backupFile.sourceFile=" + backupFile.getSourceFile() + ")."));
                return false;
            }
        }
        if (env.getVss() != null) {
            log.warn(msg("SKIP VSS - File was locked but VSS already open! " + backupFile));
            return false;
        }
        boolean opened = env.openVSS();
        if (!opened) {
            log.warn(msg("SKIP VSS - Failed to open VSS! " + backupFile));
        }
        return opened;
    }

    // save all blocks in a version, then queue the version
    private void saveFile(BackupFileTodoSet todoSet, FileTodo fileTodo, Version newVersion) throws Exception {
        BackupFile backupFile = fileTodo.getBackupFile();
        FileVersion fileVersion = new FileVersion(backupFile, newVersion);

        BackupCiphers.CipherCode encryptionCode = bm.getFileCipherCode();
        ICipherPair cipher = bm.getBackupCiphers().getCipherPair(encryptionCode);
        SecureFileVersion fileEntryVersion = new SecureFileVersion(fileVersion, cipher);

        SaveControl saveControl = new SaveControl(fileTodo, statsMgr.getStats());
        IBackupRule rule = BackupRuleFactory.getRuleByFileTodo(fileTodo);
        BackupHandler handler = new BackupHandler(env, todoSet.getBackupSetId(), saveControl, fileEntryVersion, rule);
        // Kept so that stopBackup can close this handler and abort the save from another thread.
        todoBackupHandler = handler; // for canceling the current block
        BackupHandler.SaveResult result = handler.executeSave(saveControl);
        // A stop during the save throws QueueNotRunning here instead of queuing a SaveTask for a
        // partial save.
        saveControl.check(); // check after for closed/shutdown
        addTask(new SaveTask(handler, fileTodo, fileVersion, result.versionData, result.deltaStats));
    }

    private void removeFile(FileTodo fileTodo) throws Exception {
        BackupFile backupFile = fileTodo.getBackupFile();
        addTask(new RemoveTask(fileTodo));
        log.debug(target.getTargetId() + " Removed: " + backupFile.getFileId() + " " + backupFile.getSourcePath());
    }

    private void deleteFile(FileTodo fileTodo) throws Exception {
        Version version = fileTodo.getLastVersion();
        // mark the version deleted with a new unique timestamp
        version.deleted(ut.getNextTimestamp());
        BackupFile backupFile = fileTodo.getBackupFile();
        assert fileTodo.getLastVersion().isDeleted();
        addTask(new DeleteTask(fileTodo));
        log.debug(target.getTargetId() + " Deleted: " + backupFile.getFileId() + " " + backupFile.getSourcePath());
    }

    /**
     * Special data, such as metadata, is left out of the byte stats. The data is copied into
     * shared memory sized to data.remaining(), and a BackupDataTask is queued that refers to that
     * memory.
     */
    public void addNewBlock(BackupHandler backupHandler, FileTodo fileTodo, ByteBuffer data, SourceBlock sourceBlock,
            boolean specialData) throws IOException {
        int numSourceBytes = sourceBlock.getSourceLength();
        if (!specialData) { // don't count metadata
            statsMgr.addBackupData(fileTodo, numSourceBytes);
        }
        int outputLen = data.remaining();
        // env is null once the backup has been stopped
        BackupEnv env = this.env;
        // With no environment, the block is not queued, but its source bytes have already been
        // counted in the stats above.
        if (env != null) {
            SharedMemoryBuffer sharedMem = env.getTodoSharedMemoryForBackupData(outputLen);
            ByteBuffer output = sharedMem.getBuffer();
            output.put(data);
            // ByteBuffer.reset moves the position back to the buffer's mark, so the shared buffer
            // must already carry a mark at the start of the copied bytes, or reset throws
            // InvalidMarkException.
            output.reset();
            addTask(new BackupDataTask(backupHandler, fileTodo, sharedMem, sourceBlock, specialData));
        }
    }

    /**
     * notify wakes the TaskWorker if it is waiting in removeNextTask.
     */
    private void addTask(Task task) {
        synchronized (tasks) {
            tasks.add(task);
            tasks.notify();
        }
    }

    /**
     * Returns the head task when one exists. Otherwise it waits up to five seconds and returns
     * null, so the TaskWorker loop can re-check whether it is still running and whether the backup
     * is done.
     */
    private Task removeNextTask() {
        synchronized (tasks) {
            if (tasks.size() > 0) {
                tasks.notify();
                return tasks.removeFirst();
            }
            // now wait!
            try {
                Stopwatch st = new Stopwatch();
                tasks.wait(5000);
                if (finest()) {
                    log.trace("removeNextTask...waited(ms): " + st.stop() + ", " + tasks);
                }
            } catch (InterruptedException e) {
                Thread.interrupted();
            }
            return null;
        }
    }

    private void processTask(BackupFileTodoSet todoSet, Task task) throws IOException {
        boolean removeInProgressTodo = false;
        FileTodo todo = task.getFileTodo(); // cache this value
        try {
            statsMgr.setSendingFileTodo(todoSet.getBackupSetId(), todo);
            target.gatherRate();

            if (task instanceof BackupDataTask) {
                BackupDataTask dataTask = (BackupDataTask) task;
                BackupHandler backupHandler = dataTask.getBackupHandler();
                backupHandler.processBackupDataTask(dataTask);
            } else {
                // fileEntry messages
                ClientManifest2 manifest = manifests.get();
                if (task instanceof RemoveTask) {
                    if (finer()) {
                        log.trace(msg("Removing... " + task));
                    }
                    // The removal time is taken when the task runs, not when it was queued, and
                    // the same value goes to both the manifest and the message.
                    long timestamp = System.currentTimeMillis();
                    FileId fileId = todo.getFileTodoIndex().getFileId(); // only the fileId is needed, not the filename
                    manifest.removeBackupFile(fileId, timestamp, true);
                    target.sendMessage(new RemoveBackupFileMessage(fileId, timestamp));
                    target.sendEvent(new FileRemoveDoneEvent(target, todo.getBackupFile()));
                } else if (task instanceof FileVersionTask) {
                    FileVersionTask fvTask = (FileVersionTask) task;
                    boolean sendEvent = true;
                    DeltaBlockStats deltaStats = null;
                    FileVersion fileVersion = fvTask.getFileVersion();
                    BackupCiphers.CipherCode encryptionCode = bm.getFileCipherCode();
                    ICipherPair cipher = bm.getBackupCiphers().getCipherPair(encryptionCode);
                    SecureFileVersion fileEntryVersion = new SecureFileVersion(fileVersion, cipher);
                    if (task instanceof SaveTask) {
                        SaveTask st = (SaveTask) task;
                        if (finer()) {
                            log.trace(msg("Saving... " + st));
                        }
                        VersionData versionData = st.getVersionData();
                        FileTodo fileTodo = st.getFileTodo();
                        Version lastVersion = fileTodo.getLastVersion();
                        boolean ok = true;
                        if (fileVersion.isDirectory() && !fileTodo.getFileTodoIndex().isStateMetadataOnly() && existsAsDirectory(lastVersion, manifest, fileVersion.getFileId())) {
                            if (finer()) {
                                log.trace("FMF Directory entry already exists...skipping! " + todo + ", " + this);
                            }
                            ok = false;
                            sendEvent = false; // don't tell anyone else about it either
                        }
                        if (ok) {
                            manifest.saveBackupFile(fileEntryVersion, versionData, target.getKeepBlockState());
                            target.sendMessage(new SaveBackupFileMessage(fileEntryVersion, versionData));
                            deltaStats = st.getDeltaStats();
                            if (deltaStats != null) {
                                statsMgr.adjustSessionDeltaSummary(deltaStats);
                            }
                        }
                    } else if (task instanceof DeleteTask) {
                        if (finer()) {
                            log.trace(msg("Deleting... " + task));
                        }
                        manifest.deleteBackupFile(fileEntryVersion);
                        target.sendMessage(new DeleteBackupFileMessage(fileEntryVersion));
                    } else {
                        throw new Exception(msg("Unexpected file version task type! " + task));
                    }
                    if (sendEvent) { // don't send an event if the file existed as a directory (fmf)
                        target.sendEvent(new FileBackupDoneEvent(target, fileVersion, deltaStats));
                    }
                } else {
                    throw new Exception(msg("Unexpected task type! " + task));
                }
                todo.doneSending();
                removeInProgressTodo = true;
            }
        } catch (Throwable e) {
            try {
                removeInProgressTodo = handleException(todoSet, task.getFileTodo(), e, false);
            } catch (RetryWithVSSFileTodoException e1) {
                // never thrown when not called from the TodoWorker
            }
        } finally {
            if (removeInProgressTodo) {
                todoSet.removeInProgressFileTodo(todo);
                boolean removedRetry = retrySet.remove(todo);
                if (removedRetry) {
                    statsMgr.adjustNumRetries(todoSet.getBackupSetId(), -1);
                }
                sendProgress(todoSet.getBackupSetId());
            }
        }
    }

    private boolean existsAsDirectory(Version lastVersion, ClientManifest2 manifest, FileId fileId) throws IOException {
        /**
         * Determines if a directory by this fileId has already been backed up. Returns true if the last Version is a
         * directory and not deleted, or if there is no last Version and the manifest has a directory entry.
         */
        if (lastVersion != null) {
            return (lastVersion.isDirectory() && !lastVersion.isDeleted());
        } else {
            SecureFileVersion sfv = manifest.getFileManifest().getSecureBackupFileVersion(fileId);
            if (sfv != null && sfv.isDirectory()) return true;
        }
        return false;
    }

    /**
     * Special data skips both the stats and the remote manifest size update. The properties may be
     * null when the manifest is not initialized, and a failure to store them is only logged. The
     * data message is sent in every case.
     */
    public void sendBackupData(FileTodo fileTodo, int numActualBytes, int numSourceBytes, BackupData backupData,
            boolean specialData) throws MessageException {
        if (!specialData) {
            statsMgr.sendBackupData(fileTodo, numActualBytes, numSourceBytes);
            try {
                BackupClientProperties props = target.getManifestMgr().getPropertiesWithoutInitializing();
                if (props != null) {
                    props.setRemoteManifestSize(statsMgr.getStats().getRemoteManifestSize());
                    props.storePeriodically();
                }
            } catch (Exception e) {
                log.warn("Exception setting remote manifest size! " + e);
            }
        }
        target.sendMessage(new SaveBackupDataMessage(backupData));
        sendProgress(fileTodo.getBackupSetId());
    }

    public void addExistingBlock(FileTodo fileTodo, long numSourceBytes) {
        statsMgr.addExistingBlock(fileTodo, numSourceBytes);
        sendProgress(fileTodo.getBackupSetId());
    }

    /**
     * The current handler is closed first, then every queued SaveTask's handler through
     * clearTasks.
     */
    private void closeHandlers() {
        if (todoBackupHandler != null) {
            todoBackupHandler.close();
            todoBackupHandler = null;
        }
        clearTasks(); // to close the handler on all those tasks
    }

    private void closeEnv() {
        if (env != null) {
            env.close();
            env = null;
        }
    }

    /**
     * Both workers touch this set, so every method is synchronized. TreeSet orders files by path
     * and keeps each file once.
     */
    private class RetrySet {
        private final Set<File> files = new TreeSet<File>();

        public synchronized boolean add(File file) {
            return files.add(file);
        }

        public synchronized boolean remove(FileTodo todo) {
            if (files.size() > 0) {
                FileStat fs = todo.getFileStat();
                if (fs != null) { // only if we have just stat'd
                    return files.remove(fs.getFile());
                }
            }
            return false;
        }

        public synchronized void clear() {
            files.clear();
        }

        /**
         * Returns a copy, so callers can iterate while workers change the set.
         */
        public synchronized Collection<File> getFiles() {
            return new ArrayList<File>(files);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("BackupQueue[");
        sb.append(target.getIdPair());
        sb.append(", running=").append(Bool.toChar(running));
        sb.append(", #tasks=").append(tasks.size());
        sb.append(", sets=").append(getBackupFileTodoSets());
        sb.append(", env=").append(env);
        sb.append(", ").append(todoWorker);
        sb.append(", ").append(taskWorker);

        sb.append("]");
        return sb.toString();
    }

    /**
     * Analyzes the file todos of the current set and queues the resulting tasks.
     */
    private class TodoWorker extends AWorker {
        private BackupFileTodoSet currentTodoSet;
        private FileTodoIndex todoIndex;

        public TodoWorker() {
            super("BQTodoWkr-" + target.getTargetId());
        }

        /**
         * The set is assigned before the thread starts, so initialize and doWork see it.
         */
        public void start(BackupFileTodoSet currentTodoSet) {
            log.info(msg("TodoWorker.start: currentTodoSet=" + currentTodoSet));
            this.currentTodoSet = currentTodoSet;
            super.start();
        }

        @Override
        public void stop() {
            log.info(msg("TodoWorker.stop: currentTodoSet=" + currentTodoSet));
            super.stop();
        }

        /**
         * Runs on the worker thread before any work: it resets the cursor and begins the run
         * through backupStarted.
         */
        @Override
        protected void initialize() throws Exception {
            super.initialize();
            todoIndex = null;
            backupStarted(currentTodoSet);
        }

        @Override
        protected void doWork() throws IOException {
            todoIndex = currentTodoSet.getNextFileTodo(todoIndex);
            if (todoIndex != null) {
                try {
                    BackupQueue.this.processTodo(currentTodoSet, new FileTodo(todoIndex));
                } catch (SkipFileTodoException e) {
                    // skipped todos need no further handling
                }
            } else {
                if (log.isTraceEnabled()) {
                    log.trace(msg("No file todos"));
                }
                taskWorker.wakeup(); // make sure the taskWorker is awake
            }
        }

        /**
         * Any uncaught error closes the set and the session; returning false ends the worker.
         */
        @Override
        protected boolean handleException(Throwable e) {
            handleWorkerException(this, currentTodoSet, e);
            return false; // don't keep going
        }

        @Override
        public void wakeup() {
            BackupFileTodoSet set = currentTodoSet;
            if (set != null) {
                set.wakeup();
            }
        }

        /**
         * Ends the run through backupStopped, then wakes the TaskWorker so it sees the stop
         * instead of waiting for up to five seconds.
         */
        @Override
        protected void finish() throws Exception {
            log.info(msg("TodoWorker.finishing... currentTodoSet=" + currentTodoSet));
            todoIndex = null;
            Stopwatch st = new Stopwatch();
            super.finish();
            backupStopped(currentTodoSet);
            taskWorker.wakeup(); // make sure the taskWorker is awake
            log.info(msg("TodoWorker.finished. time(ms)=" + st.stop() + ", currentTodoSet=" + currentTodoSet));
        }
    }

    private class TaskWorker extends AWorker {
        private BackupFileTodoSet currentTodoSet;

        public TaskWorker() {
            super("BQTaskWrk-" + target.getTargetId());
        }

        public void start(BackupFileTodoSet currentTodoSet) {
            log.info(msg("TaskWorker.start: currentTodoSet=" + currentTodoSet));
            this.currentTodoSet = currentTodoSet;
            super.start();
        }

        @Override
        public void stop() {
            log.info(msg("TaskWorker.stop: currentTodoSet=" + currentTodoSet));
            super.stop();
        }

        /**
         * Runs at most one task per call. The running check comes before the completion check, so
         * a stopped worker never reports a backup as completed.
         */
        @Override
        protected void doWork() throws Exception {
            Task task = removeNextTask();
            if (task != null) {
                processTask(currentTodoSet, task);
            }
            if (!super.isRunning()) {
                log.trace(msg("TaskWorker is no longer running...returning"));
                return;
            }

            // Completion leads to target.stopBackup with NORMAL, which stops both workers.
            if (isBackupDone(currentTodoSet)) {
                backupCompleted(currentTodoSet);
            }
        }

        @Override
        protected boolean handleException(Throwable e) {
            handleWorkerException(this, currentTodoSet, e);
            return false; // never keep going
        }

        /**
         * The TaskWorker waits on the task list's monitor in removeNextTask, so notifying that
         * monitor wakes it.
         */
        @Override
        public void wakeup() {
            synchronized (tasks) {
                tasks.notify();
            }
        }

        /**
         * Drops leftover tasks and closes this thread's manifest. notifyAll on the target then
         * lets startBackup's wait return and recheck the workers.
         */
        @Override
        public void finish() throws Exception {
            log.info(msg("TaskWorker.finishing... currentTodoSet=" + currentTodoSet));
            super.finish();
            clearTasks();
            manifests.close(); // closes this thread's manifest
            synchronized (target) {
                target.notifyAll();
            }
            log.info(msg("TaskWorker.finished. currentTodoSet=" + currentTodoSet));
        }
    }

    /**
     * Handles errors from either worker. The set is closed so the next start reopens it, and the
     * session is closed.
     */
    private void handleWorkerException(AWorker worker, BackupFileTodoSet todoSet, Throwable e) {
        if (e instanceof OutOfMemoryError) {
            bm.sendEvent(new OutOfMemoryEvent(this, (OutOfMemoryError) e, "OutOfMemoryError in BackupQueue worker="
                    + worker));
        }
        String msg = msg("Caught unexpected exception...closing session! - worker=" + worker + ", " + e);
        log.warn(msg, new DebugException(msg, e));
        todoSet.close(); // force close of todoSet so reconnect will open
        target.closeSession();
    }

    /**
     * Runs only when the target is not already backing up. It resets per-run state, parent cache,
     * retries, the new block number, stats and progress timers, then tells the target. The
     * environment is created last.
     */
    private void backupStarted(BackupFileTodoSet todoSet) { // called by worker
        synchronized (target) { // synchronize with stopBackup()
            if (!target.isBackingUp()) {
                todoSet.backupStarted();
                parentCache.clear();
                clearRetries(todoSet.getBackupSetId());
                try {
                    // A failure to reset the block number is logged and the run still starts.
                    manifests.get().getSourceBlockManifest().resetNewBlockNumber();
                } catch (IOException e) {
                    DebugException d = new DebugException(
                            msg("Exception resetting new block number at start of backup! " + e), e);
                    log.warn(d.getMessage(), d);
                }

                statsMgr.startBackupRun(todoSet.getBackupSetId());

                lastCompletionRatio = 0;
                lastSendProgressTimestamp = System.currentTimeMillis();
                lastSendToAuthorityTimestamp = System.currentTimeMillis();

                target.backupStarted(todoSet.getBackupSetId());

                env = new BackupEnv(target, target.getManifestMgr());
            }
        }
    }

    /**
     * Always tells the set to stop. It reports the stop to the target with the recorded reason
     * only if the target is still backing up, which is not the case after backupCompleted. It then
     * notifies waiters, releases the parent cache, manifest, handlers and environment, and asks
     * for a garbage collection.
     */
    private void backupStopped(BackupFileTodoSet todoSet) {
        todoSet.backupStopped();
        synchronized (target) {
            if (target.isBackingUp()) {
                statsMgr.stopBackupRun(todoSet.getBackupSetId());
                target.backupStopped(todoSet.getBackupSetId(), stopReasonCode);
            }
            target.notifyAll();
        }
        parentCache.clear();
        manifests.close();
        closeHandlers();
        closeEnv();
        log.info("== BackupQueue's BackupWorker stopped.");
        SystemProperties.gc("End of backup", Level.INFO);
    }

    /**
     * Reports the run as ended with NONE before asking the target to stop the backup with NORMAL.
     */
    private void backupCompleted(BackupFileTodoSet todoSet) {
        synchronized (target) {
            if (target.isBackingUp()) {
                statsMgr.stopBackupRun(todoSet.getBackupSetId());
                target.backupStopped(todoSet.getBackupSetId(), BackupStopCode.NONE);
            }
            target.stopBackup(BackupStopCode.NORMAL);
        }
    }

    /**
     * Sends usage stats at a limited rate: hosted every five minutes, otherwise every minute or on more than 1% of
     * progress. The authority is told at most every fifteen minutes.
     */
    private void sendProgress(Long backupSetId) {
        long now = System.currentTimeMillis();
        boolean sendToAuthority = (now - lastSendToAuthorityTimestamp) >= FifteenMinutes;
        long sinceLast = now - lastSendProgressTimestamp;
        if (target.isHosted()) {
            if (sinceLast >= FiveMinutes) {
                lastSendProgressTimestamp = now;
                target.updateAndSendBackupUsageStats(sendToAuthority, false, backupSetId);
                if (sendToAuthority) {
                    lastSendToAuthorityTimestamp = now;
                }
            }
        } else {
            if (sinceLast >= OneSecond) {
                BackupClientStats stats = statsMgr.getStats();
                double completionRatio = stats.getFileTodoStats(backupSetId).getCompletionRatio(true);
                if (sinceLast >= OneMinute || ((completionRatio - lastCompletionRatio) > 0.01)) {
                    lastSendProgressTimestamp = now;
                    target.updateAndSendBackupUsageStats(sendToAuthority, false, backupSetId);
                    lastCompletionRatio = completionRatio;
                    if (sendToAuthority) {
                        lastSendToAuthorityTimestamp = now;
                    }
                }
            }
        }
    }

    /*-[ Nested Classes ]----------------------------------------------------------------------*/

    /**
     * Note that this is *not* thread-safe, best to think of it as a container for interface purposes to only furnish
     * getData/check methods.
     */
    public final class SaveControl implements IDeltaBlocksContext {
        private final FileTodo fileTodo;
        private final Duration readDuration;
        private final Duration deltaDuration;
        private final Duration compressDuration;
        private final Duration encryptDuration;

        public SaveControl(FileTodo fileTodo, BackupClientStats stats) {
            this.fileTodo = fileTodo;
            // These are the accumulators held by the stats object, so time recorded through them
            // adds to the client's totals.
            this.readDuration = stats.getReadDuration();
            this.deltaDuration = stats.getDeltaDuration();
            this.compressDuration = stats.getCompressDuration();
            this.encryptDuration = stats.getEncryptDuration();
        }

        @Override
        public final Object getData() {
            return fileTodo;
        }

        /**
         * Simple interface method to handle state check
         * 
         * @throws ControlException
         */
        @Override
        public final void check() throws ControlException {
            // Throws QueueNotRunning once stopBackup has cleared the flag. handleException treats
            // that as a normal stop.
            if (!BackupQueue.this.isRunning()) {
                throw new QueueNotRunning("BackupQueue not running when processing blocks! " + this);
            }
            throttlerInstance.throttle();
        }

        public final Duration getReadDuration() {
            return this.readDuration;
        }

        @Override
        public final Duration getDeltaDuration() {
            return this.deltaDuration;
        }

        public final Duration getCompressDuration() {
            return this.compressDuration;
        }

        public final Duration getEncryptDuration() {
            return this.encryptDuration;
        }

    }

    private class SkipFileTodoException extends Exception {
        private static final long serialVersionUID = -2393085757207816816L;

        public SkipFileTodoException() {
            super();
        }
    }

    private class KeepFileTodoException extends Exception {
        private static final long serialVersionUID = -1143846245188719325L;

        public KeepFileTodoException() {
            super();
        }
    }

    private class RetryWithVSSFileTodoException extends Exception {
        private static final long serialVersionUID = -2570235801717670095L;

        public RetryWithVSSFileTodoException() {
            super();
        }
    }

    /**
     * Caches, per parent FileId, whether the parent is excluded, so parents are not checked again and again
     */
    private static final class ParentCache extends SizedMap<FileId, Boolean> {
        public ParentCache() {
            super(10000);
        }

        @Override
        public final void clear() {
            super.clear();
        }
    }

    /**
     * ThreadLocal on top of Manifest just to guarantee per-thread serial access.
     */
    private final class Manifests {
        private ThreadLocal<ClientManifest2> manifests = new ThreadLocal<ClientManifest2>();

        private ClientManifest2 get() {
            ClientManifest2 manifest = manifests.get();
            // A manifest that was closed elsewhere is replaced with a newly opened one.
            if (manifest == null || !manifest.isOpen()) { // paranoia
                manifest = target.getManifestMgr().openManifest();
                if (manifest == null) {
                    throw new RuntimeException(msg("Failed to open Manifest for thread=" + Thread.currentThread()));
                }
                manifests.set(manifest);
            }
            return manifest;
        }

        private void close() {
            ClientManifest2 manifest = manifests.get();
            if (manifest != null) {
                // The thread-local entry is removed before closing, so a later get on this thread
                // opens a new manifest.
                manifests.remove();
                target.getManifestMgr().closeManifest(manifest);
                target.getManifestMgr().closeFilesIfUnused();
            }
        }
    }

    /*-[ Static Methods ]----------------------------------------------------------------------*/

    private static boolean finer() {
        return log.isTraceEnabled();
    }

    private static boolean finest() {
        return log.isTraceEnabled();
    }

    /**
     * Every log line gets the same prefix and ends with the target, so lines from different
     * clients can be told apart.
     */
    private String msg(String msg) {
        return "BQ:: " + msg + "; " + target;
    }

    /*-[ Constants ]---------------------------------------------------------------------------*/

    private static final long OneSecond = 1000;
    private static final long OneMinute = OneSecond * 60;
    private static final long FiveMinutes = OneMinute * 5;
    private static final long FifteenMinutes = OneMinute * 15;
}
