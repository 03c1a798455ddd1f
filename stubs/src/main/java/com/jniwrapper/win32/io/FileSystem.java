/*
 * Stand-in for JNIWrapper (com.jniwrapper), which no registry serves; see com.jniwrapper.Parameter.
 */
package com.jniwrapper.win32.io;

import com.jniwrapper.util.EnumItem;

import java.io.File;

/**
 * The Windows file system calls, which need native code.
 */
public class FileSystem {

    /**
     * In this stub every file system call here throws UnsatisfiedLinkError, whereas JNIWrapper
     * makes the matching Windows call and returns its result.
     */
    public static DriveType getDriveType(File root) {
        throw new UnsatisfiedLinkError("Windows file system calls are not available on this system");
    }

    public static long getDiskFreeSpace(File file) {
        throw new UnsatisfiedLinkError("Windows file system calls are not available on this system");
    }

    public static long getDiskTotalSize(File file) {
        throw new UnsatisfiedLinkError("Windows file system calls are not available on this system");
    }

    public static FileAttributes getFileAttributes(File file) {
        throw new UnsatisfiedLinkError("Windows file system calls are not available on this system");
    }

    public static void setFileAttributes(File file, FileAttributes attributes) {
        throw new UnsatisfiedLinkError("Windows file system calls are not available on this system");
    }

    /**
     * The kind of drive a root belongs to.
     */
    public static class DriveType extends EnumItem {
        public static final DriveType REMOVABLE = new DriveType(2, "REMOVABLE");
        public static final DriveType FIXED = new DriveType(3, "FIXED");
        public static final DriveType REMOTE = new DriveType(4, "REMOTE");
        public static final DriveType RAMDISK = new DriveType(6, "RAMDISK");

        private DriveType(int value, String name) {
            super(value, name);
        }
    }

    /**
     * The attribute bits of a Windows file.
     */
    public static class FileAttributes {
        private static final long READONLY = 0x1;
        private static final long HIDDEN = 0x2;
        private static final long SYSTEM = 0x4;

        private long flags;

        public FileAttributes(long flags) {
            this.flags = flags;
        }

        public long getFlags() {
            return flags;
        }

        public boolean isReadOnly() {
            return (flags & READONLY) != 0;
        }

        public boolean isHidden() {
            return (flags & HIDDEN) != 0;
        }

        public boolean isSystem() {
            return (flags & SYSTEM) != 0;
        }

        public void add(long attribute) {
            flags |= attribute;
        }

        public void remove(long attribute) {
            flags &= ~attribute;
        }
    }
}
