package com.renrilin.jna.libc;

import com.sun.jna.NativeLong;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public interface LinuxLibc extends Libc
{
    /**
     * errno values returned by native calls are compared against these numbers.
     */
    public static final int EINTR = 4;
    public static final int EAGAIN = 11;


    /**
     * Octal, unlike the hex event masks below; passed to inotify_init1, not to add_watch.
     */
    public static final int IN_NONBLOCK = 00004000;
    public static final int IN_ACCESS = 0x00000001;           /* File was accessed.  */
    public static final int IN_MODIFY = 0x00000002;           /* File was modified.  */
    public static final int IN_ATTRIB = 0x00000004;           /* Metadata changed.  */
    public static final int IN_CLOSE_WRITE = 0x00000008;      /* Writable file was closed.  */
    public static final int IN_CLOSE_NOWRITE = 0x00000010;    /* Unwritable file closed.  */
    public static final int IN_CLOSE = IN_CLOSE_WRITE | IN_CLOSE_NOWRITE; /* Close.  */
    public static final int IN_OPEN = 0x00000020;             /* File was opened.  */
    public static final int IN_MOVED_FROM = 0x00000040;       /* File was moved from X.  */
    public static final int IN_MOVED_TO = 0x00000080;         /* File was moved to Y.  */
    public static final int IN_MOVED = IN_MOVED_FROM | IN_MOVED_TO; /* Moves.  */
    public static final int IN_CREATE = 0x00000100;           /* Subfile was created.  */
    public static final int IN_DELETE = 0x00000200;           /* Subfile was deleted.  */
    public static final int IN_DELETE_SELF = 0x00000400;      /* Self was deleted.  */
    public static final int IN_MOVE_SELF = 0x00000800;        /* Self was moved.  */

    /**
     * IN_CLOSE_NOWRITE is listed twice, which is harmless in an OR; the status bits from IN_ISDIR
     * down are not included.
     */
    public static final int IN_ALL = IN_ACCESS | IN_MODIFY | IN_ATTRIB | IN_CLOSE_WRITE
                        | IN_CLOSE_NOWRITE | IN_CLOSE_NOWRITE | IN_OPEN | IN_MOVED_FROM
                        | IN_MOVED_TO | IN_DELETE | IN_CREATE | IN_DELETE_SELF |IN_MOVE_SELF;

    public static final int IN_ISDIR = 0x40000000;            /* Event occurred against dir.  */
    public static final int IN_UNMOUNT = 0x00002000;          /* Backing fs was unmounted.  */
    public static final int IN_Q_OVERFLOW = 0x00004000;       /* Event queued overflowed.  */
    public static final int IN_IGNORED = 0x00008000;          /* File was ignored.  */
    /**
     * Clears only the directory flag so an event mask can be compared with a plain event constant.
     */
    public static final int DIRMASK = (~IN_ISDIR);
    /**
     * Strips the status flags, leaving only the event bits requested through IN_ALL.
     */
    public static final int EXTRASMASK = (~(IN_Q_OVERFLOW|IN_IGNORED|IN_UNMOUNT|IN_ISDIR));


    public static final int POLLIN = 0x0001;

    /**
     * The timeout is in milliseconds; nfds must not exceed the length of fds.
     */
    int poll(pollfd[] fds, NativeLong nfds, int timeout);



    int getrlimit(int resource, rlimit rlim);

    tm localtime(time_t timep);

    /**
     * __lxstat is the glibc entry point behind lstat; the version argument selects the layout the
     * buffer is filled with.
     */
    int __lxstat(int version, String path, stat buf);

    /**
     * Same call with the stat64 layout; the Java type passed chooses the overload, so the version
     * must match it.
     */
    int __lxstat(int version, String path, stat64 buf);

    int statvfs(String path, statvfs buf);

    int uname(utsname buf);


    int inotify_init1(int flags);

    int inotify_add_watch(int fd, String pathname, int mask);

    int inotify_rm_watch(int fd, int wd);

    String gnu_get_libc_version();

    /**
     * Despite the name this holds seconds plus nanoseconds; the field order must match the native
     * layout.
     */
    public static class time_t extends Structure
    {

        public NativeLong tv_sec;
        public NativeLong tv_nsec;

        @Override
        protected List<String> getFieldOrder()
        {
            return Arrays.asList("tv_sec", "tv_nsec");
        }

    }

    public static class rlimit extends Structure
    {

        public NativeLong rlim_cur;
        public NativeLong rlim_max;

        @Override
        protected List<String> getFieldOrder()
        {
            return Arrays.asList("rlim_cur", "rlim_max");
        }

    }

    /**
     * Fields are read in getFieldOrder order, so renaming or reordering a field breaks the native
     * mapping.
     */
    public static class stat extends Structure
    {

        public NativeLong st_dev;	/* Device.  */
        public NativeLong st_ino;	/* File serial number.  */
        /**
         * Mode, link count and ids are shorts here; wider native values would shift every later
         * field.
         */
        public short st_mode;	/* File mode.  */
        public short st_nlink; /* Link count. */
        public short st_uid; /*  User ID of the file's owner.  */
        public short st_gid; /*  Group ID of the file's group. */
        public NativeLong st_rdev; /**< Device number, if device.  */
        public NativeLong st_size; /**< Size of file, in bytes.  */
        public NativeLong st_blksize; /**< Optimal block size for I/O.  */
        public NativeLong st_blocks; /**< Number 512-byte blocks allocated. */
        public time_t st_atime; /* Time of last access.  */
        public time_t st_mtime; /* Time of last modification.  */
        public time_t st_ctime; /* Time of last status change.  */
        public NativeLong unused4;
        public NativeLong unused5;

        @Override
        protected List<String> getFieldOrder()
        {
            return Arrays.asList("st_dev", "st_ino", "st_mode", "st_nlink", "st_uid", "st_gid",
                    "st_rdev", "st_size", "st_blksize", "st_blocks",
                    "st_atime", "st_mtime", "st_ctime",
                    "unused4", "unused5");
        }

    }

    public static class stat64 extends Structure
    {

        public long st_dev;	/* Device.  */
        /**
         * Explicit padding bytes keep later fields at their native offsets; removing them shifts
         * everything after.
         */
        public byte pad1;
        public byte pad2;
        public byte pad3;
        public byte pad4;
        public NativeLong __st_ino; /* Truncated file serial number. */
        public int st_mode; /* File mode. */
        public int st_nlink; /* Number of hard links. */
        public NativeLong st_uid;	/* User ID of owner.  */
        public NativeLong st_gid;	/* Group ID of owner. */
        public long st_rdev;	/* Device number, if device.  */
        public byte pad5;
        public byte pad6;
        public byte pad7;
        public byte pad8;
        public long st_size;	/* File size.  */
        public NativeLong st_blksize; /* Optimal block size for I/O.  */
        public long st_blocks;	/* Number 512-byte blocks allocated. */
        public NativeLong st_atime;/* Time of last access. */
        public NativeLong st_atimensec;/* Nsecs of last access. */
        public NativeLong st_mtime;/* Time of last modification. */
        public NativeLong st_mtimensec;/* Nsecs of last modification. */
        public NativeLong st_ctime;/* Time of last status change. */
        public NativeLong st_ctimensec;/* Nsecs of last status change. */
        /**
         * The full serial number sits at the end; __st_ino above is the truncated copy.
         */
        public long st_ino;/* File serial number. */

        @Override
        protected List<String> getFieldOrder()
        {
            return Arrays.asList("st_dev", "pad1", "pad2", "pad3", "pad4", "__st_ino", "st_mode",
                    "st_nlink", "st_uid", "st_gid", "st_rdev", "pad5", "pad6", "pad7", "pad8", "st_size",
                    "st_blksize", "st_blocks", "st_atime", "st_atimensec", "st_mtime", "st_mtimensec", "st_ctime", "st_ctimensec", "st_ino");
        }

    }

    public static class statvfs extends Structure
    {

        public NativeLong f_bsize;	      /* File system block size. */
        public NativeLong f_frsize; 	  /* Fundamental file system block size. */
        /**
         * Block and file counts are 32-bit ints here, so totals above 2^31-1 read as negative.
         */
        public int f_blocks;
        /* Total number of blocks on file system in units of f_frsize. */
        public int f_bfree;		/* Total number of free blocks. */
        public int f_bavail; 		/* Number of free blocks available to non-root. */
        public int f_files;		/* Total number of file serial numbers. */
        public int f_ffree; 		/* Total number of free file serial numbers. */
        public int f_favail;
        /* Total number of file serial numbers available to non-root. */
        public NativeLong f_fsid;	/* File system ID. */
        public int f_unused;
        public NativeLong f_flag;
        /* Bit mask of ST_* flags. */
        public NativeLong f_namemax;/* Maximum filename length. */
        public int f_spare1;
        public int f_spare2;
        public int f_spare3;
        public int f_spare4;
        public int f_spare5;
        public int f_spare6;

        @Override
        protected List<String> getFieldOrder()
        {
            return Arrays.asList("f_bsize", "f_frsize", "f_blocks", "f_bfree", "f_bavail",
                    "f_files", "f_ffree", "f_favail", "f_fsid", "f_unused", "f_flag", "f_namemax", "f_spare1",
                    "f_spare2", "f_spare3", "f_spare4", "f_spare5", "f_spare6");
        }
    }

    public static class utsname extends Structure
    {

        /**
         * Fixed 65-byte buffers; each name is NUL-terminated inside its array and must be trimmed
         * when read.
         */
        public byte[] sysname = new byte[65]; /**< Name of this implementation of the operating system. */
        public byte[] nodename = new byte[65];/**< Name of this node within the communications network to which this node is attached, if any. */
        public byte[] release = new byte[65];/**< Current release level of this implementation. */
        public byte[] version = new byte[65];/**< Current version level of this release. */
        public byte[] machine = new byte[65];/**< Name of the hardware type on which the system is running. */

        public byte[] domainname = new byte[65];/**< Name of this node's domain      */

        @Override
        protected List<String> getFieldOrder()
        {
            return Arrays.asList("sysname", "nodename", "release", "version", "machine", "domainname");
        }
    }

    public static class tm extends Structure
    {

        public int tm_sec;
        public int tm_min;
        public int tm_hour;
        public int tm_mday;
        /**
         * tm_mon counts from 0 and tm_year from 1900, as in C.
         */
        public int tm_mon;
        public int tm_year;
        public int tm_wday;
        public int tm_yday;
        public int tm_isdst;

        @Override
        protected List<String> getFieldOrder()
        {
            return Arrays.asList("tm_sec", "tm_min", "tm_hour", "tm_mday", "tm_mon", "tm_year",
                    "tm_wday", "tm_yday", "tm_isdst");
        }
    }

    public static class pollfd extends Structure
    {
        public int fd;     /* file descriptor */

        /**
         * events and revents are 16-bit in the native struct; making them int would change the
         * struct size.
         */
        public short events; /* requested events */

        public short revents;/* returned events */

        /**
         * The by-reference form, for passing a single pollfd as a pointer.
         */
        public static class ByReference extends pollfd implements Structure.ByReference { }

        @Override
        protected List getFieldOrder()
        {
            return Arrays.asList("fd", "events", "revents");
        }
    }
}
