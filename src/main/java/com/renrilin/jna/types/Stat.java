package com.renrilin.jna.types;

import java.text.DateFormat;
import java.util.Date;

/**
 * The Stat object represents a return from a stat call. The list of (FreeBSD) fields is:
 * unsigned long st_dev; device id the inode lives on
 * <p>
 * ino_t st_ino; unique file ID
 * <p>
 * mode_t st_mode; file type and access permissions/privileges
 * <p>
 * nlink_t st_nlink; number of links to the file
 * <p>
 * uid_t st_uid; owner user id
 * <p>
 * gid_t st_gid; owner group id
 * <p>
 * dev_t st_rdev; device id for major and minor device numbers
 * <p>
 * off_t st_size; file size in bytes
 * <p>
 * time_t st_atime; access time
 * <p>
 * long st_atimensec; nanosecond part of access time
 * <p>
 * time_t st_mtime; modify time
 * <p>
 * long st_mtimensec; nanosecond part of modify time
 * <p>
 * time_t st_ctime; status change time
 * <p>
 * long st_ctimensec; nanosecond part of status change time
 * <p>
 * blksize_t st_blksize; optimal file I/O block size
 * <p>
 * blkcnt_t st_blocks; actual number of blocks allocated
 */
public class Stat {

    private long deviceId;

    private long inode;

    private long mode;

    private int hardLinkCount;

    private int uid;
    private int gid;
    private long specialDeviceId;
    private long size;
    private long blockSize;
    private long blocks;
    private Date atime;
    private Date mtime;
    private Date ctime;
    /**
     * Only the second constructor sets this; the first leaves it null.
     */
    private String fstype = null;

    /**
     * Dates arrive already converted, so nanosecond parts are not kept separately.
     */
    public Stat(long st_dev, // device id the inode lives on
                long st_ino, // unique file id
                long st_mode, // file type and access permissions/privileges
                int st_nlink, // number of links to the file
                int st_uid, // owner user id
                int st_gid, // owner group id
                long st_rdev, // device id for major and minor device numbers
                long st_size, // file size in bytes
                long st_blksize, // optimal file I/O block size
                long st_blocks, // actual number of blocks allocated
                Date st_atime, // access time
                Date st_ctime, // status change time
                Date st_mtime // modify time
    ) {
        this.deviceId = st_dev;
        this.inode = st_ino;
        this.mode = st_mode;
        this.hardLinkCount = st_nlink;
        this.uid = st_uid;
        this.gid = st_gid;
        this.specialDeviceId = st_rdev;
        this.size = st_size;
        this.blockSize = st_blksize;
        this.blocks = st_blocks;
        this.atime = st_atime;
        this.ctime = st_ctime;
        this.mtime = st_mtime;
    }

