package com.renrilin.backup.handler;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupClient;
import com.renrilin.backup.BackupId;
import com.renrilin.backup.manifest.ClientManifest2;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.save.BackupQueue;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.io.CompressionIOException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.Session;
import com.renrilin.nio.SharedMemory;
import com.renrilin.nio.SharedMemoryBuffer;
import com.renrilin.os.RootPaths;
import com.renrilin.os.Volume;
import com.renrilin.os.win.vss.IVolumeShadowSet;
import com.renrilin.os.win.vss.VolumeShadowService;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.Deflater;

/**
 * Per-target backup working state: buffers, shared memory, the deflater, the open manifest and the
 * VSS snapshot. close must be called to release them.
 */
public final class BackupEnv {
    private static final Logger log = LoggerFactory.getLogger(BackupEnv.class);

    /** For the whole-file backup file read buffer. */
    private static final int READ_BUFFER_SIZE = 16 * 1024; // 16KB

    /** Buffer for delta data, allocated once per BackupEnv. */
    private static final int DELTA_BUFFER_SIZE = 2 * 1024 * 1024; // 2MB

    /** Size of each shared memory area. */
    private static final int SHARED_MEMORY_SIZE = (DELTA_BUFFER_SIZE * 9 / 8); // DELTA_BUFFER_SIZE plus room for the event header

    /**
     * Minimum gap in ms between VSS open attempts, which is one minute.
     */
    private static final long VSS_RETRY_DELAY = 60000;

    private final long envTime = System.currentTimeMillis();
    private final BackupClient backupTarget;
    private final boolean near;
    private final ManifestManager manifestMgr;
    private final ClientManifest2 manifest;
    private final BackupQueue backupQueue;
    private final BackupCiphers backupCiphers;
    private final byte[] readBuffer;
    private final byte[] deltaBuffer;
    private IVolumeShadowSet vss;
    private final BackupEnv.VSSMonitor vssMonitor = new BackupEnv.VSSMonitor();
    private HashSet<Character> fixedDriveCache;
    private long lastVssAttempt;

    // use speed level
    private final Deflater deflater = new Deflater(Deflater.BEST_SPEED);

    /**
     * Shared memory for backup data todo items.
     */
    private final SharedMemory todoSharedMemory;

    /**
     * Shared memory for backup data tasks.
     */
    private final SharedMemory taskSharedMemory;

    public BackupEnv(BackupClient backupTarget, ManifestManager manifestMgr) {
        this.backupTarget = backupTarget;
        this.near = backupTarget.isNear();
        this.manifestMgr = manifestMgr;
        // The manifest is opened here and is closed again only in close.
        this.manifest = this.manifestMgr.openManifest();
        this.backupQueue = backupTarget.getBackupQueue();

        this.backupCiphers = backupTarget.getBackupManager().getBackupCiphers();

        // These buffers are allocated once and reused for every file, so callers must not hold on
        // to them across uses.
        this.readBuffer = new byte[READ_BUFFER_SIZE];
        this.deltaBuffer = new byte[DELTA_BUFFER_SIZE];

        // Each area is 9/8 of 2MB, which is 2359296 bytes.
        this.todoSharedMemory = new SharedMemory(SHARED_MEMORY_SIZE);
        this.taskSharedMemory = new SharedMemory(SHARED_MEMORY_SIZE);

        //
        // if the current OS is Windows, cache the fixed drive names
        //
        if (SystemProperties.isOs(Os.Windows)) {
            this.fixedDriveCache = new HashSet<Character>();
            List<Volume> fixed = RootPaths.getFixedRootFiles();
            for (Volume v : fixed) {
                // The cache key is the first character of the root path, which is the drive
                // letter.
                fixedDriveCache.add(Character.valueOf(v.getRootDir().getAbsolutePath().charAt(0)));
            }
        }

    }

    /**
     * @return the backupTarget
     */
    public BackupClient getBackupTarget() {
        return backupTarget;
    }

    /**
     * @return the near
     */
    public boolean isNear() {
        return near;
    }

    /**
     * @return the manifest
     */
    public ClientManifest2 getManifest() {
        return manifest;
    }

    /**
     * @return the backupQueue
     */
    public BackupQueue getBackupQueue() {
        return backupQueue;
    }

    /**
     * @return the backupCiphers
     */
    public BackupCiphers getBackupCiphers() {
        return backupCiphers;
    }

    public byte[] getReadBuffer() {
        return readBuffer;
    }

    public byte[] getDeltaBuffer() {
        return deltaBuffer;
    }

    /** @see SharedMemory#allocate(int) */
    public final SharedMemoryBuffer getTodoSharedMemoryForBackupData(final int len)
            throws SharedMemory.SharedMemoryClosedException {
        return this.todoSharedMemory.allocate(len);
    }

    /** @see SharedMemory#allocate(int) */
    final SharedMemoryBuffer getTaskSharedMemoryForBackupData(final int headerLen, final int dataLen)
            throws SharedMemory.SharedMemoryClosedException {
        // This single allocation covers both the header and the data; the data section begins
        // after headerLen.
        final SharedMemoryBuffer sharedMem = this.taskSharedMemory.allocate(headerLen + dataLen);
        final ByteBuffer sb = sharedMem.getBuffer();
        // Skips the header bytes and marks the data start, so that reset returns here.
        sb.position(sb.position() + headerLen);
        sb.mark();
        assert dataLen == sb.remaining();
        return sharedMem;
    }

    /**
     * @return Returns the cipher pair of the current session, or <code>null</code> if there is no session.
     */
    final ICipherPair getSessionCipher() {
        Session session = this.backupTarget.getSession();
        // Returns null when there is no session, so callers must handle that case.
        return (session != null) ? session.getSessionCipherPair() : null;
    }

