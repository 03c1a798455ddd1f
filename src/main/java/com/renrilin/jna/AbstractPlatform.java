/*
 * Subclasses supply the loaded C library through getLibc, and every call in this class goes
 * through it. Each method calls libc, treats the failure return as an error, reads errno through
 * Native.getLastError, and throws. The PlatformException catch comes first and rethrows unchanged,
 * so an error that already carries errno is not wrapped again by the general Exception handler. On
 * success, the file calls hand back the raw libc return value, which is then always 0.
 */
package com.renrilin.jna;

import com.renrilin.jna.libc.Libc;
import com.sun.jna.Memory;
import com.sun.jna.Native;

import java.io.File;

/**
 * Wraps libc calls and turns both non-zero returns and runtime failures into PlatformException.
 */
public abstract class AbstractPlatform implements Platform {

    /**
     * Each method below calls this at the start of its operation. A null return would cause a
     * NullPointerException, which the general catch turns into a PlatformException.
     */
    abstract Libc getLibc();


    @Override
    public int getuid() throws PlatformException {
        try {
            // The return value is not checked because getuid, getgid and getpid have no error
            // return in POSIX. Only runtime failures, such as a failed native binding, reach the
            // catch.
            return getLibc().getuid();
        } catch (Exception e) {
            throw new PlatformException("Exception in getuid() " + e, e);
        }
    }

    @Override
    public int getgid() throws PlatformException {
        try {
            return getLibc().getgid();
        } catch (Exception e) {
            throw new PlatformException("Exception in getgid() " + e, e);
        }
    }

    @Override
    public int getpid() throws PlatformException {
        try {
            return getLibc().getpid();
        } catch (Exception e) {
            throw new PlatformException("Exception in getpid() " + e, e);
        }
    }
    
    /**
     * The path is made absolute first so libc does not resolve it against its own working
     * directory.
     */
    @Override
    public int chmod(String path, int mode) throws PlatformException {
        try {
            File file = new File(path);
            int rv = getLibc().chmod(file.getAbsolutePath(), mode);
            // libc returns -1 on error, so any non-zero value is a failure. The value passed back
            // on success is therefore 0.
            if (rv != 0) {
                // getLastError must be read right after the native call, before any other native
                // work can overwrite errno.
                int errno = Native.getLastError();
                throw new PlatformException("Exception in chmod() for file=" + file + ", " + errno);
            }
            return rv;
        } catch (PlatformException e) {
            throw e;
        } catch (Exception e) {
            throw new PlatformException("Exception in chmod() " + e, e);
        }
    }

    @Override
    public int chown(String path, int owner, int group) throws PlatformException {
        try {
            File file = new File(path);
            int rv = getLibc().chown(file.getAbsolutePath(), owner, group);
            if (rv != 0) {
                int errno = Native.getLastError();
                throw new PlatformException("Exception in chown() for file=" + file + ", " + errno);
            }
            return rv;
        } catch (PlatformException e) {
            throw e;
        } catch (Exception e) {
            throw new PlatformException("Exception in chown() " + e, e);
        }
    }

    @Override
    public int lchown(String path, int owner, int group) throws PlatformException {
        try {
            File file = new File(path);
            // lchown changes the ownership of a symbolic link itself, where chown above would
            // follow the link to its target.
            int rv = getLibc().lchown(file.getAbsolutePath(), owner, group);
            if (rv != 0) {
                int errno = Native.getLastError();
                throw new PlatformException("Exception in chown() for file=" + file + ", " + errno);
            }
            return rv;
        } catch (PlatformException e) {
            throw e;
        } catch (Exception e) {
            throw new PlatformException("Exception in lchown() " + e, e);
        }
    }

    @Override
    public int link(String src, String link) throws PlatformException {
        try {
            // src and link are passed unchanged, so relative paths resolve against the process
            // working directory.
            int rv = getLibc().link(src, link);
            if (rv != 0) {
                int errno = Native.getLastError();
                throw new PlatformException("Exception in link() for actualFilePath=" + src + ", linkPath=" + link
                        + ", " + errno);
            }
            return rv;
        } catch (PlatformException e) {
            throw e;
        } catch (Exception e) {
            throw new PlatformException("Exception in link() " + e, e);
        }
    }

