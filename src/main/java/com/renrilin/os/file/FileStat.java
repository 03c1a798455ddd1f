package com.renrilin.os.file;

import com.renrilin.io.FileUtility;
import com.renrilin.io.path.Path;
import com.renrilin.jna.libc.Libc;
import com.renrilin.jna.mac.MacFileTypeUtility;
import com.renrilin.os.mac.metadata.ResourceForkFile;
import com.renrilin.os.posix.PosixFileCommands;
import com.renrilin.os.win.io.NamedStreamFile;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.io.Serializable;

import jtux.UFile;

/**
 * A Stat like class for Java that gives file statistics with a single call.
 */
public final class FileStat implements Serializable {

    private static final long serialVersionUID = 6618806062914189932L;

    /**
     * Values are stored and compared as raw bytes; isSpecialFile and isValidType depend on this
     * numeric order, FIFO through SOCKET being contiguous and UNKNOWN being lowest.
     */
    public interface Type {
        byte UNKNOWN = -1;
        byte FILE = 0;
        byte DIR = 1;
        byte WIN_NDS = 2;
        byte MAC_RSRC = 3;
        byte SYMLINK = 4;
        byte FIFO = 5;
        byte BLOCK_DEVICE = 6;
        byte CHAR_DEVICE = 7;
        byte SOCKET = 8;
    }

    private final File file;
    private final String safePath;
    private final boolean exists;
    private final byte fileType;
    private final long length;
    private final long lastModified;
    private final long lastAccess;
    private final long created;

    /**
     * Builds a stat with default values: type FILE, zero length and zero times.
     */
    private FileStat(File file, String safePath, boolean exists) {
        this.file = file;
        this.safePath = safePath;
        this.exists = exists;
        this.fileType = Type.FILE;
        this.length = 0;
        this.lastModified = 0L;
        this.lastAccess = 0L;
        this.created = 0L;
    }

    private FileStat(File file, String safePath, boolean exists, byte fileType, long length, long lastModified, long lastAccess, long created) {
        this.file = file;
        this.safePath = safePath;
        this.exists = exists;
        this.fileType = fileType;
        this.length = length;
        this.lastModified = lastModified;
        this.lastAccess = lastAccess;
        this.created = created;
    }

    public File getFile() {
        return file;
    }

    public String getSafePath() {
        return safePath;
    }

    /**
     * The Path is built from the safe path with the directory flag taken from the stored type.
     */
    public Path getPath() {
        return new Path(safePath, isDirectory());
    }

    public boolean exists() {
        return exists;
    }

    public byte getFileType() {
        return fileType;
    }

    public long length() {
        return length;
    }

    public long lastModified() {
        return lastModified;
    }

    public long lastAccess() {
        return lastAccess;
    }

    public long created() {
        return created;
    }

    public boolean isFile() {
        return isFile(fileType);
    }

    public boolean isDirectory() {
        return isDirectory(fileType);
    }

    public boolean isSymlink() {
        return isSymlink(fileType);
    }

    public boolean isResourceFile() {
        return isResourceFile(fileType);
    }

    public boolean isFIFO() {
        return isFIFO(fileType);
    }

    public boolean isBlockDevice() {
        return isBlockDevice(fileType);
    }

    public boolean isCharacterDevice() {
        return isCharacterDevice(fileType);
    }

