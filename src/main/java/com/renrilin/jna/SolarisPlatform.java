package com.renrilin.jna;

import com.renrilin.jna.libc.Libc;
import com.renrilin.jna.libc.SolarisLibc;
import com.renrilin.jna.types.Stat;
import com.renrilin.jna.types.Statvfs;
import com.renrilin.jna.types.Utsname;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.sun.jna.Memory;
import com.sun.jna.Native;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * Solaris implementation; lstat, statvfs and symlink detection are stubs, so lstat and statvfs
 * always return null and isSymlink always returns false.
 */
public class SolarisPlatform extends AbstractPlatform {
    private static final Logger log = LoggerFactory.getLogger(SolarisPlatform.class);
    private final SolarisLibc lib;

    /**
     * Solaris resource numbers, where RLIMIT_NOFILE is 5.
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

    protected SolarisPlatform() {
        lib = (SolarisLibc) Native.loadLibrary("c", SolarisLibc.class);
    }

    @Override
    Libc getLibc() {
        return lib;
    }

    public com.renrilin.jna.types.Rlimit getrlimit(Rlimit resource) {
        SolarisLibc.rlimit struct = new SolarisLibc.rlimit();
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
        return null;
    }

    @Override
    public Statvfs statvfs(String path) {
        return null;
    }

    @Override
    public Utsname uname() throws PlatformException {
        /*
         * The utsname struct is read from a 5x257 byte chunk of JNA Memory.
         * Each field occupies its own 257-byte slot and is NULL-terminated
         * within it, so each of the five fields is read from its slot start.
         */
        Memory mem = new Memory(5 * 257L);
        // The uname return value is not checked before parsing the buffer.
        lib.uname(mem);
        String str = null;
        List<String> tmp = new LinkedList<String>();
        
        // Each of the five entries is read from the start of its 257-byte slot.
        for(int i=0; i<5; i++) {
            str = mem.getString(i * 257L);
            tmp.add(str);
        }
        
        // This guard never triggers, because the loop always adds exactly five entries.
        if(tmp.size() != 5) {
            throw new PlatformException("Extracted " + tmp.size() + " fields for utsname struct, expected exactly five");
        }
        
        return new Utsname(tmp.get(0), tmp.get(1), tmp.get(2), tmp.get(3), tmp.get(4));
    }

	public boolean isSpecialFile(File file) {
		return false;
	}

    public boolean isSymlink(File file) {
        return false;
    }

    @Override
    public com.renrilin.jna.types.Rlimit getOpenFilesLimit() {
        return getrlimit(Rlimit.RLIMIT_NOFILE);
    }   
}
