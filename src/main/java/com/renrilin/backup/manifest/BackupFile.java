/*
 * Represents one manifest entry: a file id, the parent's id, a type byte and a source path, plus a
 * java.io.File that is resolved lazily. The entry converts to and from a binary record: a 16-byte
 * file id, a 16-byte parent id, one type byte, a two-byte path length and the UTF-8 path bytes.
 * The ByteBuffer constructor reads the fields in the same order the private toBytes writes them.
 * Static helpers turn collections into arrays of records and back. The compareTo ordering puts
 * directories first, then sorts by path and then by file id.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5Value;
import com.renrilin.io.FileUtility;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.os.file.FileStat;
import com.renrilin.utils.Utf8;

import java.io.File;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BackupFile implements IBackupFile, Comparable<BackupFile>, Serializable
{
	private static final long serialVersionUID = -7884296551856496279L;

	// Serialized layout: fileId, parentFileId, type, path length, path bytes
	private static final int FILE_ID_SIZE = 16;
	private static final int PARENT_FILE_ID_SIZE = 16;
	private static final int TYPE_SIZE = 1;
	private static final int PATH_LEN_SIZE = 2;
	/**
	 * 16 + 16 + 1 + 2 = 35 bytes; a path of 10 UTF-8 bytes makes a 45-byte record.
	 */
	public static final int FIXED_SIZE = FILE_ID_SIZE + PARENT_FILE_ID_SIZE + TYPE_SIZE + PATH_LEN_SIZE;

	private final FileId fileId;
	private final FileId parentFileId;
	private final byte fileType;
	private final String sourcePath;
	/**
	 * Not final. The four-argument and byte-based constructors leave it null, and
	 * getSourceFile(long) fills it on first use under the instance lock.
	 */
	private File sourceFile;

	public BackupFile(FileId fileId, FileId parentFileId, FileStat fileStat)
	{
		this.fileId = fileId;
		this.parentFileId = parentFileId;
		this.fileType = fileStat.getFileType();
		this.sourcePath = fileStat.getSafePath();
		this.sourceFile = fileStat.getFile();
	}

	public BackupFile(FileId fileId, FileId parentFileId, File sourceFile)
	{
		this.fileId = fileId;
		this.parentFileId = parentFileId;
		this.fileType = FileStat.getFileType(sourceFile);
		this.sourcePath = FileUtility.getSafePath(sourceFile);
		this.sourceFile = sourceFile;
	}

	public BackupFile(
		FileId fileId,
		FileId parentFileId,
		byte fileType,
		String sourcePath)
	{
		this.fileId = fileId;
		this.parentFileId = parentFileId;
		this.fileType = fileType;
		this.sourcePath = sourcePath;
	}

	public BackupFile(final byte[] bytes)
	{
		// The buffer wraps the whole array starting at position 0, so the record must begin at the
		// first byte.
		this(ByteBuffer.wrap(bytes));
	}

	public BackupFile(ByteBuffer buf)
	{
		// Parse bytes
		this.fileId = new FileId(MD5Value.getMD5Bytes(buf));
		this.parentFileId = new FileId(MD5Value.getMD5Bytes(buf));
		this.fileType = buf.get();
		// The length is read as a signed short, matching the (short) cast used when writing.
		short pathLen = buf.getShort();
		byte[] pathBytes = new byte[pathLen];
		buf.get(pathBytes);
		this.sourcePath = Utf8.newString(pathBytes);
	}

	// ////////////////////////////////////////////////////////
	// Basic Accessors
	//
	@Override
	public FileId getFileId()
	{
		return this.fileId;
	}

	@Override
	public FileId getParentFileId()
	{
		return this.parentFileId;
	}

	@Override
	public byte getFileType()
	{
		return this.fileType;
	}

	@Override
	public boolean isFile()
	{
		return FileStat.isFile(this.fileType);
	}

	@Override
	public boolean isDirectory()
	{
		return FileStat.isDirectory(this.fileType);
	}

	@Override
	public boolean isSymlink()
	{
		return FileStat.isSymlink(this.fileType);
	}

	@Override
	public boolean isResourceFile()
	{
		return FileStat.isResourceFile(this.fileType);
	}

	@Override
	public boolean isSpecialFile()
	{
		return FileStat.isSpecialFile(this.fileType);
	}

	@Override
	public String getSourcePath()
	{
		return this.sourcePath;
	}

	public File getSourceFile()
	{
		// Passes length 0. The length only matters when the file has not yet been resolved.
		return getSourceFile(0);
	}

	public Path getPath()
	{
		return new Path(sourcePath, isDirectory());
	}

	/**
	 * Resolves the file only once; later calls return the cached File whatever length they pass,
	 * unless setSourceFile replaces it.
	 */
	public synchronized File getSourceFile(long length)
	{
		if (sourceFile == null)
		{
			sourceFile = FileStat.getFile(this.fileType, this.sourcePath, length);
		}
		return sourceFile;
	}

	public synchronized void setSourceFile(File sourceFile)
	{
		this.sourceFile = sourceFile;
	}

	@Override
	public int compareTo(BackupFile another)
	{
		// Directories sort before everything else, then by source path, then by file id
		final String thisSourcePath = this.sourcePath;
		final String anotherSourcePath = another.sourcePath;

		final boolean thisIsDir = this.isDirectory();
		final boolean anotherIsDir = another.isDirectory();

		// A directory compared with a plain file gives -1, a file compared with a directory gives
		// 1, and two entries of the same kind fall through to the path comparison.
		int compare = (thisIsDir == anotherIsDir) ? 0 : (thisIsDir) && (!anotherIsDir) ? -1 : 1;

		if (compare == 0)
		{
			compare = thisSourcePath.compareTo(anotherSourcePath);

			if (compare == 0)
			{
				// The file id breaks ties, so two entries with the same path and different ids are
				// not treated as equal.
				compare = this.getFileId().compareTo(another.getFileId());
			}
		}

		return compare;
	}

	// ////////////////////////////////////////////////////
	// Byte accessors
	//
	public byte[] toBytes()
	{
		byte[] pathBytes = Utf8.getBytes(this.sourcePath);
		// Allocated to exactly the record size, so array() returns the full record with no spare
		// bytes.
		ByteBuffer buf = ByteBuffer.allocate(FIXED_SIZE + pathBytes.length);
		toBytes(buf, pathBytes);
		return buf.array();
	}

	// ByteBuffer accessors
	public void toBytes(ByteBuffer buf)
	{
		// The caller's buffer must have FIXED_SIZE plus the path's byte length remaining, or
		// ByteBuffer throws BufferOverflowException partway through writing.
		byte[] pathBytes = Utf8.getBytes(this.sourcePath);
		toBytes(buf, pathBytes);
	}

	private void toBytes(ByteBuffer buf, byte[] pathBytes)
	{
		// The cast keeps only the low 16 bits, so a path length survives the round trip through
		// getShort only up to 32767 bytes.
		short pathLen = (short) pathBytes.length;
		buf.put(this.fileId.array());
		buf.put(this.parentFileId.array());
		buf.put(this.fileType);
		buf.putShort(pathLen);
		buf.put(pathBytes);
	}

	// ////////////////////////////////////////////////////
	// Static accessors
	//
	public static Object[] toBytes(Collection<BackupFile> backupFiles)
	{
		// A null collection yields an empty array; otherwise each slot holds one record as a
		// byte[], in iteration order.
		Object[] byteArrays = new Object[backupFiles == null ? 0 : backupFiles.size()];
		if (backupFiles != null)
		{
			int i = 0;
			for (BackupFile backupFile : backupFiles)
			{
				byteArrays[i] = backupFile.toBytes();
				i++;
			}
		}
		return byteArrays;
	}

	/**
	 * Builds BackupFile objects from an array whose elements are byte arrays.
	 */
	public static List<BackupFile> fromBytes(Object[] byteArrays)
	{
		// byteArrays must not be null, since its length is read here.
		List<BackupFile> backupFiles = new ArrayList<BackupFile>(byteArrays.length);
		fromBytesToTarget(byteArrays, backupFiles);
		return backupFiles;
	}

	public static void fromBytesToTarget(Object[] byteArrays, Collection<BackupFile> target)
	{
		for (Object o : byteArrays)
		{
			// Every element must be a byte[], or the cast throws ClassCastException.
			byte[] byteArray = (byte[]) o;
			target.add(new BackupFile(byteArray));
		}
	}

	// ////////////////////////////////////////////////////////
	// Object Implementation
	//
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("BackupFile[");
		sb.append(this.fileId);
		sb.append(", parent=").append(this.parentFileId);
		sb.append(", type=").append(this.fileType);
		sb.append(", sourcePath=").append(this.sourcePath);
		sb.append("]");
		return sb.toString();
	}
}
