/*
 * Stand-in for the process calls of the jtux POSIX library, which no registry serves: the ids and
 * resource limits of this process, done for real through the C library by JNA on Linux.
 */
package jtux;

import com.sun.jna.Library;
import com.sun.jna.Native;

public class UProcess {

    /**
     * The resource number of the open files limit on Linux.
     */
    public static final int RLIMIT_NOFILE = 7;

    /**
     * The fields of struct rlimit.
     */
    public static class s_rlimit {
        public long rlim_cur;
        public long rlim_max;
    }

    /**
     * The C library functions called, for UFile too.
     */
    interface CLibrary extends Library {
        int getuid();

        int getgid();

        int getpid();

        int getrlimit(int resource, long[] rlimit);

        int lchown(String path, int uid, int gid);

        int chmod(String path, int mode);
    }

    static final CLibrary LIBC = Native.load("c", CLibrary.class);

    public static long getuid() {
        return LIBC.getuid() & 0xffffffffL;
    }

    public static long getgid() {
        return LIBC.getgid() & 0xffffffffL;
    }

    public static long getpid() {
        return LIBC.getpid();
    }

    /**
     * Fills rl with the soft and hard limits of the resource; an unlimited value is -1.
     */
    public static void getrlimit(int resource, s_rlimit rl) {
        long[] limits = new long[2];
        if (LIBC.getrlimit(resource, limits) != 0) {
            throw new IllegalStateException("getrlimit(" + resource + ") failed, errno=" + Native.getLastError());
        }
        rl.rlim_cur = limits[0];
        rl.rlim_max = limits[1];
    }
}
