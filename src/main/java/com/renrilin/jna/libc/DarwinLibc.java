package com.renrilin.jna.libc;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public interface DarwinLibc extends Libc
{

    int getrlimit(int resource, rlimit rlim);

    int lstat(String path, stat buf);

    /**
     * Reads the seconds at the start of the given timespec.
     */
    tm localtime(timespec timep);

    int statvfs(String path, statvfs buf);

    int lchflags(String path, int flags);

    NativeLong listxattr(String path, Pointer namebuf, long size, int options);

    NativeLong getxattr(String path, String name, Pointer value, long size, int position, int options);

    int setxattr(String path, String name, Pointer value, long size, int position, int options);

    public static class timespec extends Structure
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
        public long rlim_cur;
        public long rlim_max;

        @Override
        protected List<String> getFieldOrder()
        {
            return Arrays.asList("rlim_cur", "rlim_max");
        }
    }

    /**
     * The stat layout of the plain lstat symbol, with 32-bit inode numbers.
     */
    public static class stat extends Structure
    {
        public int st_dev;
        public int st_ino;
        public short st_mode;
        public short st_nlink;
        public int st_uid;
        public int st_gid;
        public int st_rdev;
        public timespec st_atime;
        public timespec st_mtime;
        public timespec st_ctime;
        public long st_size;
        public long st_blocks;
        public int st_blksize;
        public int st_flags;
        public int st_gen;
        public int st_lspare;
        public long[] st_qspare = new long[2];

        @Override
        protected List<String> getFieldOrder()
        {
            return Arrays.asList("st_dev", "st_ino", "st_mode", "st_nlink", "st_uid", "st_gid", "st_rdev",
                    "st_atime", "st_mtime", "st_ctime", "st_size", "st_blocks", "st_blksize", "st_flags",
                    "st_gen", "st_lspare", "st_qspare");
        }
    }

    public static class statvfs extends Structure
    {
        public NativeLong f_bsize;
        public NativeLong f_frsize;
        public int f_blocks;
        public int f_bfree;
        public int f_bavail;
        public int f_files;
        public int f_ffree;
        public int f_favail;
        public NativeLong f_fsid;
        public NativeLong f_flag;
        public NativeLong f_namemax;

        @Override
        protected List<String> getFieldOrder()
        {
            return Arrays.asList("f_bsize", "f_frsize", "f_blocks", "f_bfree", "f_bavail", "f_files", "f_ffree",
                    "f_favail", "f_fsid", "f_flag", "f_namemax");
        }
    }

    public static class tm extends Structure
    {
        public int tm_sec;
        public int tm_min;
        public int tm_hour;
        public int tm_mday;
        public int tm_mon;
        public int tm_year;
        public int tm_wday;
        public int tm_yday;
        public int tm_isdst;

        @Override
        protected List<String> getFieldOrder()
        {
            return Arrays.asList("tm_sec", "tm_min", "tm_hour", "tm_mday", "tm_mon", "tm_year", "tm_wday", "tm_yday", "tm_isdst");
        }
    }
}
