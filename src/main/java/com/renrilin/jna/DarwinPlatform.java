package com.renrilin.jna;

import com.renrilin.jna.libc.DarwinLibc;
import com.renrilin.jna.libc.Libc;
import com.renrilin.jna.types.DarwinStat;
import com.renrilin.jna.types.Stat;
import com.renrilin.jna.types.Statvfs;
import com.renrilin.jna.types.Utsname;
import com.renrilin.jna.types.XAttr;
import com.renrilin.jna.types.XAttrs;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;

public class DarwinPlatform extends AbstractPlatform
{
    private static final Logger log = LoggerFactory.getLogger(DarwinPlatform.class);
    
    /**
     * Loads the C library once for each DarwinPlatform instance.
     */
    private final DarwinLibc lib = (DarwinLibc) Native.loadLibrary("c", DarwinLibc.class);

    /*
     * Flag definitions for the various setxattr(2), getxattr(2) and listxattr(2) variants.
     */
    private final static int XATTR_NOFOLLOW = 0x0001; /* the named attribute is not followed */
    private final static String XATTR_RESOURCE_FORK_NAME = "com.apple.ResourceFork";


    /**
     * The values must match the Darwin resource numbers, because getrlimit passes them to libc as
     * they are.
     */
    enum Rlimit {
        // From #include <sys/resource.h>
        RLIMIT_CPU(0), 
        RLIMIT_FSIZE(1), 
        RLIMIT_DATA(2), 
        RLIMIT_STACK(3), 
        RLIMIT_CORE(4), 
        RLIMIT_NOFILE(8);

        private final int value;

        private Rlimit(int arg) {
            value = arg;
        }

        public int getValue() {
            return value;
        }
    }



    protected DarwinPlatform() {
    }
    
    @Override
    Libc getLibc() {
        return lib;
    }
    

    /**
     * Returns null on failure instead of throwing, and logs the errno.
     */
    public com.renrilin.jna.types.Rlimit getrlimit(Rlimit resource) {
        DarwinLibc.rlimit struct = new DarwinLibc.rlimit();
        int rv = lib.getrlimit(resource.getValue(), struct);
        if (rv != 0) {
            int errno = Native.getLastError();
            log.warn("Error in getrlimit() for resource=" + resource + ", " + errno);
            return (null);
        }
        com.renrilin.jna.types.Rlimit rlimit = new com.renrilin.jna.types.Rlimit(struct.rlim_cur, struct.rlim_max);
        return (rlimit);
    }

    
    @Override
    public DarwinStat lstat(String path) {
        File file = new File(path);
        DarwinLibc.stat stat = new DarwinLibc.stat();
        // A null return means either that the file is missing or that lstat failed. Callers such
        // as isSymlink treat both as false.
        int rv = lib.lstat(file.getAbsolutePath(), stat); // Note: failure is normal here and not to be gracefully
                                                                      // handled by caller
        if (rv == 0) {
            // The times are converted through localtime, so they are read in the local time zone,
            // and the month value is used as is because tm_mon and Calendar months both start at
            // 0.
            DarwinLibc.tm result = lib.localtime(stat.st_atime);
            // Note: UNIX/c structure's tm_year field is 1900-based
            GregorianCalendar atime = new GregorianCalendar(1900 + result.tm_year, result.tm_mon, result.tm_mday,
                    result.tm_hour, result.tm_min, result.tm_sec);
            result = lib.localtime(stat.st_ctime);
            GregorianCalendar ctime = new GregorianCalendar(1900 + result.tm_year, result.tm_mon, result.tm_mday,
                    result.tm_hour, result.tm_min, result.tm_sec);
            result = lib.localtime(stat.st_mtime);
            GregorianCalendar mtime = new GregorianCalendar(1900 + result.tm_year, result.tm_mon, result.tm_mday,
                    result.tm_hour, result.tm_min, result.tm_sec);

            DarwinStat statx = new DarwinStat(stat.st_dev, stat.st_ino, stat.st_mode, stat.st_nlink, stat.st_uid, stat.st_gid,
                    stat.st_rdev, stat.st_size, stat.st_blksize, stat.st_blocks, atime.getTime(), ctime.getTime(),
                    mtime.getTime(), stat.st_flags);
            return (statx);
        }
        int errno = Native.getLastError();
        if (file.exists())
        {
            // lstat also serves as an existence check, so only log when the file actually exists
            log.trace("Error in lstat() for file=" + file + ", " + errno);
        }
        return null;
    }

    @Override
    public Statvfs statvfs(String path) {
        File file = new File(path);
        DarwinLibc.statvfs statvfs = new DarwinLibc.statvfs();
        int rv = lib.statvfs(file.getAbsolutePath(), statvfs);
        if (rv == 0) {

            Statvfs statvfsx = new Statvfs(statvfs.f_frsize.longValue(), statvfs.f_blocks, statvfs.f_bavail,
                    statvfs.f_bfree, statvfs.f_namemax.longValue(), statvfs.f_favail);
            return (statvfsx);
        }
        else { // The function failed somehow
            int errNum = Native.getLastError();
            if (file.exists()) // If the file of interest doesn't exists, we can't tell if it's a OS problem or just a nonexistent file
            {
                // On Darwin errno 84 is EOVERFLOW. Instead of null, a placeholder with 4096-byte
                // blocks and 2^50 total and available blocks is returned, so callers see a very
                // large free space.
                if(errNum == 84) { // 84 indicates the values overflowed the structure
                    // Fall back to fixed dummy data
                    log.info("Value too large for statfvs structure, using dummy data for " + file + ", e=" + (errNum));
                    return (new Statvfs(4096, 1125899906842624l, 1125899906842624l, 0, 0, 0));
                }
                else
                    log.warn("Exception in statvfs() for file=" + file + ", " + errNum);
            }    
        }
        return null;
    }

