/*
 * Binds the C library through JNA and turns Linux system calls into the project's own types. Each
 * query method makes the native call, checks the return code, and on failure reads errno with
 * Native.getLastError. It then logs and returns null, except uname, which throws. lstat chooses
 * the 32-bit or 64-bit stat layout from the JVM architecture and converts its three timestamps
 * through localtime into Dates. The inotify, poll, read and close methods pass the raw libc
 * results straight through.
 */
package com.renrilin.jna;

import com.renrilin.jna.libc.Libc;
import com.renrilin.jna.libc.LinuxLibc;
import com.renrilin.jna.types.Stat;
import com.renrilin.jna.types.Statvfs;
import com.renrilin.jna.types.Utsname;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.SystemProperties;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;

import java.io.File;
import java.util.GregorianCalendar;

public class LinuxPlatform extends AbstractPlatform {
    private static final Logger log = LoggerFactory.getLogger(LinuxPlatform.class);
    private final LinuxLibc lib;

    /**
     * Resource codes passed as-is to getrlimit; they are Linux numbering, so RLIMIT_NOFILE is 7
     * here but 5 in the Solaris-family enums.
     */
    enum Rlimit {
        RLIMIT_CPU(0),      /* CPU time in sec */
        RLIMIT_FSIZE(1),    /* Maximum filesize */
        RLIMIT_DATA(2),     /* max data size */
        RLIMIT_STACK(3),    /* max stack size */
        RLIMIT_CORE(4),     /* max core file size */
        RLIMIT_RSS(5),      /* max resident set size */
        RLIMIT_NOFILE(7);   /* max open files */

        private final int value;