    /**
     * Uses the backing arrays of both buffers, so both must be array-backed. On success,
     * output.limit marks the end of the compressed data and output.position is left unchanged.
     */
    final int deflate(ByteBuffer input, ByteBuffer output) throws CompressionIOException {
        try {
            // Without reset, input left over from the previous call would be compressed again
            // along with the new data.
            deflater.reset(); // important, clears out the previous deflator input/output
            deflater.setInput(input.array(), input.position(), input.remaining());
            deflater.finish(); // sets the deflator to finish state
            int outPos = output.position();
            int compressedDataLength = deflater.deflate(output.array(), outPos, output.remaining());
            // If output is too small to hold all of the compressed data, deflate stops early and
            // the call fails.
            if (!deflater.finished()) {
                throw new Exception("Deflate DID NOT FINISH! compressedDataLength=" + compressedDataLength);
            }

            output.limit(outPos + compressedDataLength);
            return compressedDataLength;
        } catch (Exception e) {
            throw new CompressionIOException("IOException in BackupHandler.deflate - input=" + input + ", output=" + output
                    + ", " + this, e);
        }
    }

    /**
     * Afterwards output spans exactly the encrypted bytes, from its original position to that
     * position plus numBytes.
     */
    final void encrypt(final ICipherPair cipher, final ByteBuffer toEncrypt, final ByteBuffer output)
            throws CryptoException {
        final int outPos = output.position();
        int numBytes = cipher.encrypt(toEncrypt, output);
        // set the position and limit of the output ByteBuffer to the encrypted data
        output.position(outPos);
        output.limit(outPos + numBytes);
    }

    /**
     * Creates a new VolumeShadowSet from the current fixed root paths. If an outstanding set is open, nothing is
     * created.
     * 
     * @return <code>true</code> if the VSS is ready for use
     */
    public final boolean openVSS() {
        synchronized (vssMonitor) {
            if (vss != null && vss.isOpen()) {
                // we've already created one
                return true;
            }

            // Attempts are throttled: after a failed try, and while VSS_RETRY_DELAY has not
            // elapsed, this returns false without trying. lastVssAttempt starts at 0, so the first
            // call always tries.
            if ((System.currentTimeMillis() - lastVssAttempt) > VSS_RETRY_DELAY
                    && VolumeShadowService.getInstance().isAvailable()) {
                try {
                    Stopwatch st = new Stopwatch();
                    Set<String> volumes = new HashSet<String>();
                    Collection<Volume> fixedRootFiles = RootPaths.getFixedRootFiles();
                    for (Volume fixedRoot : fixedRootFiles) {
                        volumes.add(fixedRoot.getRootDir().getPath());
                    }
                    IVolumeShadowSet tmp = VolumeShadowService.getInstance().createVolumeShadowSet();
                    boolean opened = tmp.open(volumes);
                    if (!opened) {
                        // fail fast
                        return false;
                    }
                    // don't assign vss until open has succeeded, so no one else uses it before it's ready
                    vss = tmp;
                    log.debug("VSS opened. time(ms)=" + st.stop() + ", " + this);
                    return true;
                } catch (Exception e) {
                    log.warn("Failed to open VolumeShadowService! " + e.getMessage() + "; cause: " + e.getCause());
                } finally {
                    // Recorded in every case (success, failure or exception), so the retry delay
                    // counts from the last attempt.
                    lastVssAttempt = System.currentTimeMillis();
                }
            }
            return false;
        }
    }

    public IVolumeShadowSet getVss() {
        synchronized (vssMonitor) {
            if (vss != null && !vss.isOpen()) {
                // shadow set was closed without going through closeVSS
                log.warn("VSS is NOT open!" + this);
                // The lock is reentrant, so calling closeVSS while already holding vssMonitor does
                // not deadlock.
                closeVSS();
            }
            return vss;
        }
    }

    public final void closeVSS() {
        synchronized (vssMonitor) {
            if (vss != null) {
                vss.close();
                vss = null;
                // Resetting this lets the next openVSS call try again right away instead of
                // waiting out the delay.
                lastVssAttempt = 0;
            }
        }
    }

    /**
     * Paths on unknown drives count as not fixed. A null or empty path, or a non-Windows OS,
     * counts as fixed.
     */
    public final boolean isFixedDrive(String path) {
        boolean fixed = true;

        if (fixedDriveCache != null && LangUtils.hasValue(path)) {
            fixed = fixedDriveCache.contains(Character.valueOf(path.charAt(0)));
        }

        return fixed;
    }

    /**
     * Once called, this object is no longer usable: the shared memory and deflater are gone and
     * later use will fail.
     */
    public final void close() {
        this.todoSharedMemory.close();
        this.taskSharedMemory.close();
        manifestMgr.closeManifest(manifest);
        // forces manifest files to close if not in use
        manifestMgr.closeFilesIfUnused();
        closeVSS();

        this.deflater.end();
        this.fixedDriveCache = null;
    }

    public BackupId getBackupId() {
        return this.manifestMgr.getBackupId();
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("BackupEnv[");
        buffer.append("envTime = ").append(this.envTime);
        buffer.append(", near = ").append(this.near);
        buffer.append(", todoSharedMemory = ").append(todoSharedMemory);
        buffer.append(", taskSharedMemory = ").append(taskSharedMemory);
        buffer.append("]");
        return buffer.toString();
    }

    /**
     * This class is used to synchronize access in the openVSS, getVss and closeVSS methods.
     */
    private static final class VSSMonitor {
    }

}
