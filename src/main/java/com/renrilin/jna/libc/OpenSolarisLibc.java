/*
 * JNA bindings to a Solaris-family C library: the method names map onto native symbols, and each
 * Structure subclass fixes its memory layout through the order of its getFieldOrder list. The
 * event-port calls work in sequence: port_create returns a port descriptor, port_associate
 * registers a file_obj_t with an events mask built from FileEvent values and the source code
 * PORT_SOURCE_FILE, and port_get or port_getn then wait and fill port_event records. Each of those
 * records points back at the associated file_obj_t. The Errno values let callers tell a timeout or
 * a missing file apart from other failures.
 */
package com.renrilin.jna.libc;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;

import java.util.Arrays;
import java.util.List;

/**
 * Extends Libc, so the shared calls and the mode-bit constants are also available through this
 * interface.
 */
public interface OpenSolarisLibc extends Libc
{

    int stat(String path, stat buf);

    int lstat(String path, stat buf);

    int getrlimit(int resource, rlimit rlim);

    /**
     * Takes raw Memory rather than a Structure, so the caller sizes the buffer and reads each name
     * field at its offset.
     */
    int uname(Memory name);

    /**
     * JNA passes a Structure argument by pointer, so the native call reads tv_sec from the first
     * field of timespec_t.
     */
    tm localtime(timespec_t timep);

    /* From sys/port.h */
    int port_create();

    /**from port_associate(3C)
     * int port_associate(int port, int source, uintptr_t object, int events, void *user) ;
     */
    int port_associate(int port, int source, int object, int events, Pointer user);

    /**
     * Passes file_obj_t by pointer as the object, with an int user cookie; the Pointer overload
     * above covers other object kinds.
     */
    int port_associate(int port, int source, file_obj_t object, int events, int user);

    /**
     * from port_dissociate(3C)
     * <p/>
     * int port_dissociate(int port, int source, uintptr_t object) ;
     */
    int port_dissociate(int port, int source, Pointer object);

    /**
     * Must receive the same file_obj_t that was associated, since the object argument identifies
     * the registration to remove.
     */
    int port_dissociate(int port, int source, file_obj_t object);

    /**
     * Fills pe with one event; when the timeout elapses first, the call fails and errno holds
     * Errno.ETIME.
     */
    int port_get(int port,
                 port_event pe,
                 timespec_t timeout);

    /**
     * Fills at most max entries of list; nget goes in as the number of events to wait for and
     * comes back as the number retrieved.
     */
    int port_getn(int port,
                  port_event[] list,
                  int max,
                  IntByReference nget,
                  timespec_t timeout);

    public static class timespec_t extends Structure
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
        public int rlim_cur;
        public int rlim_max;

