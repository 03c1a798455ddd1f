package com.renrilin.os.mac.metadata;

/**
 * Adds the BSD stat fields and extended attributes to V2 metadata, so hard links, devices and
 * BSD flags can be restored.
 */
public class MacMetadataV3 extends MacMetadataV2 {

    private static final long serialVersionUID = -1902585431468817209L;

    private long inode;
    private int hardLinkCount;
    private long specialDeviceId;
    private int bsdFlags;
    private byte[] xattrs;

    @Override
    public short getMetadataId() {
        return -6958;
    }

    @Override
    public long getInode() {
        return inode;
    }

    public void setInode(long inode) {
        this.inode = inode;
    }

    @Override
    public int getHardLinkCount() {
        return hardLinkCount;
    }

    public void setHardLinkCount(int hardLinkCount) {
        this.hardLinkCount = hardLinkCount;
    }

    public long getSpecialDeviceId() {
        return specialDeviceId;
    }

    public void setSpecialDeviceId(long specialDeviceId) {
        this.specialDeviceId = specialDeviceId;
    }

    public int getBsdFlags() {
        return bsdFlags;
    }

    public void setBsdFlags(int bsdFlags) {
        this.bsdFlags = bsdFlags;
    }

    /**
     * Extended attributes in the byte form of XAttrs, or null when the file has none.
     */
    public byte[] getXattrs() {
        return xattrs;
    }

    public void setXattrs(byte[] xattrs) {
        this.xattrs = xattrs;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("MacMetadataV3[");
        b.append(super.toString());
        b.append(", inode = ").append(inode);
        b.append(", hardLinkCount = ").append(hardLinkCount);
        b.append(", specialDeviceId = ").append(specialDeviceId);
        b.append(", bsdFlags = ").append(bsdFlags);
        b.append(", xattrsLength = ").append(xattrs == null ? 0 : xattrs.length);
        b.append("]");
        return b.toString();
    }
}
