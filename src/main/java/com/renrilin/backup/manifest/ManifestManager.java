package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupId;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.backup.save.BackupClientStats;
import com.renrilin.backup.save.BackupServerStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.backup.save.FileTodoStats;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.CompressUtility;
import com.renrilin.io.FileUtility;
import com.renrilin.io.IOUtil;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.SecurePathSet;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.mac.util.VolumeEnumerator;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Class to manage the contents of a manifest directory.
 */
public abstract class ManifestManager<S extends BackupStats, P extends BackupArchiveProperties, M extends ClientManifest2>
        implements IArchiveFileNames, IClientManifest2Context, IManifestDataFilesOwner {
    private static final Logger log = LoggerFactory.getLogger(ManifestManager.class);

    public static final String NULL_MANIFEST_PATH = "NULL_MANIFEST_PATH";

    private static final Map<String, CacheEntry> cache = new HashMap<String, CacheEntry>();

    protected final ManifestConfiguration config;

    private File manifestFile;
    private File parentFile;

    private final S stats;
    private P props;
    private PropsMonitor propsMonitor = new PropsMonitor();
    private boolean initialized;
    private final ManifestDataFiles dataFiles = new ManifestDataFiles(this);
    private final M manifest;
    private int openCount;
    private IManifestManagerHandler handler;

    public static void clearInstanceCache() {
        synchronized (cache) {
            cache.clear();
        }
    }

    /**
     * Returns the singleton instance for a given manifest configuration. If this
     * is the first time this method has been called, an instance will be created
     * and held and then returned to the caller... On subsequent calls, the held
     * instance will simply be returned.
     */
    public static ManifestManager getInstance(ManifestConfiguration config) {
        // One instance is kept per source id, target id and side; a second config with the same
        // three values gets the first instance and its own settings are ignored.
        String cacheKey = getCacheKey(config.getSourceId(), config.getTargetId(), config.isBackupTarget());
        ManifestManager manifestManager;
        synchronized (cache) {
            CacheEntry entry = cache.get(cacheKey);
            if (entry == null) {
                entry = new CacheEntry();
                try {
                    Class<? extends ManifestManager> managerClass = config.getManifestManagerClass();
                    // Subclasses must declare a constructor taking exactly one
                    // ManifestConfiguration; any reflection or constructor failure is rethrown
                    // unchecked and nothing is cached.
                    Constructor<? extends ManifestManager> constructor = managerClass
                            .getDeclaredConstructor(ManifestConfiguration.class);
                    entry.manifestManager = constructor.newInstance(config);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                cache.put(cacheKey, entry);
            }
            manifestManager = entry.manifestManager;
        }
        return manifestManager;
    }

    private static String getCacheKey(long sourceId, long targetId, boolean source) {
        return "" + sourceId + "|" + targetId + "|" + source;
    }

    protected ManifestManager(ManifestConfiguration config) {
        // These asserts only run with assertions enabled; ids are expected to be positive.
        assert config != null;
        long sourceId = config.getSourceId();
        assert sourceId > 0;
        long targetId = config.getTargetId();
        assert targetId > 0;
        String manifestPath = config.getManifestPath();

        // An empty or null path leaves manifestFile and parentFile null, which makes isAvailable()
        // false and initialize() fail until setNewManifestPath() supplies one.
        setManifestFile(manifestPath);
        this.config = config;

        this.stats = initStats(sourceId, targetId);
        // The manager is passed while still under construction; handler is not yet set at this
        // point.
        this.manifest = initManifest(this);
        this.handler = config.getHandler();

        log.info(msg("ManifestManager constructed."));
    }

    protected abstract M initManifest(ManifestManager managerManager);

    /**
     * The sub class should create an instance of its stats class using the GUIDs
     * given.
     * 
     * @param sourceId
     * @param targetId
     * @return BackupStats
     */
    protected abstract S initStats(long sourceId, long targetId);

    public ManifestConfiguration getConfig() {
        return config;
    }

    private void setManifestFile(String manifestPath) {
        if (LangUtils.hasValue(manifestPath)) {
            manifestFile = new File(manifestPath);
            parentFile = manifestFile.getParentFile();
        } else {
            manifestFile = null;
            parentFile = null;
        }
    }

    @Override
    public ManifestDataFiles getDataFiles() {
        return dataFiles;
    }

    public void release() {
        closeFilesIfUnused();
    }

    /**
     * Increments the open count and opens the manifest files if needed. Callers
     * must pass the returned manifest to closeManifest() when done. Returns null
     * if the manifest could not be initialized for some reason...check the log to
     * find the reason.
     * 
     * @return ClientManifest
     */
    public synchronized ClientManifest2 openManifest() {
        // initialize() is cheap once initialized, but isInitialized() re-checks that the directory
        // still exists and may reset the cached properties.
        if (initialize()) {
            this.openCount++;
            // Only open the files if we know must (initialize() passes if
            // this is a new manifest which gets lazily opened per-file then
            // cached).
            if ((this.openCount == 1) || !dataFiles.isOpen()) {
                if (log.isTraceEnabled()) {
                    log.trace(msg("Opening files"));
                }
                try {
                    dataFiles.openFiles();
                } catch (FileNotFoundException e) {
                    log.warn(msg("FileNotFoundException!  Setting initialized to FALSE! " + e));
                    // A missing file marks the instance uninitialized so the next open re-runs
                    // initialize(); the open count stays incremented here and is only reset by
                    // closeFiles().
                    this.initialized = false;
                    return null;
                } catch (IOException e) {
                    DebugException d = new DebugException(msg("Exception opening manifest! " + e), e);
                    log.warn(d.getMessage(), d);
                    return null;
                }
            }
            return this.manifest;
        } else {
            log.debug(msg("Attempting to open a manifest and not initialized!"));
            return null;
        }
    }

    public synchronized void closeManifest(ClientManifest2 manifest) {
        if (manifest != null) {
            // TODO: safety check to make sure we're asking for the right one!!
            if (this.openCount > 0) {
                --this.openCount;
            }
        }
    }

    @Override
    public void truncateBackupFile(FileId fileId) throws IOException {
        this.manifest.truncateBackupFile(fileId, true);
    }

    public BackupClientProperties getClientProperties() throws IOException {
        return (BackupClientProperties) getProperties();
    }

    public BackupServerProperties getServerProperties() throws IOException {
        return (BackupServerProperties) ManifestManager.this.getProperties();
    }

    /**
     * Properties are loaded once and cached; the field is cleared on delete, path change or a
     * failed isInitialized() check, which forces a reload here.
     */
    public P getProperties() throws IOException {
        // double-check idiom for performance
        P p = this.props;
        if (p != null) {
            return p;
        }
        synchronized (propsMonitor) {
            p = this.props;
            if (p != null) {
                return p;
            }

            // Loading properties may create the manifest directory, so a missing parent fails here
            // with IOException rather than creating files elsewhere.
            if (!isAvailable() || !makeManifestDir()) {
                throw new IOException("Invalid BackupArchiveProperties! " + this);
            }

            File propsFile = new File(getPropertiesFilePath());
            try {
                p = initProps(propsFile);
            } catch (IllegalArgumentException iae) {
                // Properties file corrupted, binary data is inserted in the plain text file.
                // Remove the file and recreate the properties file.
                log.info("Illegal argument present in properties file, trying to recover by deleting file and recreate; "
                        + "propsFile={}", propsFile);
                // Only IllegalArgumentException triggers this recovery; the file is deleted and
                // loaded fresh, so earlier property values are lost. A second failure propagates
                // to the caller.
                propsFile.delete();
                p = initProps(propsFile);
            }
            initProps(p);
            // Stored immediately so freshly created or recovered properties exist on disk before
            // any other code reads the file.
            p.store();

            this.props = p;
            return p;
        }
    }

    protected abstract P initProps(File propsFile);

    private void initProps(P props) throws IOException {
        props.initMaintenanceTimestamps();
    }

    @Override
    public P getPropertiesWithoutInitializing() {
        return props;
    }

    /**
     * @return true on success and false on failure.
     */
    public synchronized boolean initialize() {
        if (!isInitialized()) {
            if (isAvailable() && makeManifestDir()) {
                // The count is raised for the duration of setup so a nested openManifest() (for
                // example from initStats()) does not see zero and close the files
                // mid-initialization; the finally block undoes it.
                ++this.openCount;
                try {
                    checkVersionBeforeOpening();
                    IMultiBlockManifest blockManifest = createBlockManifest();
                    dataFiles.initDataFiles(blockManifest);
                    dataFiles.openFiles();
                    // Set before checkVersion(), initStats() and tagManifest() because initStats()
                    // only runs its body when initialized is true; any exception in those later
                    // steps resets it to false.
                    this.initialized = true;
                    checkVersion();
                    initStats();
                    tagManifest();
                    log.debug(msg("ManifestManager initialized."));
                } catch (Exception e) {
                    // Any failure, including a version check throwing, leaves the instance
                    // uninitialized with data files de-initialized, so the next openManifest()
                    // retries from scratch.
                    this.initialized = false;
                    dataFiles.deInitialize();
                    if (e instanceof FileNotFoundException) {
                        log.warn(msg("FileNotFoundException!  Setting initialized to FALSE! " + e));
                    } else {
                        DebugException d = new DebugException(msg("Exception initializing ManifestManager " + e), e);
                        log.warn(d.getMessage(), d);
                    }
                } finally {
                    // Always balanced with the increment above; closeFilesIfUnused() then closes
                    // the files unless a caller already holds an open manifest.
                    --this.openCount;
                    closeFilesIfUnused();
                }
            } else {
                this.initialized = false;
                log.info(msg("Manifest path is invalid: " + this.manifestFile));
            }
        }
        return this.initialized;
    }

    private IMultiBlockManifest createBlockManifest() throws IOException {
        if (isBackupTarget()) {
            MultiSourceBlockManifest multiManifest = new MultiSourceBlockManifest(getManifestPath());
            float weakLF = getConfig().getWeakCacheLoadFactor();
            float strongLF = getConfig().getStrongCacheLoadFactor();
            int strongMax = getConfig().getStrongCacheMaxSize();
            BlockLookupCache cache = new BlockLookupCache(multiManifest, weakLF, strongLF, strongMax);
            multiManifest.setBlockLookupCache(cache);
            return multiManifest;
        } else {
            // The source side must already be at legacy version 6 or higher before the block
            // archive is built; lower versions abort initialization.
            if (getProperties().getManifestVersionLegacy() < 6) {
                throw new DebugRuntimeException("Archive version is < {}", 6);
            }
            long id = getSourceId();
            MultiBlockArchive multiBlockArchive = new MultiBlockArchive(getManifestPath(), id);
            multiBlockArchive.setMaxBlockDataFileSize(getConfig().getBlockArchiveDataFileSize());
            return multiBlockArchive;
        }
    }

    /**
     * create the manifest if the folder doesn't exist
     */
    private boolean makeManifestDir() {
        // An existing manifest directory counts as success; the handler is notified only when this
        // call actually created it.
        if (this.manifestFile != null && !this.manifestFile.exists()) {
            if (this.parentFile != null && confirmParent(this.parentFile)) {
                boolean created = FileUtility.mkdir(this.manifestFile);
                if (created) {
                    log.info(msg("Manifest directory created."));
                    if (this.handler != null) {
                        this.handler.manifestDirCreated(this);
                    }
                }
                return created;
            }
            log.warn(msg("Parent is invalid when making manifest directory!"));
            return false;
        }
        return true;
    }

    public synchronized boolean isInitialized() {
        if (this.initialized) {
            // A previously initialized instance is demoted if the directory has vanished or data
            // files were de-initialized; cached properties are dropped so they are reloaded from
            // the new state.
            this.initialized = isAvailableAndExists() && dataFiles.isInitialized();
            if (!this.initialized) {
                this.props = null;
            }
        }
        return this.initialized;
    }

    public boolean isInitializedWithoutConfirming() {
        return this.initialized;
    }

    public boolean isAvailableAndExists() {
        return isAvailable() && this.manifestFile.exists();
    }

    /**
     * This method checks to make sure he parent folder of the manifest exists and
     * it's not a mac volume that has been trashed! It does not guarantee that the
     * folder underneath the parent exists!
     */
    public boolean isAvailable() {
        File manifestFile = this.manifestFile;
        File parentFile = this.parentFile;
        // Reads the fields into locals so a concurrent setNewManifestPath() cannot null them
        // between the checks.
        if (manifestFile != null && parentFile != null && isParentValid(parentFile)) {
            return true;
        }
        return false;
    }

    /**
     * May return true if it is attempts to initialize the manifest.
     */
    public boolean isUsable() {
        File manifestFile = this.manifestFile;
        return manifestFile != null;
    }

    protected boolean isParentValid(File parentFile) {
        // first do a general exists check
        boolean valid = parentFile.exists();
        if (SystemProperties.isOs(Os.Macintosh)) {
            String safePath = FileUtility.getSafePath(parentFile, Os.Macintosh);
            String volumeName = FileUtility.getMacVolumeName(safePath);

            if (volumeName != null) {
                // On Mac, a parent on a named volume is valid only if the volume is still valid,
                // overriding the plain exists() result.
                valid = VolumeEnumerator.isValidVolume(new File("/Volumes//" + volumeName));
            }
        }
        return valid;
    }

    /**
     * This method allows the caller to have a secondary stage of parent validation.
     * Default implementation is just like isAvailable(), but may be overridden. The
     * parameter required is normally the same as "this.parentFile".
     */
    protected boolean confirmParent(File parentFile) {
        return parentFile.exists();
    }

    /**
     * See closeFiles()...this method will only call closeFiles() if the openCount
     * is zero.
     */
    public synchronized void closeFilesIfUnused() {
        if (this.openCount <= 0 && dataFiles.isOpen()) {
            if (isInitializedWithoutConfirming()) {
                if (log.isTraceEnabled()) {
                    log.trace(msg("No open manifest sessions, closing files"));
                }
                closeFiles();
            } else {
                if (log.isTraceEnabled()) {
                    log.trace(msg("ManifestManager is not initialized...skipping closeFilesIfUnused()."));
                }
            }
        }
    }

    /**
     * This method actually ensures that all files are closed. The manifest folder
     * may not exist when this method is called! NOTE: this method should be called
     * with great care! It actually closes all the manifest files and ignores the
     * openCount!
     */
    public synchronized void closeFiles() {
        if (log.isTraceEnabled()) {
            log.trace(msg("Physically closing Manifest and files."));
        }
        dataFiles.closeFiles();
        // Resetting to zero keeps a later closeManifest() from driving the count negative and
        // keeps closeFilesIfUnused() consistent with the now-closed files.
        this.openCount = 0;
    }

    /**
     * this method checks the manifest version (usually before opening the manifest
     * for the first time) and makes sure that the current version gets set if
     * necessary.
     */
    private void checkVersionBeforeOpening() throws IOException {
        if (getProperties().getManifestVersionLegacy() >= 7) {
            // this is whats most likely...just return
            return;
        }

        else if (getProperties().getManifestVersionLegacy() == 0) {
            if (isBackupTarget()) {
                log.warn(msg("MANIFEST VERSION IS 0 on source-side, DELETING CACHE!"));
                // delete() clears initialized and props; initialization then continues and the
                // later reads recreate properties in the emptied directory.
                delete();
            } else {
                // on dest-side, jump to ver 7 if the .6to7ind exists...
                if (new File(getMigration6To7IndicatorPath()).exists()) {
                    // Indicators are checked from newest to oldest so the highest completed
                    // migration wins, for example .6to7ind present sets 7 even if .5to6ind also
                    // exists.
                    log.warn(msg("MANIFEST VERSION IS 0 on dest-side, .6to7ind exists so setting to 7!"));
                    getProperties().setManifestVersion(7);
                    getProperties().store();
                    log.warn(msg("...DONE setting to 7"));
                }
                // ...otherwise jump to ver 6 if the .5to6ind exists...
                else if (new File(getMigration5To6IndicatorPath()).exists()) {
                    log.warn(msg("MANIFEST VERSION IS 0 on dest-side, .5to6ind exists so setting to 6!"));
                    getProperties().setManifestVersion(6);
                    getProperties().store();
                    log.warn(msg("...DONE setting to 6"));
                }
                // ...otherwise jump to ver 5 if the .4to5ind exists...
                else if (new File(getMigration4To5IndicatorPath()).exists()) {
                    log.warn(msg("MANIFEST VERSION IS 0 on dest-side, .4to5ind exists so setting to 5!"));
                    getProperties().setManifestVersion(5);
                    getProperties().store();
                    log.warn(msg("...DONE setting to 5"));
                }
                // ...otherwise jump all the way to ver 4
                else {
                    log.warn(msg("MANIFEST VERSION IS 0 on dest-side, setting to 4!"));
                    getProperties().setManifestVersion(4);
                    getProperties().store();
                    log.warn(msg("...DONE setting to 4"));
                }
            }
        }

        else if (getProperties().getManifestVersionLegacy() < 7) {
            throw new DebugRuntimeException(msg("MANIFEST NO LONGER SUPPORTED - manifestVersion="
                    + getProperties().getManifestVersionLegacy()));
        }
    }

    /**
     * This is called after the manifest files have been fully opened. Throws an
     * exception if the manifest should be deleted for any reason.
     */
    private void checkVersion() throws IOException {
        // Runs after the files are open, so any version set during opening that is still below 7
        // fails initialization here.
        if (getProperties().getManifestVersionLegacy() < 7) {
            throw new DebugRuntimeException("Got unexpected manifest version "
                    + getProperties().getManifestVersionLegacy());
        }
    }

    /**
     * This method will open the client manifest, call clearManifest(), and close
     * the manifest.
     */
    public synchronized boolean clear() {
        ClientManifest2 manifest = openManifest();
        if (manifest != null) {
            try {
                log.info(msg("CLEARING MANIFEST"));
                manifest.clearManifest();
                getProperties().clear();
                stats.reset();
                // TODO: reset compression/dedupe stats?
                return true;
            } catch (Exception e) {
                log.warn(msg("Exception during clear()! " + e), e);
            } finally {
                closeManifest(manifest);
                closeFilesIfUnused();
            }
        } else {
            log.info(msg("Attempting to clear and failed to open manifest!"));
        }
        return false;
    }

    public synchronized void delete() {
        SoftDeleteCode softDeleteCode = config.isSoftDelete() ? SoftDeleteCode.DELETED : null;
        delete(softDeleteCode);
    }

    /**
     * Deletes the whole folder! NOTE: Soft deleting from the destination is only
     * valid if you can be sure that the source is not trying to reset its cache!
     */
    public synchronized void delete(SoftDeleteCode softDeleteCode) {
        // Cleared first so concurrent callers see the manager as uninitialized before any file is
        // touched.
        this.initialized = false;
        try {
            log.info(msg("DELETING MANIFEST" + (softDeleteCode != null ? " *SOFT DELETE* softDeleteCode="
                    + softDeleteCode : "")));
            closeFiles();
            // so other threads can't possibly reload any of the files until
            // removing is done!
            dataFiles.deInitialize();
            this.props = null;
            // Failures anywhere in deletion are only logged at debug level; the instance still
            // ends up uninitialized with props cleared.
            ManifestRemoval.removeManifest(getManifestPath(), softDeleteCode, true);
        } catch (Throwable e) {
            log.debug(msg("Exception during deleteFiles()! " + e), e);
        }
    }

    /**
     * This method allows the caller to set a new manifest path for the instance.
     * This way the stats and settings can be saved while the manifest is updated.
     * Prior to setting the new manifestPath, any existing files will be closed.
     * Calling this method only sets the paths...the manifest still needs to be
     * opened at some point after. This process also closes the manifest files and
     * marks the instance as not initialized so it must be opened at least once
     * after the manifest path is reset.
     * 
     * @param manifestPath
     */
    public synchronized void setNewManifestPath(String manifestPath) {
        // first check to see if a null change is being requested
        if (this.manifestFile == null && manifestPath == null) {
            if (log.isTraceEnabled()) {
                log.trace(msg("Manifest paths are both NULL...no change necessary."));
            }
            return;
        }
        // since we checked for the above case, if any paths or values are null,
        // a change must be necessary
        boolean isChanged = this.manifestFile == null
                || manifestPath == null
                || !this.manifestFile.equals(new File(manifestPath));
        if (isChanged) {
            log.info(msg("Setting new manifestPath=" + manifestPath));
            // Order matters: mark uninitialized, close and de-initialize files and drop props
            // before switching paths, so nothing is reopened against the old directory.
            this.initialized = false;
            closeFiles();
            dataFiles.deInitialize();
            this.props = null;
            config.updatePaths(manifestPath);
            setManifestFile(manifestPath);
        } else {
            if (log.isTraceEnabled()) {
                log.trace(msg("Manifest path is the same...no change necessary."));
            }
        }
    }

    /**
     * Returns the stats instance held by this manager. It is created at
     * construction, so if the manifest has not been opened this stats object will
     * only have its defaults.
     * 
     * @return BackupStats instance.
     */
    @Override
    public S getStats() {
        return this.stats;
    }

    /**
     * Does nothing unless initialized; it opens a manifest session itself, so it can be called
     * from initialize() while the count is held.
     */
    public synchronized S initStats() {
        if (this.initialized) {
            ClientManifest2 manifest = openManifest();
            if (manifest != null) {
                try {
                    manifest.getFileManifest().initStats(false);
                    this.stats.setNumFilesBackedUp(manifest.getFileManifest().getNumSavedFiles());
                    P p = getProperties();
                    if (p != null) {
                        this.stats.setLastBackupTimestamp(p.getLastBackupTimestamp());
                        this.stats.setLastCompletedBackupTimestamp(p.getLastCompletedBackupTimestamp());
                        this.stats.setManifestSize(getTotalManifestSize());
                        this.stats.setCompactStats(p.getReportCompactStats());

                        if (isBackupTarget()) {
                            BackupClientProperties cp = (BackupClientProperties) p;
                            BackupClientStats bcs = (BackupClientStats) this.stats;
                            for (FileTodoStats fts : bcs.getAllFileTodoStats()) {
                                Long setId = fts.getBackupSetId();

                                long nextBackupTimestamp = cp.getNextBackupTimestamp(setId);
                                // greater than 2 days out seems weird
                                if (nextBackupTimestamp > System.currentTimeMillis() + 172800000L) {
                                    log.warn(msg("Resetting INVALID nextBackupTimestamp=" + nextBackupTimestamp
                                            + ", backupSetId=" + setId));
                                    nextBackupTimestamp = -1L;
                                    cp.setNextBackupTimestamp(setId, nextBackupTimestamp);
                                    cp.store();
                                }
                                fts.setNextBackupTimestamp(nextBackupTimestamp);

                                long lastBackupTimestamp = cp.getLastBackupTimestamp(setId);
                                fts.setLastBackupTimestamp(lastBackupTimestamp);

                                long lastCompletedBackupTimestamp = cp.getLastCompletedBackupTimestamp(setId);
                                fts.setLastCompletedBackupTimestamp(lastCompletedBackupTimestamp);

                                long resumeTimestamp = cp.getResumeTimestamp(setId);
                                fts.setResumeTime(resumeTimestamp);
                            }
                            bcs.setRemoteManifestSize(cp.getRemoteManifestSize());
                        } else {
                            BackupServerProperties sp = (BackupServerProperties) p;
                            BackupServerStats bss = (BackupServerStats) this.stats;
                            bss.setDataSize(dataFiles.getBlockDataFileLength());
                            bss.setNumFilesScanned(sp.getNumFilesScanned());
                            bss.setNumBytesScanned(sp.getNumBytesScanned());
                            bss.setNumRemainingFilesToBackup(sp.getNumRemainingFiles());
                            bss.setNumRemainingSourceBytes(sp.getNumRemainingBytes());
                        }
                    }
                } catch (IOException e) {
                    DebugException d = new DebugException(msg("Exception during initStats() " + e), e);
                    log.warn(d.getMessage(), d);
                } finally {
                    closeManifest(manifest);
                }
            }
        }
        // and return the stats this instance continues to hold (with or w/o the
        // latest changes).
        return this.stats;
    }

    /**
     * Returns the size of all the open files! NOT the size as reported by the file
     * system!
     * 
     * @see getTotalManifestSize().
     */
    public synchronized long getManifestSize() {
        return dataFiles.getSize();
    }

    /**
     * Returns the size of all the manifest files in the folder, as reported by the
     * file system.
     * 
     * @see getManifestSize().
     */
    public synchronized long getTotalManifestSize() {
        // -1 means the manifest directory is unavailable or missing, not an empty directory.
        long total = -1L;
        if (isAvailableAndExists()) {
            total = FileUtility.calcDiskUsage(this.manifestFile);
        }
        return total;
    }

    /**
     * This method is called just after successfully initializing the manifest.
     */
    private void tagManifest() {
        // Only the destination side writes a tag file named after the source id, containing that
        // id as text; a failed write is logged and not retried until the file is absent again.
        if (!isBackupTarget()) {
            // This is returned by "isBackupTarget()": source == true
            // so only tag the manifest on dest side dir
            String sourceGuidStr = "" + getSourceId();
            File idPath = new File(getManifestPath(sourceGuidStr));
            if (!idPath.exists()) {
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(idPath);
                    out.write(sourceGuidStr.getBytes());
                    out.flush();
                } catch (Exception e) {
                    log.warn("Failed to tag manifest folder! idPath=" + idPath);
                } finally {
                    IOUtil.close(out);
                }
                // Logged even when writing the tag failed.
                log.info(msg("Manifest tagged."));
            }
        }
    }

    @Override
    public boolean isBackupTarget() {
        return this.config.isBackupTarget();
    }

    @Override
    public BackupId getBackupId() {
        return this.config.getBackupId();
    }

    @Override
    public long getSourceId() {
        return this.config.getSourceId();
    }

    @Override
    public long getTargetId() {
        return this.config.getTargetId();
    }

    public synchronized void saveSecurePathSets(Collection<SecurePathSet> securePathSets) throws IOException {
        File file = new File(getSecurePathSetsPath());
        writeObject(securePathSets, file);
    }

    public synchronized boolean hasSecurePathSets() {
        File file = new File(getSecurePathSetsPath());
        return file.exists();
    }

    public synchronized Collection<SecurePathSet> getSecurePathSets() {
        Collection<SecurePathSet> paths = null;
        File file = new File(getSecurePathSetsPath());

        // Reads the current format, a collection; if that yields null, the same file is read as a
        // single legacy entry and rewritten in the collection format.
        try {
            paths = (Collection<SecurePathSet>) readObject(file, "secure path sets");
        } catch (Exception e) {
            log.warn(msg("Exception getting secure path sets, try legacy. " + e));
        }

        // LEGACY
        if (paths == null) {
            try {
                SecurePathSet legacy = (SecurePathSet) readObject(file, "legacy secure path set");
                if (legacy != null) {
                    log.info(msg("Adding legacy secure path " + legacy));
                    paths = new ArrayList<SecurePathSet>();
                    paths.add(legacy);
                    saveSecurePathSets(paths);
                }
            } catch (Exception e) {
                DebugException d = new DebugException(msg("Exception getting legacy secure path set. " + e), e);
                log.warn(d.getMessage(), d);
            }
        }

        return paths;
    }

    public synchronized void saveRemoteRetentionPolicy(RetentionPolicy policy) throws IOException {
        File file = new File(getRetentionPolicyPath());
        writeObject(policy, file);
    }

    public synchronized boolean hasRemoteRetentionPolicy() {
        File file = new File(getRetentionPolicyPath());
        return file.exists();
    }

    public synchronized RetentionPolicy getRemoteRetentionPolicy() {
        RetentionPolicy policy = null;
        try {
            File file = new File(getRetentionPolicyPath());
            policy = (RetentionPolicy) readObject(file, "retention policy");
        } catch (Exception e) {
            DebugException d = new DebugException(msg("Exception getting retention policy. " + e), e);
            log.warn(d.getMessage(), d);
        }
        return policy;
    }

    /**
     * Compresses / Saves / Serializes the given object into a binary file at the
     * given location.
     * 
     * @param object
     * @param file
     * @throws IOException
     */
    private void writeObject(Object object, File file) throws IOException {
        // The old file is removed before writing, so a failure during compression or writing
        // leaves no file rather than the previous contents.
        file.delete();

        byte[] bytes = CompressUtility.compressObject(object);
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
    }

    /**
     * Reads in and converts the given binary file at the given location into its
     * corresponding serialized object.
     * 
     * @param file
     * @param msg
     * @return the object, or null if the file is missing, empty or unreadable
     */
    private Object readObject(File file, String msg) {
        Object object = null;

        FileInputStream input = null;
        try {
            // A missing or empty file returns null rather than throwing; read errors are logged
            // and also return null.
            if (file.exists() && (file.length() > 0)) {
                Stopwatch stopwatch = new Stopwatch();

                input = new FileInputStream(file);
                // The cast limits the file to what fits in an int byte array; a single read() call
                // fills the buffer.
                byte[] bytes = new byte[(int) file.length()];
                input.read(bytes);
                object = CompressUtility.uncompressObject(bytes);

                log.trace(msg("Done loading " + msg + ". time(ms)=" + stopwatch.stop()));
            }
        } catch (Exception e) {
            log.warn(msg("Exception getting " + msg + "! " + e));
        } finally {
            IOUtil.close(input);
        }

        return object;
    }

    @Override
    public String getTransactionLogPath() {
        return getManifestPath("cptl");
    }

    @Override
    public String getFileManifestPath() {
        return getManifestPath("cpfmf");
    }

    public String getBlockManifestPath() {
        return getManifestPath("cpbmf");
    }

    private String getPropertiesFilePath() {
        return getManifestPath("cp.properties");
    }

    public boolean propertiesExists() {
        return new File(getPropertiesFilePath()).exists();
    }

    String getMigration4To5IndicatorPath() {
        return getManifestPath(MigrationIndicator.IND_4_TO_5);
    }

    String getMigration5To6IndicatorPath() {
        return getManifestPath(MigrationIndicator.IND_5_TO_6);
    }

    String getMigration6To7IndicatorPath() {
        return getManifestPath(MigrationIndicator.IND_6_TO_7);
    }

    @Override
    public String getHistoryDataFilePath() {
        return getManifestPath("cphdf");
    }

    /**
     * Secure path files
     */
    private String getSecurePathSetsPath() {
        // Existing files are found by this name, so changing it would orphan stored secure path
        // sets.
        return getManifestPath("cpbp"); // don't change
    }

    private String getRetentionPolicyPath() {
        return getManifestPath("cprp");
    }

    public String getManifestPath(String path) {
        return getManifestPath() + "/" + path;
    }

    public String getManifestPath() {
        // Without a path, all derived paths are built under the NULL_MANIFEST_PATH marker text
        // instead of throwing.
        return this.manifestFile != null ? this.manifestFile.getPath() : NULL_MANIFEST_PATH;
    }

    /**
     * Returns the absolute path of the parent directory that has the manifest
     * directory underneath it.
     */
    public String getManifestParentAbsolutePath() {
        return this.parentFile != null ? this.parentFile.getAbsolutePath() : NULL_MANIFEST_PATH;
    }

    private String msg(String msg) {
        return msg + "; " + this;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("MM[").append(isBackupTarget() ? "BT " : "BS ").append(getBackupId());
        b.append(": openCount=").append(this.openCount);
        b.append(", initialized = ").append(this.initialized);
        b.append(", dataFiles.open = ").append(dataFiles.open);
        b.append(", ").append(this.manifestFile);
        b.append("]");
        return b.toString();
    }

    public void log() {
        if (initialized) {
            log.info("ManifestManager={}", this);
            log.info("ManifestManager.props={}", props);
            log.info("ManifestManager.dataFiles.size={}", dataFiles.getSize());
            log.info("ManifestManager.dataFiles.tl={}", dataFiles.getTransactionLog());
            log.info("ManifestManager.dataFiles.fmf={}", dataFiles.getFileManifest());
            IMultiBlockManifest bmf = dataFiles.getBlockManifest();
            log.info("ManifestManager.dataFiles.bmf={}", bmf);
            if (bmf != null) {
                log.info("ManifestManager.dataFiles.bmf.length={}", bmf.length());
                if (bmf instanceof MultiBlockArchive) {
                    log.info("ManifestManager.dataFiles.blockDataFileLength={}", dataFiles.getBlockDataFileLength());
                    ((MultiBlockArchive) bmf).getSiloManager().logPointers();
                }
            }
            // Only the destination-side block manifest is a MultiSourceBlockManifest, so the cast
            // depends on isBackupTarget() being true.
            if (isBackupTarget()) {
                log.info("ManifestManager.dataFiles.blockCache={}", ((MultiSourceBlockManifest) dataFiles
                        .getBlockManifest()).getBlockLookupCache());
            }
        } else {
            log.info("ManifestManager NOT initialized");
        }
    }

    public static interface IManifestManagerHandler {
        public void manifestDirCreated(ManifestManager manager);
    }

    public static interface MigrationIndicator {
        public static final String IND_4_TO_5 = ".4to5ind";
        public static final String IND_5_TO_6 = ".5to6ind";
        public static final String IND_6_TO_7 = ".6to7ind";
    }

    private static class CacheEntry {
        public ManifestManager manifestManager;
    }

    private static class PropsMonitor {
    }
}
