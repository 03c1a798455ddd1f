/*
 * Binds libc through JNA for OpenSolaris and maps its results into the shared Stat, Rlimit and
 * Utsname types. lstat converts the three timestamps through localtime into Dates and adds the
 * filesystem type name; a failure returns null and logs at trace only if the file exists. uname
 * reads five strings from one raw native buffer and skips the empty strings between them. statvfs
 * always returns null and isSpecialFile always returns false.
 */
package com.renrilin.jna;

import com.renrilin.jna.libc.Libc;
import com.renrilin.jna.libc.OpenSolarisLibc;
import com.renrilin.jna.types.Stat;
import com.renrilin.jna.types.Statvfs;
import com.renrilin.jna.types.Utsname;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.sun.jna.Memory;
import com.sun.jna.Native;

import java.io.File;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;

public class OpenSolarisPlatform extends AbstractPlatform {
    private static final Logger log = LoggerFactory.getLogger(OpenSolarisPlatform.class);
    private final OpenSolarisLibc lib;

    /**
     * Solaris-family numbering, so the open-files limit is code 5, not Linux's 7.
     */
    enum Rlimit {
        RLIMIT_CPU(0),      /* CPU time in sec */
        RLIMIT_FSIZE(1),    /* Maximum filesize */
        RLIMIT_DATA(2),     /* max data size */
        RLIMIT_STACK(3),    /* max stack size */
        RLIMIT_CORE(4),     /* max core file size */
        RLIMIT_NOFILE(5);   /* max open files */

        private final int value;

        Rlimit(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Reached through PlatformFactory.getOpenSolarisPlatform only after SolarisUtils has
     * classified the system as OpenSolaris.
     */
    protected OpenSolarisPlatform() {
        lib = (OpenSolarisLibc) Native.loadLibrary("c", OpenSolarisLibc.class);
    }

    @Override
    Libc getLibc() {
        return lib;
    }

    /**
     * Unlike the Linux version, rlim_cur and rlim_max are passed directly without longValue(). A
     * non-zero return logs errno and yields null.
     */
    public com.renrilin.jna.types.Rlimit getrlimit(Rlimit resource) {
        OpenSolarisLibc.rlimit struct = new OpenSolarisLibc.rlimit();
        int rv = lib.getrlimit(resource.getValue(), struct);
        if(rv != 0) {
            int errno = Native.getLastError();
            log.warn("Error in getrlimit() for resource=" + resource + ", " + errno);
            return null;
        }
        return new com.renrilin.jna.types.Rlimit(struct.rlim_cur, struct.rlim_max);
    }

    @Override
    public Stat lstat(String path) {
        final File file = new File(path);
        final OpenSolarisLibc.stat stat = new OpenSolarisLibc.stat();
        final int rv = lib.lstat(file.getAbsolutePath(), stat);

        if(rv == 0) {
            // tm_year is an offset from 1900 and tm_mon is zero-based like GregorianCalendar's
            // month, so only the year is adjusted; the Date keeps whole seconds.
            OpenSolarisLibc.tm tm = lib.localtime(stat.st_atim); 
            GregorianCalendar atime = new GregorianCalendar(1900+tm.tm_year,tm.tm_mon,tm.tm_mday,tm.tm_hour,tm.tm_min,tm.tm_sec);
            
            tm = lib.localtime(stat.st_ctim);
            GregorianCalendar ctime = new GregorianCalendar(1900+tm.tm_year,tm.tm_mon,tm.tm_mday,tm.tm_hour,tm.tm_min,tm.tm_sec);
            
            tm = lib.localtime(stat.st_mtim);
            GregorianCalendar mtime = new GregorianCalendar(1900+tm.tm_year,tm.tm_mon,tm.tm_mday,tm.tm_hour,tm.tm_min,tm.tm_sec);
            
            // Adds a trailing argument that the Linux version lacks: the filesystem type string
            // from st_fstype.
            return new Stat(stat.st_dev.longValue(), stat.st_ino.longValue(), stat.st_mode.longValue(),
                        stat.st_nlink, stat.st_uid, stat.st_gid, stat.st_rdev.longValue(),
                        stat.st_size.longValue(), stat.st_blksize.longValue(), stat.st_blocks.longValue(),
                        atime.getTime(), ctime.getTime(), mtime.getTime(), Native.toString(stat.st_fstype));
        } else {
            int errno = Native.getLastError();
            if(file.exists()) {
                log.trace("Error in lstat() for file=" + file + ", " + errno);
            }
            return null;
        }
    }
    
    @Override
    public Statvfs statvfs(String path) {
        return null;
    }

    @Override
    public Utsname uname() throws PlatformException {
        /*
         * The utsname struct is read from a 5x257 byte chunk of JNA Memory.
         * The fields are NULL-terminated and separated by extra NULL bytes,
         * so empty strings are skipped while reading the five fields.
         */
        Memory mem = new Memory(5 * 257L);
        // The return value of uname is not checked, so the loop reads whatever the buffer holds.
        lib.uname(mem);
        String str = null;
        List<String> tmp = new LinkedList<String>();
        
        // idx is shared across all five passes, so each field is read where the previous one
        // ended. For example, bytes "SunOS\0\0host\0" yield "SunOS" (idx moves to 6), then an
        // empty string that is skipped (idx 7), then "host".
        for(int i=0, idx=0; i<5; i++) {
            do {
                 str = mem.getString(idx);
                // +1 is NULL byte
                 idx += str.length() + 1;
            } while(str.equals(""));
            tmp.add(str);
        }
        
        if(tmp.size() != 5) {
            throw new PlatformException("Extracted " + tmp.size() + " fields for utsname struct, expected exactly five");
        }
        
        return new Utsname(tmp.get(0), tmp.get(1), tmp.get(2), tmp.get(3), tmp.get(4));
    }

	public boolean isSpecialFile(File file) {
		return false;
	}

    /**
     * False both for non-links and whenever lstat returns null.
     */
    public boolean isSymlink(File file) {
        final Stat s = lstat(file.getAbsolutePath());
        return s != null && s.isSymlink();
    }

    @Override
    public com.renrilin.jna.types.Rlimit getOpenFilesLimit() {
        return getrlimit(Rlimit.RLIMIT_NOFILE);
    }   
}
