/*
 * Stand-in for the file calls of the jtux POSIX library, which no registry serves: the file
 * status, link and owner calls, done for real on Linux through java.nio and, for lchown and
 * chmod, the C library by JNA.
 */
package jtux;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.Map;

import com.sun.jna.Native;

public class UFile {

    /**
     * The fields of struct stat that are read; times are in seconds.
     */
    public static class s_stat {
        public int st_mode;
        public long st_uid;
        public long st_gid;
        public long st_size;
        public long st_atime;
        public long st_mtime;
        public long st_ctime;
    }

    /**
     * The fields of struct statvfs that are read; block counts are in units of f_frsize.
     */
    public static class s_statvfs {
        public long f_frsize;
        public long f_blocks;
        public long f_bfree;
        public long f_bavail;
    }

    /**
     * Fills buf with the status of the path itself, not following a symbolic link.
     */
    public static void lstat(String path, s_stat buf) throws IOException {
        Map<String, Object> a = Files.readAttributes(Paths.get(path), "unix:mode,uid,gid,size,lastAccessTime,lastModifiedTime,ctime",
                LinkOption.NOFOLLOW_LINKS);
        buf.st_mode = (Integer) a.get("mode");
        buf.st_uid = (Integer) a.get("uid") & 0xffffffffL;
        buf.st_gid = (Integer) a.get("gid") & 0xffffffffL;
        buf.st_size = (Long) a.get("size");
        buf.st_atime = ((FileTime) a.get("lastAccessTime")).toMillis() / 1000L;
        buf.st_mtime = ((FileTime) a.get("lastModifiedTime")).toMillis() / 1000L;
        buf.st_ctime = ((FileTime) a.get("ctime")).toMillis() / 1000L;
    }

    /**
     * Fills buf with the sizes of the file system that holds the path.
     */
    public static void statvfs(String path, s_statvfs buf) throws IOException {
        Path p = Paths.get(path);
        FileStore store = Files.getFileStore(p);
        long fragment = store.getBlockSize();
        buf.f_frsize = fragment;
        buf.f_blocks = store.getTotalSpace() / fragment;
        buf.f_bfree = store.getUnallocatedSpace() / fragment;
        buf.f_bavail = store.getUsableSpace() / fragment;
    }

    public static String readlink(String path) throws IOException {
        return Files.readSymbolicLink(Paths.get(path)).toString();
    }

    /**
     * Makes a symbolic link at linkPath whose text is target.
     */
    public static void symlink(String target, String linkPath) throws IOException {
        Files.createSymbolicLink(Paths.get(linkPath), Paths.get(target));
    }

    /**
     * Changes the owner of the path itself, not following a symbolic link.
     */
    public static void lchown(String path, long uid, long gid) throws IOException {
        if (UProcess.LIBC.lchown(path, (int) uid, (int) gid) != 0) {
            throw new IOException("lchown failed for " + path + ", errno=" + Native.getLastError());
        }
    }

    /**
     * Sets all twelve mode bits: permissions, set-id and sticky.
     */
    public static void chmod(String path, int mode) throws IOException {
        if (UProcess.LIBC.chmod(path, mode) != 0) {
            throw new IOException("chmod failed for " + path + ", errno=" + Native.getLastError());
        }
    }
}
