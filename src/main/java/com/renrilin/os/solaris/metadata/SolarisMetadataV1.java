/*
 * Serializable holder for a file's uid, gid and POSIX mode, tagged with a fixed metadata id and
 * the Solaris OS code so it can be matched when applied.
 */
package com.renrilin.os.solaris.metadata;

import com.renrilin.os.metadata.AMetadata;
import com.renrilin.os.posix.PosixFileCommands;
import com.renrilin.utils.Os;

public class SolarisMetadataV1 extends AMetadata {
    /**
     * Fixed so serialized instances stay readable across builds of this class.
     */
    private static final long serialVersionUID = -3556926655060720131L;

    private long uid;
    private long gid;
    private int mode;

    @Override public short getMetadataId() {
        // The cast wraps, so the id returned is -14851.
        return (short) 0xC5FD;
    }

    @Override public Os getOsCode() {
        return Os.Solaris;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public long getGid() {
        return gid;
    }

    public void setGid(long gid) {
        this.gid = gid;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Decided from the file-type bits of the stored mode, so it relies on the mode having come
     * from lstat.
     */
    public boolean isSymlink() {
        return PosixFileCommands.isSymlink(mode);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("SolarisMetadataV1[");
        b.append("uid = ").append(uid);
        b.append(", gid = ").append(gid);
        // Mode is printed in decimal and octal; for example 33188 prints as 33188(100644).
        b.append(", mode(octal) = ").append(mode).append("(").append(Integer.toOctalString(mode)).append(")");
        b.append("]");
        return b.toString();
    }

}