    /**
     * The same as the constructor above, but it also records the filesystem type.
     */
    public Stat(long st_dev, // device id the inode lives on
                long st_ino, // unique file id
                long st_mode, // file type and access permissions/privileges
                int st_nlink, // number of links to the file
                int st_uid, // owner user id
                int st_gid, // owner group id
                long st_rdev, // device id for major and minor device numbers
                long st_size, // file size in bytes
                long st_blksize, // optimal file I/O block size
                long st_blocks, // actual number of blocks allocated
                Date st_atime, // access time
                Date st_ctime, // status change time
                Date st_mtime, // modify time
                String st_fstype // filesystem type
    ) {
        this.deviceId = st_dev;
        this.inode = st_ino;
        this.mode = st_mode;
        this.hardLinkCount = st_nlink;
        this.uid = st_uid;
        this.gid = st_gid;
        this.specialDeviceId = st_rdev;
        this.size = st_size;
        this.blockSize = st_blksize;
        this.blocks = st_blocks;
        this.atime = st_atime;
        this.ctime = st_ctime;
        this.mtime = st_mtime;
        this.fstype=st_fstype;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public long getInode() {
        return inode;
    }

    public long getMode() {
        return mode;
    }

    public int getHardLinkCount() {
        return hardLinkCount;
    }

    public int getUid() {
        return uid;
    }

    public int getGid() {
        return gid;
    }

    public long getSpecialDeviceId() {
        return specialDeviceId;
    }

    public long getSize() {
        return size;
    }

    public Date getAtime() {
        return atime;
    }

    public Date getCtime() {
        return ctime;
    }

    public Date getMtime() {
        return mtime;
    }

    public long getBlockSize() {
        return blockSize;
    }

    public long getBlocks() {
        return blocks;
    }
    
    public String getFstype() {
        return fstype;
    }

    @Override
    public String toString() {
        // The arguments 1, 1 are DateFormat.LONG for both the date and the time.
        DateFormat format = DateFormat.getDateTimeInstance(1, 1);

        // Every getter returns a stored field unchanged, so a Stat is a fixed snapshot of one stat
        // call.
        StringBuffer buff = new StringBuffer();
        buff.append("Stat: deviceID: ");
        buff.append(this.deviceId);
        buff.append(", inode: ");
        buff.append(this.inode);
        buff.append(", mode: ");
        buff.append(this.mode);
        buff.append(", hardLinkCount: ");
        buff.append(this.hardLinkCount);
        buff.append(", uid: ");
        buff.append(this.uid);
        buff.append(", gid: ");
        buff.append(this.gid);
        buff.append(", specialDeviceId: ");
        buff.append(this.specialDeviceId);
        buff.append(", size: ");
        buff.append(this.size);
        buff.append(", blockSize: ");
        buff.append(this.blockSize);
        buff.append(", blocks: ");
        buff.append(this.blocks);
        buff.append(", atime: ");
        // The three dates are passed to format unchecked, so all of them must be non-null here.
        buff.append(format.format(this.atime));
        buff.append(", ctime: ");
        buff.append(format.format(this.ctime));
        buff.append(", mtime: ");
        buff.append(format.format(this.mtime));
        // fstype is printed only when it was supplied, so output from the first constructor omits
        // it.
        if (fstype!=null){
            buff.append(", fstype: ");
            buff.append(this.fstype);
        }
        return buff.toString();
    }

    /**
     * Is the file described by this object a socket?
     */
    public boolean isSocket() {
        // 61440 is octal 0170000, the file type mask, and 49152 is octal 0140000.
        return (getMode() & 61440l) == 49152l;
    }

    /**
     * Is the file described by this object a symlink?
     */
    public boolean isSymlink() {
        // The mask is octal 0170000 and 40960 is octal 0120000. For a mode of 0120777, the masked
        // value is 0120000, so the test is true.
        return (getMode() & 61440l) == 40960l;
    }

    /**
     * Is the file described by this object a normal file?
     */
    public boolean isFile() {
        // The mask is octal 0170000 and 32768 is octal 0100000. The type bits are compared whole,
        // so a symlink (0120000) is not counted as a file even though it shares this bit.
        return (getMode() & 61440l) == 32768l;
    }

    /**
     * Is the file described by this object a block device?
     */
    public boolean isBlockDevice() {
        // The mask is octal 0170000 and 24576 is octal 0060000.
        return (getMode() & 61440l) == 24576l;
    }

    /**
     * Is the file described by this object a directory?
     */
    public boolean isDirectory() {
        // The mask is octal 0170000 and 16384 is octal 0040000. A block device (0060000) fails
        // this test because the whole masked value is compared.
        return (getMode() & 61440l) == 16384l;
    }

    /**
     * Is the file described by this object a character device?
     */
    public boolean isCharacterDevice() {
        // The mask is octal 0170000 and 8192 is octal 0020000.
        return (getMode() & 61440l) == 8192l;
    }

    /**
     * Is the file described by this object a FIFO(named pipe) device?
     */
    public boolean isFIFO() {
        // The mask is octal 0170000 and 4096 is octal 0010000.
        return (getMode() & 61440l) == 4096l;
    }

    /**
     * protection. for owner
     */
    public boolean isOwnerReadable() {
        // 256 is octal 0400. The permission tests check single bits, so each is independent of the
        // type bits. For mode 0644, the owner-read and owner-write tests are true and
        // owner-execute is false.
        return (getMode() & 256l) == 256l;
    }

    /**
     * Is the file described by this object owner writable?
     */
    public boolean isOwnerWritable() {
        // 128 is octal 0200.
        return (getMode() & 128l) == 128l;
    }

    /**
     * Is the file described by this object owner executable?
     */
    public boolean isOwnerExecutable() {
        // 64 is octal 0100.
        return (getMode() & 64l) == 64l;
    }

    /**
     * protection. for group
     */
    public boolean isGroupReadable() {
        // 32 is octal 0040.
        return (getMode() & 32l) == 32l;
    }

    /**
     * Is the file described by this object group writable?
     */
    public boolean isGroupWritable() {
        // 16 is octal 0020.
        return (getMode() & 16l) == 16l;
    }

    /**
     * Is the file described by this object group executable?
     */
    public boolean isGroupExecutable() {
        // 8 is octal 0010.
        return (getMode() & 8l) == 8l;
    }

    /**
     * protection. for others
     */
    public boolean isWorldReadable() {
        // 4 is octal 0004.
        return (getMode() & 4l) == 4l;
    }

    /**
     * Is the file described by this object world writable?
     */
    public boolean isWorldWritable() {
        // 2 is octal 0002.
        return (getMode() & 2l) == 2l;
    }

    /**
     * Is the file described by this object world executable?
     */
    public boolean isWorldExecutable() {
        // 1 is octal 0001.
        return (getMode() & 1l) == 1l;
    }

}
