/*
 * Keeps the scan statistics of one backup set as a map from source path to ScanPath, together with
 * the current scan path, the scanning and delete-check flags, and the timing of the last completed
 * scan. The aggregate getters sum every ScanPath under the object lock. Counts reach a ScanPath
 * through curScanPath during a scan, or through a lookup by the file's path otherwise. The object
 * is serialized whole to storageFile. getInstance loads it or creates a new one, and in both cases
 * sets storageFile, which save and deleteFile need.
 */
package com.renrilin.backup.path;

import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.io.FileUtility;
import com.renrilin.io.Serializer;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.file.FileStat;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class ScanStats implements Serializable {
    private static final long serialVersionUID = -9207097490925370915L;
    private static final Logger log = LoggerFactory.getLogger(ScanStats.class);

    /**
     * Transient, so it is not restored on load; getInstance assigns it each time.
     */
    private transient String storageFile;
    private final Long backupSetId;
    private boolean scanning;
    /**
     * Refers to an entry in scanPaths, and Java serialization keeps that shared reference on
     * reload; it is null when no scan is running or when the path was not registered.
     */
    private ScanPath curScanPath;
    private final Map<String, ScanPath> scanPaths = new HashMap<String, ScanPath>();
    private long lastCompletedScanDate;
    private long scanDurationInMs;
    private boolean checkForDeletes;
    private boolean checkingForDeletes;

    private ScanStats(Long backupSetId) {
        this.backupSetId = backupSetId;
    }

    public Long getBackupSetId() {
        return backupSetId;
    }

    public boolean shouldCheckForDeletes() {
        return checkForDeletes;
    }

    public void setCheckForDeletes(boolean checkForDeletes) {
        this.checkForDeletes = checkForDeletes;
    }

    public boolean isCheckingForDeletes() {
        return checkingForDeletes;
    }

    public void setCheckingForDeletes(boolean checkingForDeletes) {
        this.checkingForDeletes = checkingForDeletes;
    }

    public boolean isScanning() {
        return scanning;
    }

    public void startScanning() {
        scanning = true;
    }

    /**
     * With curScanPath cleared, setLastScanDate, incrementNumIgnored and scan-mode incrementStats
     * do nothing until a path is set again.
     */
    public void stopScanning() {
        scanning = false;
        curScanPath = null;
    }

    public ScanPath getCurScanPath() {
        return curScanPath;
    }

    public void setCurScanPath(String safePath) {
        // Uses only an exact key match, not findScanPath's prefix fallback, so an unregistered
        // path gives null.
        curScanPath = safePath != null ? getScanPath(safePath) : null;
    }

    public synchronized int getNumFiles() {
        int numFiles = 0;
        for (ScanPath scanPath : scanPaths.values())
            numFiles += scanPath.getNumFiles();
        return numFiles;
    }

    public synchronized int getNumSymlinks() {
        int numSymlinks = 0;
        for (ScanPath scanPath : scanPaths.values())
            numSymlinks += scanPath.getNumSymlinks();
        return numSymlinks;
    }

    public synchronized int getTotalFiles() {
        int totalFiles = 0;
        for (ScanPath scanPath : scanPaths.values())
            totalFiles += scanPath.getTotalFiles();
        return totalFiles;
    }

    public synchronized int getNumDirectories() {
        int numDirs = 0;
        for (ScanPath scanPath : scanPaths.values())
            numDirs += scanPath.getNumDirectories();
        return numDirs;
    }

    public synchronized int getNumIgnored() {
        int numIgnored = 0;
        for (ScanPath scanPath : scanPaths.values())
            numIgnored += scanPath.getNumIgnored();
        return numIgnored;
    }

    public synchronized long getTotalSize() {
        long totalSize = 0;
        for (ScanPath scanPath : scanPaths.values())
            totalSize += scanPath.getTotalSize();
        return totalSize;
    }

    public synchronized Collection<ScanPath> getScanPaths() {
        // Returns a copy so that callers can iterate without holding the lock while the map
        // changes.
        return new ArrayList<ScanPath>(scanPaths.values());
    }

    public synchronized ScanPath findScanPath(String safePath) {
        // Tries an exact match first; when several registered paths are prefixes of the given
        // path, the one chosen depends on HashMap iteration order.
        ScanPath scanPath = getScanPath(safePath);
        if (scanPath == null) {
            // no exact match, fall back to the first scan path that contains the given path
            for (ScanPath top : scanPaths.values()) {
                String topPath = top.getPath();
                if (isParent(topPath, safePath)) {
                    scanPath = top;
                    break;
                }
            }
        }
        return scanPath;
    }

    private static boolean isParent(String parent, String child) {
        // A plain character prefix test with no separator check that requires the child to be
        // strictly longer, so equal strings return false and "/data" matches "/data/x".
        return child.length() > parent.length() && child.startsWith(parent);
    }

    public synchronized ScanPath getScanPath(String safePath) {
        return scanPaths.get(safePath);
    }

    public synchronized void addScanPath(ScanPath scanPath) {
        // Replaces any existing entry that has the same path.
        scanPaths.put(scanPath.getPath(), scanPath);
    }

    private synchronized void writeObject(ObjectOutputStream stream) throws IOException {
        // Synchronized so the synchronized methods cannot change the map while default
        // serialization writes it.
        stream.defaultWriteObject();
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.getClass().getSimpleName()).append("@").append(this.hashCode()).append("[ ");
        buffer.append("scanning = ").append(scanning);
        buffer.append(", curScanPath = ").append(curScanPath);
        buffer.append(", scanPaths = ").append(scanPaths);
        buffer.append(", checkForDeletes=").append(checkForDeletes);
        buffer.append(", checkingForDeletes=").append(checkingForDeletes);
        buffer.append(" ]");
        return buffer.toString();
    }

    public void setLastScanDate(long lastScanDate) {
        if (curScanPath != null) curScanPath.setLastScanDate(lastScanDate);
    }

    public void incrementStats(FileStat fileStat, boolean scan) {
        ScanPath path = null;
        // A scan counts against the root being walked; outside a scan the file's own path picks
        // the root, and an unmatched file is dropped.
        if (scan) {
            path = curScanPath;
        } else {
            path = findScanPath(fileStat.getSafePath());
        }
        if (path != null) path.incrementStats(fileStat);
    }

    public void decrementStats(BackupFile backupFile, long length) {
        // Removals always look up the root by the file's source path, since they are not tied to
        // the current scan.
        ScanPath path = findScanPath(backupFile.getSourcePath());
        if (path != null) path.decrementStats(backupFile, length);
    }

    public void incrementNumIgnored() {
        if (curScanPath != null) curScanPath.incrementNumIgnored();
    }

    public long getLastCompletedScanDate() {
        return lastCompletedScanDate;
    }

    public void setLastCompletedScanDate(long lastCompletedScanDate) {
        this.lastCompletedScanDate = lastCompletedScanDate;
    }

    public long getScanDurationInMs() {
        return scanDurationInMs;
    }

    public void setScanDurationInMs(long scanDurationInMs) {
        this.scanDurationInMs = scanDurationInMs;
    }

    public void clearLastScan() {
        stopScanning();
        lastCompletedScanDate = 0;
        scanDurationInMs = 0;
    }

    public void clearAndSave() {
        // Clears the timing and the current path, drops every entry, then writes the empty state
        // to disk.
        clearLastScan();
        scanPaths.clear();
        save();
    }

    public void save() {
        // Failures are logged and not thrown, so a failed save leaves the previous file in place.
        try {
            FileUtility.writeBytes(storageFile, Serializer.serialize(this));
        } catch (Exception ex) {
            log.warn("Exception saving ScanStats! " + ex, ex);
        }
    }

    public void deleteFile() {
        try {
            new File(storageFile).delete();
        } catch (Exception deleteEx) {
            log.warn("Exception deleting ScanStats! " + deleteEx, deleteEx);
        }
    }

    /**
     * An unreadable or corrupt file falls back to new stats; the backupSetId argument is used only
     * for a new object, and a loaded object keeps the id it was saved with.
     */
    public static ScanStats getInstance(Long backupSetId, String storageFile) {
        ScanStats stats = null;
        File file = new File(storageFile);
        if (file.exists()) {
            try {
                stats = (ScanStats) Serializer.unserialize(FileUtility.readBytes(storageFile));
            } catch (Exception ex) {
                log.warn("Exception loading ScanStats...using new one! backupSetId=" + backupSetId + ", storageFile=" + storageFile + ", " + ex, ex);
            }
        }
        if (stats == null) {
            stats = new ScanStats(backupSetId);
        }
        // Assigned on both paths because the field is transient and therefore empty after
        // deserialization.
        stats.storageFile = storageFile;
        return stats;
    }
}