    @Override
    public Utsname uname() throws PlatformException {
        return null;
    }

    /**
     * Uses lstat so the link itself is examined rather than its target.
     */
    public boolean isSymlink(File file)
    {
        Stat s = this.lstat(file.getAbsolutePath());
        return s != null && s.isSymlink();
    }


    @Override
    public com.renrilin.jna.types.Rlimit getOpenFilesLimit() 
    {
        return this.getrlimit(Rlimit.RLIMIT_NOFILE);
    }


    public int lchflags(String path, int flags) 
    {
        int rv = lib.lchflags(path, flags);
        if (rv != 0) {
            int errno = Native.getLastError();
            log.info("Exception in lchflags() for path=" + path + ", flags=" + flags + ", errno=" + errno);
        }
        return rv;
    }

    /**
     * Return all the extended attributes for this file. Attributes whose value can't be read are skipped.
     * 
     * @param excludeResourceForks skip the resource fork attribute
     */
    public XAttrs getXAttrs(String path, boolean excludeResourceForks)
    {
        XAttrs xattrs = new XAttrs();

        // Get all the names
        ArrayList<String> names = listxattr(path);

        // If any names, get and add to result
        if (names != null && names.size() > 0)
        {
            for (String name : names)
            {
                if(excludeResourceForks && XATTR_RESOURCE_FORK_NAME.equals(name)) {
                    if(log.isTraceEnabled()) {
                        log.trace("getXAttrs(): Excluding resource fork xattr for path=" + path + ", name=" + name);
                    }
                    continue;
                }

                byte[] value = getxattr(path, name);
                if (value != null)
                {
                    xattrs.add(new XAttr(name, value));
                }
            }
        }

        return xattrs;
    }

    /**
     * Set all XAttrs on a file
     */
    public void setXAttrs(String path, XAttrs xattrs) 
    {
        ArrayList<XAttr> list = xattrs.getAttrs();
        for (XAttr x : list)
        {
            setxattr(path, x.getNameAsString(), x.getValue());
        }
    }

    /**
     * Get a list of all extended attribute names for a file
     */
    public ArrayList<String> listxattr(String path)
    {
        // The first call with a null buffer returns the size needed for the names. The second call
        // fills a buffer of that size. If the list grows between the two calls, the second call
        // fails and the method returns null.
        NativeLong rv = lib.listxattr(path, null, 0, XATTR_NOFOLLOW);

        int resultSize = rv.intValue();
        // Returns null both when there are no attributes and when the call fails with -1.
        if (resultSize < 1)
        {
            return null;
        }
        else
        {
            Memory mem = new Memory(resultSize);
            try
            {

                rv = lib.listxattr(path, mem, resultSize, XATTR_NOFOLLOW);
                resultSize = rv.intValue();
                if (resultSize == -1)
                {
                    return null;
                }

                return getStrings(mem.getByteArray(0, resultSize), resultSize);
            }
            finally
            {
                // Zeroes the native buffer before it is released.
                mem.clear();
            }
        }
    }

    /**
     * Gets the extended attribute for this file by name
     */
    public byte[] getxattr(String path, String name)
    {
        // Uses the same two-call sizing as listxattr. An empty attribute value counts as
        // unreadable and is skipped by getXAttrs.
        NativeLong rv = lib.getxattr(path, name, null, 0, 0, XATTR_NOFOLLOW);
        int resultSize = rv.intValue();

        if (resultSize < 1)
        {
            return null;
        }

        Memory mem = new Memory(resultSize);

        rv = lib.getxattr(path, name, mem, resultSize, 0, XATTR_NOFOLLOW);
        resultSize = rv.intValue();

        if (resultSize == -1)
        {
            return null;
        }

        byte[] bytes = mem.getByteArray(0, resultSize);
        mem.clear();

        return bytes;
    }

    /**
     * Sets the named extended attribute for this file
     */
    public void setxattr(String path, String name, byte[] value)
    {
        // Failures are logged and not thrown, so setXAttrs goes on to the remaining attributes.
        int size = value.length;
        Memory mem = new Memory(size);
        mem.write(0, value, 0, size);
        try
        {
            int rv = lib.setxattr(path, name, mem, size, 0, XATTR_NOFOLLOW);
            if (rv != 0)
            {
                int errno = Native.getLastError();
                log.info("Exception in setxattr() for path=" + path + ", name=" + name + ", errno=" + errno);
            }
        }
        finally
        {
            mem.clear();
        }
    }

    // Splits a buffer of NUL-terminated names into strings
    private ArrayList<String> getStrings(byte[] array, int resultSize)
    {
        ArrayList<String> names = new ArrayList<String>();
        int from = 0;
        byte[] copy;
        String s;
        for (int i = 0; i < resultSize; i++)
        {
            if (array[i] == (byte) 0)
            {
                copy = Arrays.copyOfRange(array, from, (i));
                s = Native.toString(copy);
                names.add(s);
                from = (i + 1);
            }
        }
        return names;
    }
}
