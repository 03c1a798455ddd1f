/*
 * Holds the owner uid, group gid and st_mode bits captured by lstat, tagged with a fixed metadata
 * id and the Linux OS code. The mode keeps both the file-type and the permission bits, which is
 * what lets isSymlink work from it alone.
 */
package com.renrilin.os.linux.metadata;

import com.renrilin.os.metadata.AMetadata;
import com.renrilin.os.posix.PosixFileCommands;
import com.renrilin.utils.Os;

public class LinuxMetadataV1 extends AMetadata {

    private static final long serialVersionUID = 160162041833844590L;

    private long uid;
    private long gid;
    private int mode;

    public short getMetadataId() {
        return -4242;
    }

    public Os getOsCode() {
        return Os.Linux;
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

    public boolean isSymlink() {
        // Worked out from the stored mode bits, so it reflects the entry as it was captured, not
        // its current state on disk.
        return PosixFileCommands.isSymlink(mode);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("LinuxMetadataV1[");
        b.append("uid = ").append(uid);
        b.append(", gid = ").append(gid);
        // The mode is printed in decimal and in octal; for example 33188 prints as 33188(100644).
        b.append(", mode(octal) = ").append(mode).append("(").append(Integer.toOctalString(mode)).append(")");
        b.append("]");
        return b.toString();
    }

}
