/*
 * Keeps a backup client's persistent settings as string properties, using the file-backed storage,
 * the `utils` helper and the key removal inherited from BackupArchiveProperties. Timestamps are
 * stored once per backup set, under a key built from a base name, an underscore and the set id.
 * The clearAll methods pass only the base name to clearAllStartingWith, so they reach the entries
 * of every set at once. Sync-cache positions, previous-sync data, remote manifest size and the
 * block-verification flag use fixed keys, and their getters fall back to a default when nothing is
 * stored. Setters return this so calls can be chained.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5Value;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;

public final class BackupClientProperties extends BackupArchiveProperties
{
	private static final long serialVersionUID = 3024170029057623487L;
	private static final Logger log = LoggerFactory.getLogger(BackupClientProperties.class);

	public BackupClientProperties(File propertiesFile)
	{
		super(propertiesFile);
	}

	@Override
	public void clear()
	{
		// Both sync-cache positions are zeroed through their setters, which also log the reset
		// with the file path, before the inherited clear runs.
		setFmfEntryNumber(0);
		setBmfRecordNumber(0L);
		super.clear();
	}

	@Override
	protected void initDefaults()
	{
		// The inherited defaults are applied first, so if the superclass sets the same key, the
		// false written here is the value that remains.
		super.initDefaults();
		setVerifyBlocks(false);
	}

	// ///////////////////////////////////////////////////////////////////////////////
	//
	// Common Accessors
	//
	// nextBackupTimestamp
	//
	public final long getNextBackupTimestamp(long backupSetId)
	{
		// The -1 passed here is the fallback value, so a set with no recorded next backup reads as
		// -1.
		return utils.getTimeFromDate(getNextBackupTimestampKey(backupSetId), -1);
	}

	public final BackupClientProperties setNextBackupTimestamp(long backupSetId, long value)
	{
		utils.setDateFromTime(getNextBackupTimestampKey(backupSetId), value);
		return this;
	}

	private String getNextBackupTimestampKey(long backupSetId)
	{
		// For example, set id 42 maps to the key "nextBackupTimestamp_42".
		return getSetKey(Keys.nextBackupTimestamp, backupSetId);
	}

	public void clearAllNextBackupTimestamps()
	{
		clearAllStartingWith(Keys.nextBackupTimestamp);
	}

	//
	// lastBackupTimestamp
	//
	public final long getLastBackupTimestamp(long backupSetId)
	{
		// Returns -1 when this set has no recorded last backup.
		return utils.getTimeFromDate(getLastBackupTimestampKey(backupSetId), -1);
	}

	public final BackupClientProperties setLastBackupTimestamp(long backupSetId, long value)
	{
		utils.setDateFromTime(getLastBackupTimestampKey(backupSetId), value);
		return this;
	}

	public final void clearLastBackupTimestamp(long backupSetId)
	{
		// Removes only this set's entry; clearAllLastBackupTimestamps removes the entry for every
		// set.
		remove(getLastBackupTimestampKey(backupSetId));
	}

	private String getLastBackupTimestampKey(long backupSetId)
	{
		return getSetKey("lastBackupTimestamp", backupSetId);
	}

	public void clearAllLastBackupTimestamps()
	{
		clearAllStartingWith("lastBackupTimestamp");
	}

	//
	// lastCompletedBackupTimestamp
	//
	public final long getLastCompletedBackupTimestamp(long backupSetId)
	{
		// Like the other per-set timestamps, this reads as -1 when nothing is stored for the set.
		return utils.getTimeFromDate(getLastCompletedBackupTimestampKey(backupSetId), -1);
	}

	public final BackupClientProperties setLastCompletedBackupTimestamp(long backupSetId, long value)
	{
		utils.setDateFromTime(getLastCompletedBackupTimestampKey(backupSetId), value);
		return this;
	}

	public final void clearLastCompletedBackupTimestamp(long backupSetId)
	{
		remove(getLastCompletedBackupTimestampKey(backupSetId));
	}

	private String getLastCompletedBackupTimestampKey(long backupSetId)
	{
		return getSetKey("lastCompletedBackupTimestamp", backupSetId);
	}

	public void clearAllLastCompletedBackupTimestamps()
	{
		clearAllStartingWith("lastCompletedBackupTimestamp");
	}

	//
	// resumeTimestamp
	//
	public final long getResumeTimestamp(long backupSetId)
	{
		// A set with no stored resume point reads as -1.
		return utils.getTimeFromDate(getResumeTimestampKey(backupSetId), -1);
	}

	public final BackupClientProperties setResumeTimestamp(long backupSetId, long value)
	{
		utils.setDateFromTime(getResumeTimestampKey(backupSetId), value);
		return this;
	}

	private String getResumeTimestampKey(long backupSetId)
	{
		return getSetKey(Keys.resumeTimestamp, backupSetId);
	}

	private String getSetKey(String key, long backupSetId)
	{
		// Plain concatenation, so key "resumeTimestamp" with set id 7 gives "resumeTimestamp_7"
		// and set id -1 gives "resumeTimestamp_-1"; every set's key starts with the base name,
		// which the prefix-based clears depend on.
		return key + "_" + backupSetId;
	}

	public void clearAllResumeTimestamps()
	{
		clearAllStartingWith(Keys.resumeTimestamp);
	}

	//
	// remoteManifestSize
	//
	public final long getRemoteManifestSize()
	{
		// Reads as 0 until a size has been stored.
		return utils.getOptionalLong(Keys.remoteManifestSize, 0);
	}

	public final BackupClientProperties setRemoteManifestSize(long value)
	{
		setProperty(Keys.remoteManifestSize, String.valueOf(value));
		return this;
	}
	
	//
	// baseManifestRecord
	//
	public final long getBmfRecordNumber()
	{
		// Defaults to 0, the same value clear() writes.
		return utils.getOptionalLong(Keys.SyncCache.bmfRecordNumber, 0);
	}

	public final BackupClientProperties setBmfRecordNumber(long value)
	{
		log.debug("Setting bmfRecordNumber to {}, {}", value, getPath());
		setProperty(Keys.SyncCache.bmfRecordNumber, String.valueOf(value));
		return this;
	}

	//
	// fileManifestEntry
	//
	public final int getFmfEntryNumber()
	{
		// Stored as text and read back as an int; a missing entry reads as 0, matching clear().
		return utils.getOptionalInt(Keys.SyncCache.fmfEntryNumber, 0);
	}

	public final BackupClientProperties setFmfEntryNumber(int value)
	{
		log.debug("Setting fmfEntryNumber to {}, {}", value, getPath());
		setProperty(Keys.SyncCache.fmfEntryNumber, String.valueOf(value));
		return this;
	}
	
	//
	// Previous Sync Info
	//
	public final long getPreviousSyncLastBlockNumber()
	{
		// -1 is the fallback returned when no previous sync block number has been recorded.
		return utils.getOptionalLong(Keys.SyncCache.previousSyncTargetLastBlockNumber, -1L);
	}

	public final BackupClientProperties setPreviousSyncLastBlockNumber(long blockNumber)
	{
		log.debug("Setting previous sync last block number to {}", blockNumber);
		setProperty(Keys.SyncCache.previousSyncTargetLastBlockNumber, String.valueOf(blockNumber));
		return this;
	}

	public final MD5Value getPreviousSyncTxChecksum() // previousSyncTargetTxChecksum
	{
		// The setter stores the checksum as hex text; when no value is stored this method returns
		// null instead of building an MD5Value.
		byte[] checksumBytes = utils.getOptionalByteArray(Keys.SyncCache.previousSyncTargetTxChecksum);
		return (checksumBytes != null) ? new MD5Value(checksumBytes) : null;
	}

	public final BackupClientProperties setPreviousSyncTxChecksum(MD5Value previousTxChecksum)
	{
		log.debug("Setting previousSyncTxChecksum to {}", previousTxChecksum);
		// asHex is called directly on the argument, so passing null throws NullPointerException
		// before anything is stored.
		setProperty(Keys.SyncCache.previousSyncTargetTxChecksum, previousTxChecksum.asHex());
		return this;
	}
	
	//
	// verifyBlocks
	//
	public final boolean isVerifyBlocks()
	{
		// Falls back to false, the same value initDefaults writes.
		return utils.getOptionalBoolean(Keys.Maintenance.maintenanceVerifyBlocks, false);
	}

	public final BackupClientProperties setVerifyBlocks(boolean value)
	{
		// Logged at info level, unlike the sync-cache setters, which log at debug.
		log.info("Setting MAINT VERIFY BLOCKS to {}, {}", value, getPath());
		setProperty(Keys.Maintenance.maintenanceVerifyBlocks, String.valueOf(value));
		return this;
	}

	// //////////////////////////////////////////////////////////////////
	// keys
	//
	private interface Keys
	{
		String nextBackupTimestamp = "nextBackupTimestamp";
		String resumeTimestamp = "resumeTimestamp";
		String remoteManifestSize = "remoteManifestSize";
				
		/**
		 * The sync-cache keys share the "syncCache." prefix; the per-set timestamp keys get their
		 * suffix from getSetKey rather than being listed here.
		 */
		interface SyncCache
		{
			String bmfRecordNumber = "syncCache.bmfRecordNumber";
			String fmfEntryNumber = "syncCache.fmfEntryNumber";
			String previousSyncTargetLastBlockNumber = "syncCache.previous.target.last.blocknum";
			String previousSyncTargetTxChecksum = "syncCache.previous.target.txChecksum";
		}
		
		interface Maintenance
		{
			String maintenanceVerifyBlocks = "maintenance.verifyBlocks";
		}
	}
}