    @Override
    public String readlink(String path) throws PlatformException {
        try {
            File file = new File(path);
            // Link targets longer than 1024 bytes come back truncated to that length. readlink
            // does not NUL-terminate, so only the first rv bytes are kept.
            Memory memory = new Memory(1024);
            int rv = getLibc().readlink(file.getAbsolutePath(), memory, 1024);
            // Only -1 is an error here, because a successful readlink returns a byte count rather
            // than 0. The bytes are later decoded with the platform default charset.
            if (rv == -1) {
                int errno = Native.getLastError();
                throw new PlatformException("Exception in readlink() for file=" + file + ", " + errno);
            }
            // The value is trimmed, so leading or trailing spaces in a link target are lost.
            return new String(memory.getByteArray(0, rv)).trim();
        } catch (PlatformException e) {
            throw e;
        } catch (Exception e) {
            throw new PlatformException("Exception in readlink() " + e, e);
        }
    }

    @Override
    public int symlink(String src, String link) throws PlatformException {
        try {
            // As with link, src is passed unchanged. A relative src is stored in the link as
            // written and is resolved later against the link's own directory, not the current one.
            int rv = getLibc().symlink(src, link);
            if (rv != 0) {
                int errno = Native.getLastError();
                throw new PlatformException("Exception in symlink() for actualFilePath=" + src + ", softLinkPath="
                        + link + ", " + errno);
            }
            return rv;
        } catch (PlatformException e) {
            throw e;
        } catch (Exception e) {
            throw new PlatformException("Exception in symlink() " + e, e);
        }
    }

    @Override
    public int unlink(String path) throws PlatformException {
        try {
            // The path is not made absolute, unlike chmod. For a symbolic link, unlink removes the
            // link and leaves its target in place.
            int rv = getLibc().unlink(path);
            if (rv != 0) {
                int errno = Native.getLastError();
                throw new PlatformException("Exception in unlink() for softLinkPath=" + path + ", " + errno);
            }
            return rv;
        } catch (PlatformException e) {
            throw e;
        } catch (Exception e) {
            throw new PlatformException("Exception in unlink() " + e, e);
        }
    }

    @Override
    public double[] getLoadAverages() throws PlatformException {
        try {
            // getloadavg returns how many samples it fetched, or -1. Only -1 is treated as
            // failure, and the count itself is not passed back to the caller.
            double[] rv = new double[3];
            // Fills up to three averages, for the 1, 5 and 15 minute loads. Slots that are not
            // filled stay 0.0.
            if (getLibc().getloadavg(rv, 3) == -1)
                throw new PlatformException("Exception in getLoadAverages(): load could not be obtained");
            return rv;
        } catch (PlatformException e) {
            throw e;
        } catch (Exception e) {
            throw new PlatformException("Exception in getLoadAverages() " + e, e);
        }
    }

    /**
     * The path goes to libc unchanged, so a relative one resolves against the process working
     * directory. The mode is a short to match the binding. For example, octal 0644 (420) asks for
     * owner read-write and read for others, before the process umask is applied.
     */
    public int mkfifo(String fifofile, short fifopathmode) throws PlatformException {
        try {
            int rv = getLibc().mkfifo(fifofile, fifopathmode);

            if (rv != 0) {
                int errno = Native.getLastError();
                throw new PlatformException("Exception in mkfifo() for path=" + fifofile + ", mode=" + fifopathmode
                        + ", errno=" + errno);
            }
            return rv;

        } catch (PlatformException e) {
            throw e;
        } catch (Exception e) {
            throw new PlatformException("Exception in mkfifo() " + e, e);
        }
    }

    /**
     * The kind of node created comes from the file type bits in the mode, and dev is only
     * meaningful when those bits name a device. Failure handling matches mkfifo, with errno placed
     * in the message.
     */
    public int mknod(String fifofile, short fifopathmode, int dev) throws PlatformException {
        try {
            int rv = getLibc().mknod(fifofile, fifopathmode, dev);

            if (rv != 0) {
                int errno = Native.getLastError();
                throw new PlatformException("Exception in mknod() for path=" + fifofile + ", mode=" + fifopathmode
                        + ", errno=" + errno);
            }
            return rv;

        } catch (PlatformException e) {
            throw e;
        } catch (Exception e) {
            throw new PlatformException("Exception in mknod() " + e, e);
        }
    }
}
