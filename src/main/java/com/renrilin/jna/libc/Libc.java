package com.renrilin.jna.libc;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;

public interface Libc extends Library
{
	/**
	 * Mask for the file-type bits of a mode; compare (mode & S_IFMT) against the S_IF* type
	 * values, not single bits.
	 */
	public static final int S_IFMT = 00170000;
	/*
	 * Define usual stat bits.
	 */
	public static final int S_IFSOCK = 0140000; /* socket */
	public static final int S_IFLNK = 0120000; /* symbolic link */
	public static final int S_IFREG = 0100000; /* regular file */
	public static final int S_IFBLK = 0060000; /* block special */
	public static final int S_IFDIR = 0040000; /* directory */
	public static final int S_IFCHR = 0020000; /* character special */
	public static final int S_IFIFO = 0010000; /* named pipe (fifo) */
	public static final int S_ISUID = 0004000; /* set user id on execution */
	public static final int S_ISGID = 0002000; /* set group id on execution */
	public static final int S_ISVTX = 0001000; /* save swapped text even after use */
	public static final int S_IRWXU = 00700; /* read, write, execute: owner */
	public static final int S_IRUSR = 00400;   /* read permission: owner */
	public static final int S_IWUSR = 00200;   /* write permission: owner */
	public static final int S_IXUSR = 00100;   /* execute permission: owner */
	public static final int S_IRWXG = 00070; /* read, write, execute: group */
	public static final int S_IRGRP = 00040;    /* read permission: group */
	public static final int S_IWGRP = 00020;    /* write permission: group */
	public static final int S_IXGRP = 00010;    /* execute permission: group */
	public static final int S_IRWXO = 00007; /* read, write, execute: other */
	public static final int S_IROTH = 00004;    /* read permission: other */
	public static final int S_IWOTH = 00002;    /* write permission: other */
	public static final int S_IXOTH = 00001;    /* execute permission: other */

	/**
	 * Every permission, setuid, setgid and sticky bit, so mode & PERMISSIONS drops the file-type
	 * bits: 0100755 & PERMISSIONS is 0755.
	 */
	public static final int PERMISSIONS = (S_ISUID | S_ISGID | S_ISVTX | S_IRUSR | S_IWUSR | S_IXUSR | S_IRGRP | S_IWGRP | S_IXGRP | S_IROTH | S_IWOTH | S_IXOTH);

	int getuid();

	int getgid();

	int getpid();

	int chown(String path, int owner, int group);

	int lchown(String path, int uid, int gid);

	int chmod(String path, int mode);

	/**
	 * @return number of bytes written to buf
	 */
	int readlink(String path, Memory buf, int bufsize);

	int symlink(String target, String linkpath);

	int link(String oldpath, String newpath);

	int unlink(String pathname);

	int read(int fd, Pointer b, int len);

	int close(int fd);

	void perror(String message);

	int getloadavg(double loadavg[], int nelem);

	/**
	 * Mode is a Java short, so only values up to 077777 fit; S_IFIFO-style type bits above that
	 * overflow the sign bit.
	 */
	int mkfifo(String pathname, short mode);

	int mknod(String pathname, short mode, int dev);
}
