/*
 * Records one pending change to a file: its absolute path, action code (created, modified or
 * deleted), due time and last seen size. It also keeps running totals for child files that are
 * folded into this action instead of being queued on their own. The queue rewrites the action code
 * and due time as more events for the same file arrive. Sizes are read from disk, and a directory
 * counts as zero bytes.
 */
package com.renrilin.backup.watcher;

import gnu.trove.map.hash.TIntLongHashMap;

import java.io.File;
import java.util.Date;

public class ScheduledFileAction {
	public static final int ACTION_CREATED = 0;
	public static final int ACTION_MODIFIED = 1;
	public static final int ACTION_DELETED = 2;

	private final File file;
	private int action;

	private long scheduledTime;
	private long fileSize;

	private int numChildren;
	private long sizeOfChildren;
	/**
	 * Maps a child file's hashCode to the length last recorded for it, so a repeated child changes
	 * sizeOfChildren by the difference instead of being counted twice.
	 */
	private TIntLongHashMap children = new TIntLongHashMap();

	public ScheduledFileAction(File file,int action,long scheduledTime) {
		this.file = file.isAbsolute() ? file : file.getAbsoluteFile();
		this.action = action;
		this.scheduledTime = scheduledTime;

		setFileSize(file);
	}

	public File getFile() {
		return file;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public long getScheduledTime() {
		return scheduledTime;
	}

	public void setScheduledTime(long scheduledTime) {
		this.scheduledTime = scheduledTime;
	}

	public long getFileSize() {
		return fileSize;
	}

	/**
	 * Returns true only when the size on disk differs from the stored one; the queue uses this to
	 * decide whether to report a change.
	 */
	public boolean setFileSize(File file) {
		long newSize = (!file.isDirectory()) ? (file.length()) : 0;
		if (fileSize != newSize) {
			fileSize = newSize;
			return true;
		}
		return false;
	}

	public void trackChild(File file) {
		long lenAdjustment;
		long fileLen = (!file.isDirectory()) ? (file.length()) : 0;
		int hashCode = file.hashCode();

		// Example: a child tracked at 100 bytes and later at 150 bytes leaves numChildren at 1 and
		// sizeOfChildren at 150.
		if (children.contains(hashCode)) {
			long existingLen = children.get(hashCode);
			lenAdjustment = (fileLen - existingLen);
		}
		else {
			numChildren++;
			lenAdjustment = fileLen;
		}

		children.put(hashCode,fileLen);

		sizeOfChildren += lenAdjustment;
	}

	public int getNumChildren() {
		return numChildren;
	}

	public long getSizeOfChildren() {
		return sizeOfChildren;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("ScheduledFileAction[");
		buffer.append("file = ").append(file);
		buffer.append(", action = ").append(action);
		buffer.append(", scheduledTime = ").append(new Date(scheduledTime));
		buffer.append(", fileSize = ").append(fileSize);
		buffer.append(", numChildren = ").append(numChildren);
		buffer.append(", sizeOfChildren = ").append(sizeOfChildren);
		buffer.append("]");
		return buffer.toString();
	}
}