        Rlimit(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Inner (non-static) subclass, so each instance holds a reference to its LinuxPlatform; it
     * adds the domainname field that the Linux utsname struct carries.
     */
    class LinuxUtsname extends Utsname {

        protected final String domainname;
 
        public LinuxUtsname(String sysname, String nodename, String release,
                String version, String machine, String domainname) {
            super(sysname, nodename, release, version, machine);
            this.domainname = domainname;
        }
        
        public String getDomainName() {
            return domainname;
        }
        
        @Override
        public String toString() {
            return super.toString() + ", domainname: " + getDomainName();
        }
    }

    /**
     * Protected so instances come from same-package code such as PlatformFactory; every
     * construction loads libc again through JNA.
     */
    protected LinuxPlatform() {
        lib = (LinuxLibc) Native.loadLibrary("c", LinuxLibc.class);
    }

    @Override
    Libc getLibc() {
        return lib;
    }
 
    /**
     * Returns null rather than throwing when the call fails, so callers such as getOpenFilesLimit
     * must handle null.
     */
    public com.renrilin.jna.types.Rlimit getrlimit(Rlimit resource) {
        LinuxLibc.rlimit struct = new LinuxLibc.rlimit();
        int rv = lib.getrlimit(resource.getValue(), struct);
        if(rv != 0) {
            int errno = Native.getLastError();
            log.warn("Error in getrlimit() for resource=" + resource + ", " + errno);
            return null;
        }
        // The soft limit (rlim_cur) comes first and the hard limit (rlim_max) second.
        return new com.renrilin.jna.types.Rlimit(struct.rlim_cur.longValue(), struct.rlim_max.longValue());
    }

    private int lstat(String path, LinuxLibc.stat stat) {
    	return lib.__lxstat(1, path, stat);
    }
    private int lstat(String path, LinuxLibc.stat64 stat) {
    	return lib.__lxstat(1, path, stat);
    }
    /**
     * Returns null for a missing or unreadable path, and isSymlink relies on that. The trace log
     * fires only when the file exists, so absent paths stay silent.
     */
    @Override
    public Stat lstat(String path) {
    	File file = new File(path);
    	
    	// The 32-bit struct stores timestamps as plain seconds; the 64-bit struct splits them into
    	// seconds plus a nanosecond field, hence the two branches.
    	if(!SystemProperties.isArch64bit()) {
    		LinuxLibc.stat stat = new LinuxLibc.stat();
    		int rv = lstat(file.getAbsolutePath(), stat);
    		if(rv == 0) {
    			// localtime converts to local time; tm_year counts from 1900, so 1900 is added,
    			// while tm_mon is already zero-based, as GregorianCalendar expects.
    			LinuxLibc.tm result = lib.localtime(stat.st_atime);
    			GregorianCalendar atime = new GregorianCalendar(result.tm_year + 1900, result.tm_mon, result.tm_mday,
    					result.tm_hour, result.tm_min, result.tm_sec);
    			result = lib.localtime(stat.st_ctime);
    			GregorianCalendar ctime = new GregorianCalendar(result.tm_year + 1900, result.tm_mon, result.tm_mday,
    					result.tm_hour, result.tm_min, result.tm_sec);
    			result = lib.localtime(stat.st_mtime);
    			GregorianCalendar mtime = new GregorianCalendar(result.tm_year + 1900, result.tm_mon, result.tm_mday,
    					result.tm_hour, result.tm_min, result.tm_sec);
    			return new Stat(stat.st_dev.longValue(), stat.st_ino.longValue(), stat.st_mode,
    					stat.st_nlink, stat.st_uid, stat.st_gid, stat.st_rdev.longValue(),
    					stat.st_size.longValue(), stat.st_blksize.longValue(), stat.st_blocks.longValue(), atime.getTime(),
    					ctime.getTime(), mtime.getTime());
    		}
    	} else {
    		LinuxLibc.stat64 stat = new LinuxLibc.stat64();
    		int rv = lstat(file.getAbsolutePath(), stat);
			if(rv == 0) {
				// The nanosecond field is copied into the time_t struct, but the GregorianCalendar
				// is built only down to seconds, so the resulting Date has whole-second precision.
				LinuxLibc.time_t atime_time = new LinuxLibc.time_t();
				atime_time.tv_sec = stat.st_atime;
				atime_time.tv_nsec = stat.st_atimensec;
				LinuxLibc.tm result = lib.localtime(atime_time);
				GregorianCalendar atime = new GregorianCalendar(result.tm_year + 1900, result.tm_mon, result.tm_mday,
						result.tm_hour, result.tm_min, result.tm_sec);
				LinuxLibc.time_t ctime_time = new LinuxLibc.time_t();
				ctime_time.tv_sec = stat.st_ctime;
				ctime_time.tv_nsec = stat.st_ctimensec;
				result = lib.localtime(ctime_time);
				GregorianCalendar ctime = new GregorianCalendar(result.tm_year + 1900, result.tm_mon, result.tm_mday,
						result.tm_hour, result.tm_min, result.tm_sec);
				LinuxLibc.time_t mtime_time = new LinuxLibc.time_t();
				mtime_time.tv_sec = stat.st_mtime;
				mtime_time.tv_nsec = stat.st_mtimensec;
				result = lib.localtime(mtime_time);
				GregorianCalendar mtime = new GregorianCalendar(result.tm_year + 1900, result.tm_mon, result.tm_mday,
						result.tm_hour, result.tm_min, result.tm_sec);
				// The 64-bit struct already holds plain longs for most fields; only uid, gid and
				// blksize need unwrapping.
				return new Stat(stat.st_dev, stat.st_ino, stat.st_mode, stat.st_nlink, stat.st_uid.intValue(), stat.st_gid.intValue(), stat.st_rdev,
						stat.st_size, stat.st_blksize.longValue(), stat.st_blocks, atime.getTime(),
						ctime.getTime(), mtime.getTime());
			}
    	}

        
        // Reached only when lstat returned non-zero in either branch; no other native call
        // intervenes, so errno still belongs to that lstat.
        int errno = Native.getLastError();
        if(file.exists()) {
            log.trace("Error in lstat() for file=" + file + ", " + errno);
        }
        return null;
    }
    
    /**
     * Returns null on failure, except for errno 75 on an existing file, where it returns a fixed
     * result instead.
     */
    @Override
    public Statvfs statvfs(String path) {
        final File file = new File(path);
        final LinuxLibc.statvfs statvfs = new LinuxLibc.statvfs();
        final int rv = lib.statvfs(file.getAbsolutePath(), statvfs);
        
        if(rv == 0) {
            return new Statvfs(statvfs.f_frsize.longValue(), statvfs.f_blocks,
                statvfs.f_bavail, statvfs.f_bfree,
                statvfs.f_namemax.longValue(), statvfs.f_favail);
        } else {
            int errno = Native.getLastError();
            if(file.exists()) {
                // EOVERFLOW
                if(errno == 75) {
                    log.info("Value too large for statfvs structure, using dummy data for "+file+", e="+errno);
                    // Arguments follow the constructor order frsize, blocks, bavail, bfree,
                    // namemax, favail: a 4096-byte fragment size, equal very large total and
                    // available block counts, and zero for the rest.
                    return new Statvfs(4096L, 1125899906842624L, 1125899906842624L, 0, 0, 0); 
                } else {
                    log.warn("Error in statvfs() for file=" + file + ", " + errno);
                }
            }
            return null;
        }
    }

    @Override
    public Utsname uname() throws PlatformException {
        // The catch also traps the PlatformException thrown for a non-zero return, so callers
        // receive it wrapped as the cause of a second PlatformException.
        try {
            LinuxLibc.utsname utsname = new LinuxLibc.utsname();
            int rv = lib.uname(utsname);

            if(rv != 0) {
                throw new PlatformException("Error trying to get uname struct, error: " + Native.getLastError());
            }

            return new LinuxUtsname(Native.toString(utsname.sysname), Native.toString(utsname.nodename),
                    Native.toString(utsname.release), Native.toString(utsname.version), Native.toString(utsname.machine),
                    Native.toString(utsname.domainname));
        } catch (Exception e) {
            throw new PlatformException("Exception in uname()", e);
        }
    }

    /**
     * False both for non-links and for any path lstat cannot read.
     */
    public boolean isSymlink(File file) {
        final Stat s = lstat(file.getAbsolutePath());
        return s != null && s.isSymlink();
    }

    @Override
    public com.renrilin.jna.types.Rlimit getOpenFilesLimit() {
        return getrlimit(Rlimit.RLIMIT_NOFILE);
    }

    /**
     * These inotify wrappers return the libc result unchanged; callers must check for a negative
     * value themselves and read errno before the next native call.
     */
    public int inotifyInit1(int flags) {
        return lib.inotify_init1(flags);
    }

    public int inotifyAddWatch(int inotify, File file, int mask) {
        return lib.inotify_add_watch(inotify, file.getAbsolutePath(), mask);
    }
    
    public int inotifyRemoveWatch(int inotify, int wd) {
        return lib.inotify_rm_watch(inotify, wd);
    }
    
    public int poll(LinuxLibc.pollfd[] fds, NativeLong nfds, int timeout) {
        return lib.poll(fds, nfds, timeout);
    }
    
	public String getGlibcVersion() throws PlatformException {
		try {
			return lib.gnu_get_libc_version();
	    } catch (Exception e) {
	        throw new PlatformException("Exception in uname()", e);
	    }
	}

	/**
	 * Reads up to count bytes into native memory and returns the libc byte count unchanged, with
	 * no bounds check against the buffer size.
	 */
	public int read(int fd, Memory buff, int count) {
		return lib.read(fd, buff, count);
	}
	
	public int close(int fd) {
		return lib.close(fd);
	}

}
