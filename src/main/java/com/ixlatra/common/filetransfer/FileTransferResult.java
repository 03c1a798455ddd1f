/*
 * Holds mutable statistics for one transfer, keyed by transferId. Package code bumps the counts as
 * listings are added and as files complete, skip or fail. It also feeds transferred bytes into a
 * rate Counter and times the run with a Stopwatch. Public getters and toString read the figures
 * back. The fields are plain ints and longs with no locking.
 */
package com.ixlatra.common.filetransfer;

import com.renrilin.utils.Counter;
import com.renrilin.utils.Stopwatch;

import java.util.ArrayList;

public class FileTransferResult
{
	private final long transferId;
	private int numDirs;
	private int numFiles;
	private int numCompleted;
	private int numFailed;
	private int numSkipped;
	private long numSrcBytes;
	/**
	 * numIOBytes stamps each sample with the current time.
	 */
	private final Counter counter = new Counter(1000L, 10);
	private final Stopwatch st = new Stopwatch();

	public FileTransferResult(long id)
	{
		this.transferId = id;
	}

	public long getTransferId()
	{
		return transferId;
	}

	/**
	 * A directory listing adds one dir plus one file per non-directory child, and a file listing
	 * adds one file. Example: a directory with two files and one subdirectory gives numDirs+1 and
	 * numFiles+2, and the subdirectory's files count when its own listing is added.
	 */
	void add(FileListing listing)
	{
		FileItem requested = listing.getRequested();
		if (requested.isDirectory())
		{
			numDirs++;
			// SPECIAL CASE HANDLING FOR STATS
			// we do NOT pre-set the number of files, so this is incremental
			// if a leaf dir then this will get summed up
			ArrayList<FileItem> children = listing.getChildren();
			for (FileItem child : children)
			{
				if (!child.isDirectory())
				{
					numFiles++;
				}
			}
		}
		else
		{
			numFiles++;
		}
	}

	public int getNumDirs()
	{
		return numDirs;
	}

	public int getNumFiles()
	{
		return numFiles;
	}

	public int getNumCompleted()
	{
		return numCompleted;
	}

	void numCompleted()
	{
		numCompleted++;
	}

	public Counter getIOCounter()
	{
		return counter;
	}

	void numIOBytes(long bytes)
	{
		counter.add(bytes, System.currentTimeMillis());
	}

	public int getNumSkipped()
	{
		return numSkipped;
	}

	void numSkipped()
	{
		numSkipped++;
	}

	public int getNumFailed()
	{
		return numFailed;
	}

	void numFailed()
	{
		numFailed++;
	}

	public long getNumSrcBytes()
	{
		return numSrcBytes;
	}

	void numSrcBytes(long bytes)
	{
		this.numSrcBytes += bytes;
	}

	public Stopwatch getSt()
	{
		return st;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("FileTransferResult[").append(transferId);
		sb.append(", ").append(st);
		sb.append(", numDirs=").append(numDirs);
		sb.append(", numFiles=").append(numFiles);
		sb.append(", numCompleted=").append(numCompleted);
		sb.append(", numSkipped=").append(numSkipped);
		sb.append(", numFailed=").append(numFailed);
		sb.append(", numSrcBytes=").append(numSrcBytes);
		sb.append(", ").append(counter);
		sb.append(", avgRate=").append(counter.getAverageRate());
		sb.append("]");
		return sb.toString();
	}
}
