package com.renrilin.jna.types;

import com.renrilin.jna.libc.Libc;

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
        return (getMode() & Libc.S_IFMT) == Libc.S_IFSOCK;
    }

    /**
     * Is the file described by this object a symlink?
     */
    public boolean isSymlink() {
        return (getMode() & Libc.S_IFMT) == Libc.S_IFLNK;
    }

    /**
     * Is the file described by this object a normal file?
     */
    public boolean isFile() {
        // The type bits are compared whole,
        // so a symlink (0120000) is not counted as a file even though it shares this bit.
        return (getMode() & Libc.S_IFMT) == Libc.S_IFREG;
    }

    /**
     * Is the file described by this object a block device?
     */
    public boolean isBlockDevice() {
        return (getMode() & Libc.S_IFMT) == Libc.S_IFBLK;
    }

    /**
     * Is the file described by this object a directory?
     */
    public boolean isDirectory() {
        // A block device (0060000) fails
        // this test because the whole masked value is compared.
        return (getMode() & Libc.S_IFMT) == Libc.S_IFDIR;
    }

    /**
     * Is the file described by this object a character device?
     */
    public boolean isCharacterDevice() {
        return (getMode() & Libc.S_IFMT) == Libc.S_IFCHR;
    }

    /**
     * Is the file described by this object a FIFO(named pipe) device?
     */
    public boolean isFIFO() {
        return (getMode() & Libc.S_IFMT) == Libc.S_IFIFO;
    }

    /**
     * protection. for owner
     */
    public boolean isOwnerReadable() {
        // The permission tests check single bits, so each is independent of the
        // type bits. For mode 0644, the owner-read and owner-write tests are true and
        // owner-execute is false.
        return (getMode() & Libc.S_IRUSR) == Libc.S_IRUSR;
    }

    /**
     * Is the file described by this object owner writable?
     */
    public boolean isOwnerWritable() {
        return (getMode() & Libc.S_IWUSR) == Libc.S_IWUSR;
    }

    /**
     * Is the file described by this object owner executable?
     */
    public boolean isOwnerExecutable() {
        return (getMode() & Libc.S_IXUSR) == Libc.S_IXUSR;
    }

    /**
     * protection. for group
     */
    public boolean isGroupReadable() {
        return (getMode() & Libc.S_IRGRP) == Libc.S_IRGRP;
    }

    /**
     * Is the file described by this object group writable?
     */
    public boolean isGroupWritable() {
        return (getMode() & Libc.S_IWGRP) == Libc.S_IWGRP;
    }

    /**
     * Is the file described by this object group executable?
     */
    public boolean isGroupExecutable() {
        return (getMode() & Libc.S_IXGRP) == Libc.S_IXGRP;
    }

    /**
     * protection. for others
     */
    public boolean isWorldReadable() {
        return (getMode() & Libc.S_IROTH) == Libc.S_IROTH;
    }

    /**
     * Is the file described by this object world writable?
     */
    public boolean isWorldWritable() {
        return (getMode() & Libc.S_IWOTH) == Libc.S_IWOTH;
    }

    /**
     * Is the file described by this object world executable?
     */
    public boolean isWorldExecutable() {
        return (getMode() & Libc.S_IXOTH) == Libc.S_IXOTH;
    }

}
