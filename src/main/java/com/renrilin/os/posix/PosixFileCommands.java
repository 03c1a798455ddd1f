package com.renrilin.os.posix;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;

import jtux.UFile;

/**
 * POSIX file calls through jtux. Failures are logged and reported as null or false, never thrown.
 */
public class PosixFileCommands {

    private static final Logger log = LoggerFactory.getLogger(PosixFileCommands.class);

    private static final int S_IFMT = 0170000;
    private static final int S_IFLNK = 0120000;
    private static final int S_IWUSR = 0200;

    /**
     * Status of the file itself, not of a link's target; null when the file cannot be stat'ed.
     */
    public static UFile.s_stat lstat(File file) {
        try {
            UFile.s_stat stat = new UFile.s_stat();
            UFile.lstat(file.getAbsolutePath(), stat);
            return stat;
        } catch (Exception e) {
            log.trace("Error in lstat() for file=" + file + ", " + e);
            return null;
        }
    }

    public static UFile.s_statvfs statvfs(File file) {
        try {
            UFile.s_statvfs statvfs = new UFile.s_statvfs();
            UFile.statvfs(file.getAbsolutePath(), statvfs);
            return statvfs;
        } catch (Exception e) {
            log.warn("Error in statvfs() for file=" + file + ", " + e);
            return null;
        }
    }

    public static boolean isSymlink(File file) {
        UFile.s_stat stat = lstat(file);
        return stat != null && isSymlink(stat.st_mode);
    }

    public static boolean isSymlink(int mode) {
        return (mode & S_IFMT) == S_IFLNK;
    }

    public static boolean isUserWritable(int mode) {
        return (mode & S_IWUSR) != 0;
    }

    /**
     * True when anything, a link with a missing target included, stands at the path.
     */
    public static boolean symlinkExists(File file) {
        return lstat(file) != null;
    }

    /**
     * The text of the link, or null when the file is not a readable link.
     */
    public static String readlink(File file) {
        try {
            return UFile.readlink(file.getAbsolutePath());
        } catch (Exception e) {
            log.debug("Error in readlink() for file=" + file + ", " + e);
            return null;
        }
    }

    public static boolean symlink(String actualFilePath, String linkPath) {
        try {
            UFile.symlink(actualFilePath, linkPath);
            return true;
        } catch (Exception e) {
            log.warn("Error in symlink() for actualFilePath=" + actualFilePath + ", linkPath=" + linkPath + ", " + e);
            return false;
        }
    }

    public static boolean lchown(File file, long uid, long gid) {
        try {
            UFile.lchown(file.getAbsolutePath(), uid, gid);
            return true;
        } catch (Exception e) {
            log.debug("Error in lchown() for file=" + file + ", uid=" + uid + ", gid=" + gid + ", " + e);
            return false;
        }
    }

    public static boolean chmod(File file, int mode) {
        try {
            UFile.chmod(file.getAbsolutePath(), mode);
            return true;
        } catch (Exception e) {
            log.debug("Error in chmod() for file=" + file + ", mode=" + Integer.toOctalString(mode) + ", " + e);
            return false;
        }
    }
}