        @Override
        protected List<String> getFieldOrder()
        {
            return Arrays.asList("rlim_cur", "rlim_max");
        }
    }

    /**
     * The pad fields reserve space so that later fields land at their native offsets; removing or
     * reordering any field shifts every field after it.
     */
    public static class stat extends Structure
    {
        public NativeLong st_dev; //< Device.

        public NativeLong pad11; //< Pad.
        public NativeLong pad12; //< Pad.
        public NativeLong pad13;   //< Pad.

        public NativeLong st_ino; //< File serial number.

        public NativeLong st_mode; //< File mode.

        public int st_nlink; //< Link count.

        public int st_uid; //< User ID of the file's owner.

        public int st_gid; //< Group ID of the file's group.

        public NativeLong st_rdev; //< Device number, if device.

        public NativeLong pad21; //< Pad.
        public NativeLong pad22; //< Pad.

        public NativeLong st_size; //< Size of file, in bytes.

        public NativeLong pad31; //< Pad.

        public timespec_t st_atim; //< Time of last access.
        public timespec_t st_mtim; //< Time of last modification.
        public timespec_t st_ctim; //< Time of last status change.

        public NativeLong st_blksize; //< Optimal block size for I/O.
        public NativeLong st_blocks; //< Number 512-byte blocks allocated.

        /**
         * JNA maps a byte[] field as an inline array of its current length, so the 16 bytes must
         * be allocated here, before the layout is computed.
         */
        public byte[] st_fstype = new byte[16]; //< Filesystem name.

        public NativeLong pad41; //< Pad.
        public NativeLong pad42; //< Pad.
        public NativeLong pad43; //< Pad.
        public NativeLong pad44; //< Pad.
        public NativeLong pad45; //< Pad.
        public NativeLong pad46; //< Pad.
        public NativeLong pad47; //< Pad.
        public NativeLong pad48; //< Pad.

        @Override
        protected List<String> getFieldOrder()
        {
            return Arrays.asList("st_dev", "pad11", "pad12", "pad13", "st_ino", "st_mode", "st_nlink",
                    "st_uid", "st_gid", "st_rdev",
                    "pad21", "pad22",
                    "st_size",
                    "pad31",
                    "st_atim", "st_mtim", "st_ctim",
                    "st_blksize", "st_blocks", "st_fstype",
                    "pad41", "pad42", "pad43", "pad44",
                    "pad45", "pad46", "pad47", "pad48");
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

    /**
     * Native errno codes, compared against the error state after a call returns failure.
     */
    enum Errno
    {
        // taken from errno.h
        ENOENT(2), //No such file or directory
        ETIME(62);

        private final int val;

        Errno(int arg)
        {
            val = arg;
        }

        public int getValue()
        {
            return val;
        }
    }

    /**
     * fo_name is marshalled as a pointer to a NUL-terminated native string, and the three
     * timespec_t fields are embedded inline.
     */
    public static class file_obj_t extends Structure
    {
        public timespec_t fo_atime;
        public timespec_t fo_mtime;
        public timespec_t fo_ctime;
        public int fo_pad1;
        public int fo_pad2;
        public int fo_pad3;
        public String fo_name;

        @Override
        protected List<String> getFieldOrder()
        {
            return Arrays.asList("fo_atime", "fo_mtime", "fo_ctime",
                    "fo_pad1", "fo_pad2", "fo_pad3",
                    "fo_name");
        }

    }

    /**
     * The ByReference variant makes port_event hold a pointer to a file_obj_t instead of an inline
     * copy.
     */
    public static class file_obj_t_ref extends file_obj_t implements Structure.ByReference {}

    public static class port_event extends Structure {
        public int portev_events;     /* event data is source specific */
        public short portev_source;   /* event source */
        public short portev_pad;      /* port internal use */
        public file_obj_t_ref portev_object;    /* source specific object */
        public int portev_user;  /* user cookie */

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("portev_events","portev_source","portev_pad","portev_object","portev_user");
        }
    }

    /**
     * Values for the source argument of port_associate and for portev_source in returned events.
     */
    enum EventPortSource
    {
        PORT_SOURCE_FD(4),
        PORT_SOURCE_FILE(7);

        private final int val;

        EventPortSource(int arg)
        {
            val = arg;
        }

        public int getValue()
        {
            return val;
        }
    }

    /**
     * Bit flags that are OR-ed into the events mask and read back from portev_events; for example,
     * FILE_MODIFIED | FILE_ATTRIB gives 2 | 4 = 6.
     */
    enum FileEvent
    {
        FILE_ACCESS(1),
        FILE_MODIFIED(2),
        FILE_ATTRIB(4),
        FILE_NOFOLLOW(0x10000000),
        FILE_DELETE(16),
        FILE_RENAME_TO(32),
        FILE_RENAME_FROM(64),
        UNMOUNTED(0x20000000),
        MOUNTEDOVER(0x40000000);

        private final int val;

        FileEvent(int arg)
        {
            val = arg;
        }

        public int getValue()
        {
            return val;
        }
    }

}
