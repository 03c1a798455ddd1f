package com.renrilin.backup.restore;

import com.renrilin.backup.BackupId;
import com.renrilin.io.path.FileId;
import com.renrilin.utils.Formatter;

import java.io.Serializable;
import java.util.Date;

/**
 * <p/>
 * The structure sent and received in backup query messages.
 * <p/>
 */
public class BackupQueryData implements Serializable {

	private static final long serialVersionUID = -4038104131497063355L;

	/**
	 * A timestamp of 0 asks for the most recent version rather than a point in time.
	 */
	public static final long MOST_RECENT_VERSION_TIMESTAMP = 0;

	private final long sourceId;
	private final long targetId;
	private final FileId fileId;
	private final long timestamp;
	private final boolean includeDeleted;
	private final FileId batchLastFileId;
	private final int batchSize;
	/** true if we are stopping a currently executing query job */
	private final boolean interrupt;

	/**
	 * Left mutable and null until a responder reports a failure; hasError relies on null meaning
	 * success.
	 */
	private BackupQueryErrorCode errorCode;


	/**
	 * Create a new BackupQueryData object that requests all results, without a batch limit.
	 */
	public BackupQueryData(long sourceId, long targetId, FileId fileId, long timestamp, boolean includeDeleted) {
		// Integer.MAX_VALUE as batch size and a null last file id mean the whole result set is
		// requested in one batch.
		this(sourceId, targetId, fileId, timestamp, includeDeleted, null, Integer.MAX_VALUE);
	}


	/**
	 * Use this constructor only to interrupt an already executing query. The resulting object is marked as
	 * interrupted and carries only the source, target and file id.
	 */
	public BackupQueryData(long sourceId, long targetId, FileId fileId, boolean interrupt) {
		// Only enforced when assertions are enabled; with them off, a false argument still builds
		// an interrupt request.
		assert (interrupt) : "Only use this constructor to interrupt an already running query job.";
		this.sourceId = sourceId;
		this.targetId = targetId;
		this.fileId = fileId;

		// make sure to set the following defaults when interrupting!
		this.timestamp = MOST_RECENT_VERSION_TIMESTAMP;
		this.includeDeleted = false;
		this.batchLastFileId = null;
		this.batchSize = 0;
		this.interrupt = true;
	}


	/**
	 * Create a query data object that requests a batch of at most batchSize results.
	 */
	public BackupQueryData(long sourceId, long targetId, FileId fileId, long timestamp, boolean includeDeleted,
			FileId batchLastFileId, int batchSize) {
		this.sourceId = sourceId;
		this.targetId = targetId;
		this.fileId = fileId;
		this.timestamp = timestamp;
		this.includeDeleted = includeDeleted;
		this.batchLastFileId = batchLastFileId;
		this.batchSize = batchSize;
		this.interrupt = false;
	}


	public BackupId getBackupId() {
		return new BackupId(this.sourceId, this.targetId);
	}


	public long getSourceId() {
		return this.sourceId;
	}


	public long getTargetId() {
		return this.targetId;
	}


	public FileId getFileId() {
		return this.fileId;
	}


	public long getTimestamp() {
		return this.timestamp;
	}


	public boolean isIncludeDeleted() {
		return this.includeDeleted;
	}


	public BackupQueryErrorCode getErrorCode() {
		return this.errorCode;
	}


	public boolean hasError() {
		return this.errorCode != null;
	}


	public void setErrorCode(BackupQueryErrorCode resultCode) {
		this.errorCode = resultCode;
	}


	public int getBatchSize() {
		return this.batchSize;
	}


	public FileId getBatchLastFileId() {
		return this.batchLastFileId;
	}


	public boolean isInterrupt() {
		return this.interrupt;
	}


	public String toString() {
		final StringBuilder buffer = new StringBuilder();

		buffer.append("BackupQueryData[ ");
		buffer.append(getBackupId());
		buffer.append(", fileId=").append(this.fileId);

		if (!this.interrupt) {
			buffer.append(", timestamp=").append(this.timestamp);
			// For the most-recent marker the current date is printed, since 0 is not a real point
			// in time.
			if (this.timestamp == MOST_RECENT_VERSION_TIMESTAMP) {
				buffer.append(", date=").append(Formatter.getDateString(new Date()));
			} else {
				buffer.append(", date=").append(Formatter.getDateString(this.timestamp, "MM/dd/yy"));
			}
			buffer.append(", includeDeleted=").append(this.includeDeleted);
			// Omitted on the first batch, when there is no previous last file id.
			if (this.batchLastFileId != null) {
				buffer.append(", batchLastFileId=").append(this.batchLastFileId);
			}
			buffer.append(", batchSize=").append(this.batchSize);
		} else {
			buffer.append(", interrupt");
		}

		if (this.errorCode != null) {
			buffer.append(", errorCode=").append(this.errorCode);
		}

		buffer.append(" ]");
		return buffer.toString();
	}
}
