package com.renrilin.jna.types;

/**
 * File system statistics from statvfs; block counts are in units of the fragment size.
 */
public class Statvfs {

    private final long fragmentSize;
    private final long blocks;
    private final long blocksAvailable;
    private final long blocksFree;
    private final long nameMax;
    private final long filesAvailable;

    public Statvfs(long f_frsize, long f_blocks, long f_bavail, long f_bfree, long f_namemax, long f_favail) {
        this.fragmentSize = f_frsize;
        this.blocks = f_blocks;
        this.blocksAvailable = f_bavail;
        this.blocksFree = f_bfree;
        this.nameMax = f_namemax;
        this.filesAvailable = f_favail;
    }

    @Override
    public String toString() {
        return "Statvfs [fragmentSize=" + fragmentSize + ", blocks=" + blocks + ", blocksAvailable=" + blocksAvailable
                + ", blocksFree=" + blocksFree + ", nameMax=" + nameMax + ", filesAvailable=" + filesAvailable + "]";
    }
}
