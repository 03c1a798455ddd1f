package com.ixlatra.common.filetransfer;

import com.renrilin.os.DiskSpace;

import java.io.File;

public class DiskUsageLimit {

    private final File mountPointFile;

    private final long diskUsageLimit;

    /**
     * Create a DiskUsageLimit for the given folder and desired disk usage limit.
     * 
     * @param mountPointPath
     * @param diskUsageLimit
     */
    public DiskUsageLimit(String mountPointPath, long diskUsageLimit) {
        this.mountPointFile = new File(mountPointPath);
        this.diskUsageLimit = diskUsageLimit;
    }

    public long getDiskUsageLimit() {
        return diskUsageLimit;
    }

    private long getDiskUsage() {
        // The used space is read fresh from the disk on each call, so the result follows other
        // writers on the same mount.
        final DiskSpace ds = DiskSpace.getDiskSpace(mountPointFile);
        return ds.getUsedSpace();
    }

    /**
     * Return true if writing {@code bytes} to the mount point will exceed the disk usage limit.
     * 
     * @param bytes
     *            the number of bytes being written/added
     * @return true if the limit would be exceeded
     */
    public boolean isExceedingLimit(final long bytes) {
        // The check adds used space to the bytes about to be written. For example, 900 used plus
        // 200 new gives 1100, which exceeds a limit of 1000. An equal total does not exceed it.
        return getDiskUsage() + bytes > diskUsageLimit;
    }
}