    public boolean isSocket() {
        return isSocket(fileType);
    }

    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("FileStat[");
        buffer.append(safePath);
        buffer.append(", exists = ").append(exists);
        buffer.append(", fileType = ").append(fileType);
        buffer.append(", length = ").append(length);
        buffer.append(", lastModified = ").append(lastModified);
        buffer.append(", lastAccess = ").append(lastAccess);
        buffer.append(", created = ").append(created);
        buffer.append("]");
        return buffer.toString();
    }

    /**
     * Gets a FileStat object from a file descriptor. This method calls the posix lstat function if applicable.
     *
     * @param path Path to query a FileStat object for.
     * @return FileStat
     */
    public static final FileStat getFileStat(String path) {
        // Calls through to the File overload with the type left as UNKNOWN, so it is detected.
        return getFileStat(new File(path));
    }

    /**
     * Gets a FileStat object from a file descriptor. This method calls the posix lstat function if applicable.
     *
     * @param file File to query a FileStat object for.
     * @return FileStat
     */
    public static final FileStat getFileStat(File file) {
        return getFileStat(file, Type.UNKNOWN);
    }

    /**
     * Gets a FileStat object from a file descriptor. This method calls the posix lstat function if applicable.
     *
     * @param file File to query a FileStat object for.
     * @return FileStat
     */
    public static final FileStat getFileStat(File file, byte fileType) {

        // The safe path is computed before any stat call, so even a missing file carries one.
        String safePath = FileUtility.getSafePath(file);

        // If it is not windows, it is appropriate to use posix lstat call to obtain FileStat
        if (!SystemProperties.isOs(Os.Windows)) {

            // lstat does not follow links, so a symlink is reported as SYMLINK rather than as its
            // target.
            UFile.s_stat stat = PosixFileCommands.lstat(file);
            if (stat != null) {

                long length;
                long lastModified;
                long lastAccess;
                long created;

                // Set the file type
                if (fileType == Type.UNKNOWN) {
                    if (file instanceof ResourceForkFile) {
                        fileType = Type.MAC_RSRC;
                    } else if (SystemProperties.isOs(Os.Macintosh)) {
                        // Use MacFileTypeUtility to obtain file type if it is mac.
                        fileType = MacFileTypeUtility.INSTANCE.c42_incomplete_file_type_for_path(file.getAbsolutePath());
                    } else {
                        // Use st_mode to obtain the file type if it is Linux
                        // Get only the file type bits
                        int type = stat.st_mode & Libc.S_IFMT;
                        // Only the file type bits are tested; a mode matching no case leaves
                        // fileType as UNKNOWN, and its length becomes 0.
                        switch (type) {
                        case Libc.S_IFIFO:
                            fileType = Type.FIFO;
                            break;
                        case Libc.S_IFCHR:
                            fileType = Type.CHAR_DEVICE;
                            break;
                        case Libc.S_IFDIR:
                            fileType = Type.DIR;
                            break;
                        case Libc.S_IFBLK:
                            fileType = Type.BLOCK_DEVICE;
                            break;
                        case Libc.S_IFREG:
                            fileType = Type.FILE;
                            break;
                        case Libc.S_IFLNK:
                            fileType = Type.SYMLINK;
                            break;
                        case Libc.S_IFSOCK:
                            fileType = Type.SOCKET;
                            break;
                        }
                    }
                }

                // Set file length
                if (fileType == Type.FILE || isResourceFile(fileType)) {
                    length = stat.st_size;
                } else {
                    length = 0L;
                }
                // Set times
                lastModified = stat.st_mtime * 1000L;
                lastAccess = stat.st_atime * 1000L;
                // The status change time stands in for the created time
                created = stat.st_ctime * 1000L;

                // Reaching here means lstat succeeded, so exists is always true on this path.
                return new FileStat(file, safePath, true, fileType, length, lastModified, lastAccess, created);
            }
        }

        // If we get to here then we couldn't get the FileStat from posix,
        // so fall back to java.io.File.
        if (!file.exists()) {
            // A missing file keeps the short constructor's defaults: type FILE, zero length and
            // all times 0.
            return new FileStat(file, safePath, false);
        }
        // Reached on Windows, or when lstat returned null but java.io.File still sees the file.
        return getFromFile(file, safePath, fileType);
    }

    // Old school way since we can't use posix calls.
    private static final FileStat getFromFile(File file, String safePath, byte fileType) {
        // A caller-supplied type is trusted as given; only UNKNOWN triggers detection.
        if (fileType == Type.UNKNOWN) {
            fileType = getFileType(file);
        }
        long length = (fileType == Type.FILE || isResourceFile(fileType)) ? file.length() : 0L;
        long lastModified = file.lastModified();
        // java.io.File exposes only the modification time, so access and created times repeat it
        // here.
        long lastAccess = lastModified;
        long created = lastModified;
        return new FileStat(file, safePath, true, fileType, length, lastModified, lastAccess, created);
    }

    /**
     * Determine the type of the given {@link File}. This method determines
     * whether the file is a symlink, a Windows NDS file, a Mac Resource fork file,
     * a regular file, or a directory.
     *
     * @param file {@link File}
     * @return byte indicating the {@link File} type
     */
    public static byte getFileType(File file) {
        // order is important here.  symlinks appear to be files, directories appear to be files.
        // get directories before files and symlinks before all others
        if (isSymlink(file))
            return Type.SYMLINK;
        // The subclass checks come before the directory test, so stream and fork files never come
        // back as FILE or DIR.
        if (file instanceof NamedStreamFile) {
            return Type.WIN_NDS;
        }
        if (file instanceof ResourceForkFile) {
            return Type.MAC_RSRC;
        }
        return FileUtility.isDirectory(file) ? Type.DIR : Type.FILE;
    }

    /**
     * Returns <code>true</code> or <code>false</code> indicating whether
     * the passed in {@link File} is a symlink or not.
     *
     * @param file {@link File}
     * @return <code>true</code> if File represents a symlink
     */
    public static boolean isSymlink(File file) {
        // Symlinks are never reported on Windows.
        if (SystemProperties.isOs(Os.Windows))
            return false;
        return PosixFileCommands.isSymlink(file);
    }

    public static boolean isFile(byte fileType) {
        return fileType == Type.FILE;
    }

    public static boolean isDirectory(byte fileType) {
        return fileType == Type.DIR;
    }

    public static boolean isSymlink(byte fileType) {
        return fileType == Type.SYMLINK;
    }

    public static boolean isResourceFile(byte fileType) {
        return fileType == Type.WIN_NDS || fileType == Type.MAC_RSRC;
    }

    public static boolean isSpecialFile(byte fileType) {
        // True for FIFO, CHAR_DEVICE, BLOCK_DEVICE and SOCKET, which fall in the range 5 to 8.
        return fileType >= Type.FIFO && fileType <= Type.SOCKET;
    }

    public static boolean isFIFO(byte fileType) {
        return fileType == Type.FIFO;
    }

    public static boolean isDevice(byte fileType) {
        return (isBlockDevice(fileType) || isCharacterDevice(fileType));
    }

    public static boolean isBlockDevice(byte fileType) {
        return fileType == Type.BLOCK_DEVICE;
    }

    public static boolean isCharacterDevice(byte fileType) {
        return fileType == Type.CHAR_DEVICE;
    }

    public static boolean isSocket(byte fileType) {
        return fileType == Type.SOCKET;
    }

    public static boolean isValidType(byte fileType) {
        // UNKNOWN (-1) counts as valid; any value from -1 to 8 passes.
        return (fileType >= Type.UNKNOWN && fileType <= Type.SOCKET);
    }

    /**
     * This method returns a File object or one of its subclasses,
     * matching the appropriate file type.
     *
     * @param type       of the file (Directory, MacRsrc, WinStream, etc)
     * @param path       The path for the File (can contain the stream name)
     * @param streamSize A File field only in NamedStreamFile objects
     * @return File object or one of its subclasses
     */
    public static File getFile(byte type, String path, long streamSize) {
        // streamSize is used only for WIN_NDS; every other type ignores it.
        if (type == Type.WIN_NDS)
            return new NamedStreamFile(path, streamSize);
        if (type == Type.MAC_RSRC)
            return new ResourceForkFile(path);
        return new File(path);
    }
}
