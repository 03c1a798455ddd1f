package com.renrilin.os;

import com.renrilin.os.posix.PosixFileCommands;
import com.renrilin.test.TestLibPath;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.jniwrapper.win32.io.FileSystem;

import java.io.File;
import java.text.DecimalFormat;

import jtux.UFile;

public class DiskSpace {

    public static int UNKNOWN_VALUE = -1;

    private final File file;
    private long totalSpace; // Bytes
    private long freeSpace; // Bytes
    private long usedSpace;

    /**
     * All sizes start at UNKNOWN_VALUE until a platform lookup fills them in.
     */
    private DiskSpace(File file) {
        this.totalSpace = UNKNOWN_VALUE;
        this.freeSpace = UNKNOWN_VALUE;
        this.usedSpace = UNKNOWN_VALUE;
        this.file = file;
    }

    /**
     * Retrieves the total freespace available in bytes.
     * @return Returns a long value if successful or -1 if an error occurred.
     */
    public long getFreeSpace() {
        return freeSpace;
    }

    /**
     * Retrieves the total size of the disk.
     * @return Returns a long value if successful or -1 if an error occurred.
     */
    public long getTotalSpace() {
        return totalSpace;
    }
    
    /**
     * Retrieves the total space in use on the drive in bytes
     * 
     * @return Returns a long value if successful or -1 if an error occurred
     */
    public long getUsedSpace() {
        return usedSpace;
    }

    /**
     * @return the ratio of used disk space to total disk space, or -1 if unknown.
     */
    public double getCapacityRatio() {
        // Needs both values known. Used space here is total minus free, so it can differ from
        // usedSpace on statvfs systems.
        if (totalSpace > -1 && freeSpace > -1) {
            return MathUtils.getRatio(totalSpace - freeSpace, totalSpace);
        }
        return -1d;
    }
    
    /**
     * @param file The file path to locate disk.
     *
     * @return DiskSpace
     */
    public static DiskSpace getDiskSpace(File file) {
        if (SystemProperties.isOs(Os.Windows)) {

            DiskSpace ds = new DiskSpace(file);
            ds.freeSpace = FileSystem.getDiskFreeSpace(file);
            ds.totalSpace = FileSystem.getDiskTotalSize(file);
            // On Windows, used space is derived as total minus free.
            ds.usedSpace = ds.totalSpace - ds.freeSpace;
            return ds;
        } else {
            return getMacLinuxDiskSpace(file);
        }
    }
    
    public static long getFreeSpace(File file) {
        if (SystemProperties.isOs(Os.Windows)) {
            return FileSystem.getDiskFreeSpace(file);
        } else {
            return getMacLinuxDiskSpace(file).freeSpace;
        }
    }

    public static long getTotalSpace(File file) {
        if (SystemProperties.isOs(Os.Windows)) {
            return FileSystem.getDiskTotalSize(file);
        } else {
            return getMacLinuxDiskSpace(file).totalSpace;
        }
    }

    private static DiskSpace getMacLinuxDiskSpace(File file) {
        // totalSpace and freeSpace will be set to UNKNOWN_VALUE if we do not set it below
        DiskSpace ds = new DiskSpace(file);

        // Mac and Solaris go through parsed df output; every other non-Windows system uses
        // statvfs. If no mount is found or statvfs returns null, the values stay at UNKNOWN_VALUE.
        if (SystemProperties.isOs(Os.Macintosh) || SystemProperties.isOs(Os.Solaris)) {
            DiskSpaceParser.Mount m = DiskSpaceParser.find(file);
            if (m != null) {
                ds.totalSpace = m.getSize();
                ds.freeSpace = m.getAvailable();
                ds.usedSpace = m.getUsed();
            }
        } else {
            UFile.s_statvfs statfs = PosixFileCommands.statvfs(file);
            if (statfs != null) {
                // Do not use f_bsize, it is really the "preferred" block size.
                long fBlock = statfs.f_frsize;
                long totalBlocks = statfs.f_blocks;
                long availBlocks = statfs.f_bavail;
                // Example: 4096-byte fragments times 1000 blocks gives 4096000 bytes.
                ds.totalSpace = fBlock * totalBlocks;
                // Free space uses f_bavail, the blocks available to unprivileged users, while used
                // space uses f_bfree. So free plus used can be less than total, the gap being the
                // reserved blocks.
                ds.freeSpace = fBlock * availBlocks;
                ds.usedSpace = (statfs.f_blocks - statfs.f_bfree) * fBlock;
            }
        }

        return ds;
    }

    public static void main(String[] args) {
        try {
            TestLibPath.addTestDir();

            test("/Volumes");
            test("/Volumes/BLAH");
            test("/Volumes/nfs/testing");
            test("/Users/sampleuser");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void test(String path) {
        File test = new File(path);
        System.out.println("====== " + test);

        long freeSpace = DiskSpace.getFreeSpace(test);
        System.out.println("freeSpace=" + freeSpace);

        DiskSpace ds = DiskSpace.getDiskSpace(test);
        System.out.println("diskSpace=" + ds);
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("DiskSpace[");
        buffer.append("file = ").append(file);
        buffer.append(", totalSpace = ").append(Formatter.getFileSizeString(totalSpace));
        buffer.append(", freeSpace = ").append(Formatter.getFileSizeString(freeSpace));
        buffer.append(", usedSpace = ").append(Formatter.getFileSizeString(usedSpace));
        double capacity = getCapacityRatio();
        if (capacity > -1d) {
            buffer.append(", capacity = ").append(new DecimalFormat("0.00%").format(capacity));
        }
        buffer.append("]");
        return buffer.toString();
    }
}
