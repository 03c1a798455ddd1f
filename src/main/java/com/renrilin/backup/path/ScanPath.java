/*
 * Counts what one scan root holds: files, directories, symlinks and ignored entries, the total
 * byte size of its files, the time of its last scan and a missing flag. Path, directory and alias
 * are fixed at construction. The counters change only through the increment and decrement methods
 * and are zeroed by reset. It is Serializable, so it can be persisted as part of ScanStats.
 */
package com.renrilin.backup.path;

import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.os.file.FileStat;

import java.io.Serializable;
import java.util.Date;

public final class ScanPath implements Serializable {
    private static final long serialVersionUID = -1299726463391454653L;

    /**
     * Used as the key in ScanStats and as the prefix that findScanPath matches file paths against.
     */
    private final String path; // source path!
    private final boolean directory;
    private final boolean alias;
    private int numFiles;
    private int numDirectories;
    private int numSymlinks;
    private int numIgnored;
    private long totalSize;
    /**
     * Epoch milliseconds, as toString passes it to new Date; zero means no scan yet, which is what
     * isScanned tests.
     */
    private long lastScanDate;
    private boolean missing;

    public ScanPath(String path, boolean directory, boolean alias) {
        this.path = path;
        this.directory = directory;
        this.alias = alias;
    }

    /**
     * Zeroes the counters and the scan date but leaves missing, path, directory and alias as they
     * are.
     */
    public void reset() {
        numFiles = 0;
        numDirectories = 0;
        numSymlinks = 0;
        numIgnored = 0;
        totalSize = 0;
        lastScanDate = 0;
    }

    public boolean isScanned() {
        return lastScanDate > 0;
    }

    public String getPath() {
        return path;
    }

    public boolean isDirectory() {
        return directory;
    }

    public boolean isAlias() {
        return alias;
    }

    public int getNumFiles() {
        return numFiles;
    }

    /**
     * Sums the three entry kinds and leaves ignored entries out; for example, 3 files, 2
     * directories and 1 symlink give 6.
     */
    public int getTotalFiles() {
        return numFiles + numDirectories + numSymlinks;
    }

    /**
     * Only the first matching kind is counted, and only files add to totalSize; an entry that is
     * none of the three changes nothing.
     */
    public void incrementStats(FileStat fileStat) {
        if (fileStat.isFile()) {
            ++numFiles;
            totalSize += fileStat.length();
        } else if (fileStat.isDirectory()) {
            ++numDirectories;
        } else if (fileStat.isSymlink()) {
            ++numSymlinks;
        }
    }

    /**
     * Mirrors incrementStats, but the caller supplies the length to subtract from totalSize.
     */
    public void decrementStats(BackupFile backupFile, long length) {
        if (backupFile.isFile()) {
            --numFiles;
            totalSize -= length;
        } else if (backupFile.isDirectory()) {
            --numDirectories;
        } else if (backupFile.isSymlink()) {
            --numSymlinks;
        }
    }

    public int getNumDirectories() {
        return numDirectories;
    }

    public int getNumSymlinks() {
        return numSymlinks;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public int getNumIgnored() {
        return numIgnored;
    }

    public void incrementNumIgnored() {
        ++numIgnored;
    }

    public long getLastScanDate() {
        return lastScanDate;
    }

    public void setLastScanDate(long lastScanDate) {
        this.lastScanDate = lastScanDate;
    }

    public void setMissing(boolean missing) {
        this.missing = missing;
    }

    public boolean isMissing() {
        return missing;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("ScanPath[");
        buffer.append("path = ").append(path);
        buffer.append(", directory = ").append(directory);
        if (missing) buffer.append(", missing");
        if (alias) buffer.append(", alias");
        buffer.append(", numFiles = ").append(numFiles);
        buffer.append(", numDirectories = ").append(numDirectories);
        buffer.append(", numSymlinks = ").append(numSymlinks);
        buffer.append(", numIgnored = ").append(numIgnored);
        buffer.append(", totalSize = ").append(totalSize);
        // Shows a readable date only once a scan date is set; otherwise it shows the raw 0.
        buffer.append(", lastScanDate = ").append(lastScanDate > 0 ? "" + new Date(lastScanDate) : "" + lastScanDate);
        buffer.append("]");
        return buffer.toString();
    }
}
