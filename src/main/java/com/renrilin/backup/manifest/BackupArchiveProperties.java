package com.renrilin.backup.manifest;

import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.PropertiesDataFile;
import com.renrilin.io.WriteLogger;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Represents the properties of a backup archive: manifest version, backup timestamps, location, size, compact report
 * stats and the state of the archive maintenance (reduction).
 */
public abstract class BackupArchiveProperties extends PropertiesDataFile implements IBackupArchiveProperties
{
	private static final long serialVersionUID = 6623377768622758968L;
	private static final Logger log = LoggerFactory.getLogger(BackupArchiveProperties.class);

	private transient long lastStoredTs;

	/**
	 * The property keys used by the backup archive properties.
	 */
	protected interface Keys
	{
		String manifestVersion = "manifestVersion";
		String lastBackupTimestamp = "lastBackupTimestamp"; // The last time a change was made in this backup archive
		String lastCompletedBackupTimestamp = "lastCompletedBackupTimestamp";
		String location = "location"; // The location of the backup archive
		String size = "size"; // Backup archive size in bytes


		/**
		 * Keys related to the compact report.
		 */
		interface ReportCompact
		{
			String lastCompactTimestamp = "report.compact.lastCompactTimestamp";
			String numBlocks = "report.compact.numBlocks";
			String numBlocksToCompact = "report.compact.numBlocksToCompact";
			String numBlocksCompacted = "report.compact.numBlocksCompacted";
			String numBlocksFailedChecksum = "report.compact.numBlocksFailedChecksum";
			String bytesRemoved = "report.compact.bytesRemoved";
			String totalBytes = "report.compact.totalBytes";
		}

		/**
		 * Keys related to backup archive maintenance
		 */
		interface Maintenance
		{
			String _prefix = "maintenance";
			String lastMaintenanceTimestamp = Maintenance._prefix + ".lastMaintenanceTimestamp";
			String lastVerifyBlocksTimestamp = Maintenance._prefix + ".lastVerifyBlocksTimestamp";
			String runDuration = Maintenance._prefix + ".runDuration";
			String startEntryNum = Maintenance._prefix + ".startEntryNum";
			String reduceState = Maintenance._prefix + ".reduceState";
			String keepBlockState = Maintenance._prefix + ".keepBlockState";
			String verifySourceLength = Maintenance._prefix + ".verifySourceLength";
			String numBadFiles = Maintenance._prefix + ".numBadFiles";
			String numBlocksFailedVerify = Maintenance._prefix + ".numBlocksFailedVerify";
			String userRequested = Maintenance._prefix + ".userRequested";
			String corruptionEmailSent = Maintenance._prefix + ".corruptionEmailSent";
			String numNotSelected = Maintenance._prefix + ".numNotSelected";
			String numDeleted = Maintenance._prefix + ".numDeleted";
			String numWithVersionsRemoved = Maintenance._prefix + ".numWithVersionsRemoved";
			String fmfRepairNeeded = Maintenance._prefix + ".fmfRepairNeeded";
		}
	}

	/**
	 * The steps of a maintenance reduce.
	 */
	public static enum ReduceState
	{
		OFF, QUEUED, STEP_1_PRUNE_FILES, STEP_2_PRUNE_BLOCKS, STEP_3_COMPACT_FILES, STEP_4_COMPACT_BLOCKS, STEP_5_VERIFY_FILES
	}

	/**
	 * Construct this object from a properties object instance.
	 */
	public BackupArchiveProperties(Properties props)
	{
		super(props);
		BackupArchiveProperties.log.info("BackupArchiveProperties CONSTRUCTED. " + this);
	}

	/**
	 * Construct this object from a file which points to a properties file to be loaded. The location is set to the
	 * parent directory of the file.
	 */
	public BackupArchiveProperties(File propertiesFile)
	{
		super(propertiesFile, false);
		BackupArchiveProperties.log.info("BackupArchiveProperties CONSTRUCTED. " + this);
		// Location is derived from the properties file's parent directory, not read from the
		// file's contents, overriding any stored value.
		setLocation(getPath().getParentFile().getAbsolutePath());
	}

	/**
	 * Clear the information related to the most recent maintenance (reduce state, counters) and store the props.
	 */
	@Override
	public synchronized void clear()
	{
		// Clearing records the clear time as both the maintenance and verify timestamps. Store
		// failures are only logged, so the in-memory values may be newer than what is on disk.
		setLastMaintenanceTimestamp(System.currentTimeMillis());
		setLastVerifyBlocksTimestamp(System.currentTimeMillis());
		setStartEntryNum(0);
		setReduceState(ReduceState.OFF);
		setVerifySourceLength(false);

		setNumNotSelected(0);
		setNumDeleted(0);
		setNumWithVersionsRemoved(0);

		setNumBadFiles(0);
		setNumBlocksFailedVerify(0L);

		try
		{
			store();
		}
		catch (final IOException e)
		{
			BackupArchiveProperties.log.warn("Error storing BackupArchiveProperties {}", this, e);
		}
	}

	/**
	 * Initialize defaults, clear this archive properties and return it.
	 */
	@Override
	public synchronized IBackupArchiveProperties reset()
	{
		BackupArchiveProperties.log.info("BEFORE: Resetting BackupArchiveProperties: " + this);
		// initDefaults runs first, so fmfRepairNeeded is reset only on reset(), not on clear().
		// clear() then stores the combined result once.
		initDefaults();
		clear();
		BackupArchiveProperties.log.info("AFTER: Resetting BackupArchiveProperties: " + this);
		return this;
	}

	/**
	 * Init defaults
	 */
	protected synchronized void initDefaults()
	{
		setLastMaintenanceTimestamp(System.currentTimeMillis());
		setLastVerifyBlocksTimestamp(System.currentTimeMillis());
		setFmfRepairNeeded(false);
	}

	/**
	 * Get the version number of the manifest format, or null if not set. Valid values are 4 through 9.
	 */
	@Override
	@Deprecated
	public final Integer getManifestVersion()
	{
		final Integer value = utils.getOptionalInt(Keys.manifestVersion);
		validateManifestVersion(value);
		return value;
	}

	/**
	 * Get legacy version of the manifest version (defaults to 7 if not found in the properties).
	 */
	@Override
	@Deprecated
	public final int getManifestVersionLegacy()
	{
		// A missing version reads as 7, which is exactly the threshold in isMigrationNeeded, so
		// archives without a version are never reported as needing migration.
		final int value = utils.getOptionalInt(Keys.manifestVersion, 7);
		validateManifestVersion(value);
		return value;
	}

	/**
	 * Set the version number of the manifest data file for this backup archive.
	 * 
	 * @param value The version of this backup archive.
	 * @return this
	 * @see com.renrilin.backup.manifest.IBackupArchiveProperties#setManifestVersion(int)
	 */
	@Override
	@Deprecated
	public final IBackupArchiveProperties setManifestVersion(int value)
	{
		validateManifestVersion(value);
		setProperty(Keys.manifestVersion, String.valueOf(value));
		return this;
	}

	/**
	 * Throws a DebugRuntimeException if the given manifest version is outside 4 through 9.
	 */
	private void validateManifestVersion(Integer value)
	{
		if (value != null)
		{
			// Accepted range is 4 through 9 inclusive; null is allowed here so the optional getter
			// can report an unset version.
			if (value.intValue() < 4 || value.intValue() > 9)
			{
				throw new DebugRuntimeException("INVALID MANIFEST VERSION! manifestVersion=" + value + ", " + this);
			}
		}
	}

	/**
	 * Is the current manifest version less than 7?
	 */
	@Override
	public boolean isMigrationNeeded()
	{
		// An out-of-range stored version throws from the legacy getter instead of returning false.
		return getManifestVersionLegacy() < 7;
	}

	/**
	 * Get the last time a change was made in the backup archive, or -1 if not set.
	 */
	@Override
	public final long getLastBackupTimestamp()
	{
		return utils.getTimeFromDate(Keys.lastBackupTimestamp, -1L);
	}

	/**
	 * Set the last time a change was made in this backup archive.
	 */
	@Override
	public final IBackupArchiveProperties setLastBackupTimestamp(long value)
	{
		utils.setDateFromTime(Keys.lastBackupTimestamp, value);
		return this;
	}

	/**
	 * Get the time of the last completed backup, or -1 if not set.
	 */
	@Override
	public final long getLastCompletedBackupTimestamp()
	{
		return utils.getTimeFromDate(Keys.lastCompletedBackupTimestamp, -1L);
	}

	/**
	 * Set the time of the last completed backup.
	 */
	@Override
	public final IBackupArchiveProperties setLastCompletedBackupTimestamp(long value)
	{
		utils.setDateFromTime(Keys.lastCompletedBackupTimestamp, value);
		return this;
	}

	/**
	 * Init maintenance timestamps that are missing.
	 */
	@Override
	public final void initMaintenanceTimestamps()
	{
		final long now = System.currentTimeMillis();

		if (!containsKey(Keys.Maintenance.lastMaintenanceTimestamp))
		{
			setLastMaintenanceTimestamp(now);
		}

		if (!containsKey(Keys.Maintenance.lastVerifyBlocksTimestamp))
		{
			// set the verify blocks timestamp to the last maint timestamp (if set)
			final long lastMaintenanceTimestamp = getLastMaintenanceTimestamp();
			// A missing verify-blocks timestamp inherits the maintenance timestamp. That timestamp
			// was just initialized above if absent, so in practice this branch falls back to now
			// only when a stored maintenance timestamp is zero or negative.
			setLastVerifyBlocksTimestamp(lastMaintenanceTimestamp > 0 ? lastMaintenanceTimestamp : now);
		}
		else
		{
			// a verify blocks timestamp within this range in aug 2011 is
			// replaced with the last maint timestamp
			final long lastVerifyBlocksTimestamp = getLastVerifyBlocksTimestamp();
			// Values strictly inside this window are treated as unreliable and replaced by the
			// last maintenance timestamp, or by now when that is not positive. Values outside the
			// window, or exactly on either bound, are kept as stored.
			if ((lastVerifyBlocksTimestamp > 1312866000000L) && (lastVerifyBlocksTimestamp < 1313038800000L))
			{
				final long lastMaintenanceTimestamp = getLastMaintenanceTimestamp();
				setLastVerifyBlocksTimestamp(lastMaintenanceTimestamp > 0 ? lastMaintenanceTimestamp : now);
			}
		}
	}

	@Override
	public Map<String, String> getMaintenanceProps()
	{
		final Map<String, String> props = new HashMap<String, String>();
		// Matches any key beginning with "maintenance", including ones not declared in
		// Keys.Maintenance.
		for (final Object o: utils.keySet())
		{
			if (o instanceof String)
			{
				final String key = (String) o;
				if (key.startsWith(Keys.Maintenance._prefix))
				{
					final String value = getProperty(key);
					props.put(key, value);
				}
			}
		}
		return props;

	}

	/**
	 * Get the last time arch maintenance ran for the backup
	 */
	@Override
	public final long getLastMaintenanceTimestamp()
	{
		// Unlike the other timestamps, a missing maintenance timestamp reads as the current time
		// rather than -1. Callers therefore cannot tell "never ran" from "just ran" through this
		// getter; use containsKey on the key for that.
		return utils.getTimeFromDate(Keys.Maintenance.lastMaintenanceTimestamp, System.currentTimeMillis());
	}

	/**
	 * Set the last time arch maintenance ran for the backup
	 */
	@Override
	public final IBackupArchiveProperties setLastMaintenanceTimestamp(long value)
	{
		BackupArchiveProperties.log.info("Setting LAST MAINT TS to " + (value) + ", " + (getPath()));
		utils.setDateFromTime(Keys.Maintenance.lastMaintenanceTimestamp, value);
		return this;
	}

	/**
	 * Get the last time arch maintenance verify blocks ran for the backup
	 */
	@Override
	public final long getLastVerifyBlocksTimestamp()
	{
		return utils.getTimeFromDate(Keys.Maintenance.lastVerifyBlocksTimestamp, -1L);
	}

	/**
	 * Set the last time arch maintenance verify blocks ran for the backup
	 */
	@Override
	public final IBackupArchiveProperties setLastVerifyBlocksTimestamp(long value)
	{
		BackupArchiveProperties.log.info("Setting LAST VERIFY BLOCKS TS to " + (value) + ", " + (getPath()));
		utils.setDateFromTime(Keys.Maintenance.lastVerifyBlocksTimestamp, value);
		return this;
	}

	/**
	 * Get the run duration of the maintenance in milliseconds. Defaults to 0.
	 */
	@Override
	public final long getRunDuration()
	{
		return utils.getOptionalLong(Keys.Maintenance.runDuration, 0L);
	}

	/**
	 * Set the run duration of the maintenance in milliseconds.
	 */
	@Override
	public final IBackupArchiveProperties setRunDuration(long value)
	{
		setProperty(Keys.Maintenance.runDuration, String.valueOf(value));
		return this;
	}

	/**
	 * Get start entry #. Defaults to 0 if the value is not defined.
	 */
	@Override
	public final int getStartEntryNum()
	{
		return utils.getOptionalInt(Keys.Maintenance.startEntryNum, 0);
	}

	/**
	 * Set start entry #.
	 */
	@Override
	public final IBackupArchiveProperties setStartEntryNum(int value)
	{
		setProperty(Keys.Maintenance.startEntryNum, String.valueOf(value));
		return this;
	}

	/**
	 * Is a reduce in progress?
	 */
	@Override
	public final boolean isReducing()
	{
		return getReduceState() != ReduceState.OFF;
	}

	/**
	 * Return reduce state. Defaults to OFF if missing or invalid.
	 */
	@Override
	public final ReduceState getReduceState()
	{
		final String value = getProperty(Keys.Maintenance.reduceState);

		// The literal string "null" is treated as unset, alongside a missing or empty value.
		if (LangUtils.hasValue(value) && !"null".equals(value))
		{
			try
			{
				return ReduceState.valueOf(value);
			}
			catch (final Exception e)
			{
				final DebugException d = new DebugException("Exception getting reduce state! " + e + "; " + this, e);
				BackupArchiveProperties.log.warn(d.getMessage(), d);
			}
		}
		return ReduceState.OFF;
	}

	/**
	 * Set the reduce state for the backup job. If value is null, the current value will be removed.
	 */
	@Override
	public final IBackupArchiveProperties setReduceState(ReduceState value)
	{
		if (value != null)
		{
			BackupArchiveProperties.log.info("Setting REDUCE state to " + (value) + ", " + (getPath()));
			setProperty(Keys.Maintenance.reduceState, value.name());
		}
		else
		{
			// Removing the key makes later reads return OFF, so passing null is equivalent to
			// turning reduce off.
			remove(Keys.Maintenance.reduceState);
		}
		return this;
	}

	/**
	 * Get keep block state. Values outside 0 to 2 fall back to 0.
	 */
	@Override
	public final byte getKeepBlockState()
	{
		final int value = utils.getOptionalInt(Keys.Maintenance.keepBlockState, 0);
		// The narrowing cast keeps only the low byte, so for example a stored 258 becomes 2 and
		// passes the range check below, while 255 becomes -1 and falls back to 0.
		byte state = (byte) value;

		if ((state < 0) || (state > 2))
		{
			BackupArchiveProperties.log.warn("Invalid keep block state! value=" + (value) + ", state=" + (state));

			state = 0;
		}
		return state;
	}

	/**
	 * Set keep block state.
	 */
	@Override
	public final IBackupArchiveProperties setKeepBlockState(byte value)
	{
		BackupArchiveProperties.log.info("Setting KEEP BLOCK STATE to " + (value) + ", " + (getPath()));
		setProperty(Keys.Maintenance.keepBlockState, String.valueOf(value));

		return this;
	}

	/**
	 * Verify source length?
	 */
	@Override
	public final boolean isVerifySourceLength()
	{
		return utils.getOptionalBoolean(Keys.Maintenance.verifySourceLength, false);
	}

	/**
	 * Set verify source length flag
	 */
	@Override
	public final IBackupArchiveProperties setVerifySourceLength(boolean value)
	{
		setProperty(Keys.Maintenance.verifySourceLength, String.valueOf(value));
		return this;
	}

	/**
	 * Get number of bad files. Defaults to 0 if the value is not defined.
	 */
	@Override
	public final int getNumBadFiles()
	{
		return utils.getOptionalInt(Keys.Maintenance.numBadFiles, 0);
	}

	/**
	 * Set number of bad files.
	 */
	@Override
	public final IBackupArchiveProperties setNumBadFiles(int value)
	{
		setProperty(Keys.Maintenance.numBadFiles, String.valueOf(value));
		return this;
	}

	/**
	 * Get number of blocks that failed verification.
	 */
	@Override
	public final long getNumBlocksFailedVerify()
	{
		return utils.getOptionalLong(Keys.Maintenance.numBlocksFailedVerify, 0L);
	}

	/**
	 * Set number of blocks that failed verification.
	 */
	@Override
	public final IBackupArchiveProperties setNumBlocksFailedVerify(long value)
	{
		setProperty(Keys.Maintenance.numBlocksFailedVerify, String.valueOf(value));
		return this;
	}

	@Override
	public final int getNumNotSelected()
	{
		return utils.getOptionalInt(Keys.Maintenance.numNotSelected, 0);
	}

	@Override
	public final IBackupArchiveProperties setNumNotSelected(int value)
	{
		setProperty(Keys.Maintenance.numNotSelected, String.valueOf(value));
		return this;
	}

	@Override
	public final int getNumDeleted()
	{
		return utils.getOptionalInt(Keys.Maintenance.numDeleted, 0);
	}

	@Override
	public final IBackupArchiveProperties setNumDeleted(int value)
	{
		setProperty(Keys.Maintenance.numDeleted, String.valueOf(value));
		return this;
	}

	@Override
	public final int getNumWithVersionsRemoved()
	{
		return utils.getOptionalInt(Keys.Maintenance.numWithVersionsRemoved, 0);
	}

	@Override
	public final IBackupArchiveProperties setNumWithVersionsRemoved(int value)
	{
		setProperty(Keys.Maintenance.numWithVersionsRemoved, String.valueOf(value));
		return this;
	}

	/**
	 * Whether the current maintenance run was user requested or not.
	 */
	@Override
	public final boolean isUserRequested()
	{
		return utils.getOptionalBoolean(Keys.Maintenance.userRequested, false);
	}

	/**
	 * Sets whether the current maintenance run was user requested or not.
	 */
	@Override
	public final IBackupArchiveProperties setUserRequested(boolean value)
	{
		setProperty(Keys.Maintenance.userRequested, String.valueOf(value));
		return this;
	}


	/**
	 * Is fmf repair needed?
	 */
	@Override
	public final boolean isFmfRepairNeeded()
	{
		return utils.getOptionalBoolean(Keys.Maintenance.fmfRepairNeeded, false);
	}

	/**
	 * Set the fmf repair needed flag.
	 */
	@Override
	public final IBackupArchiveProperties setFmfRepairNeeded(boolean value)
	{
		BackupArchiveProperties.log.info("Setting FMF REPAIR NEEDED to " + (value) + ", " + (getPath()));
		setProperty(Keys.Maintenance.fmfRepairNeeded, String.valueOf(value));
		return this;
	}

	/**
	 * Whether a corruption email has been sent for this archive.
	 */
	@Override
	public final boolean isCorruptionEmailSent()
	{
		return utils.getOptionalBoolean(Keys.Maintenance.corruptionEmailSent, false);
	}

	/**
	 * Sets whether a corruption email has been sent for this archive.
	 */
	@Override
	public final IBackupArchiveProperties setCorruptionEmailSent(boolean value)
	{
		setProperty(Keys.Maintenance.corruptionEmailSent, String.valueOf(value));
		return this;
	}

	/**
	 * Sets data in this instance of archive properties based on the given instance of CompactStats. Does not clear all
	 * data out.
	 */
	@Override
	public final synchronized IBackupArchiveProperties setReportCompactStats(CompactStats stats)
	{
		// Only the compact keys are overwritten; other report or maintenance keys are left as they
		// were.
		utils.setDateFromTime(Keys.ReportCompact.lastCompactTimestamp, stats.getLastCompactTimestamp());
		setProperty(Keys.ReportCompact.numBlocks, String.valueOf(stats.getNumBlocks()));
		setProperty(Keys.ReportCompact.numBlocksToCompact, String.valueOf(stats.getNumBlocksToCompact()));
		setProperty(Keys.ReportCompact.numBlocksCompacted, String.valueOf(stats.getNumBlocksCompacted()));
		setProperty(Keys.ReportCompact.numBlocksFailedChecksum, String.valueOf(stats.getNumBlocksFailedChecksum()));
		setProperty(Keys.ReportCompact.bytesRemoved, String.valueOf(stats.getBytesRemoved()));
		setProperty(Keys.ReportCompact.totalBytes, String.valueOf(stats.getTotalBytes()));
		return this;
	}

	/**
	 * Get the archive size in bytes
	 * 
	 * @see com.renrilin.backup.manifest.IBackupArchiveProperties#getSize()
	 */
	@Override
	public final long getSize()
	{
		return utils.getOptionalLong(Keys.size, 0L);
	}


	/**
	 * @see com.renrilin.backup.manifest.IBackupArchiveProperties#setSize(long)
	 */
	@Override
	public final IBackupArchiveProperties setSize(long bytes)
	{
		setProperty(Keys.size, String.valueOf(bytes));
		return this;
	}

	/**
	 * Gets data from this instance of archive properties and returns an instance of CompactStats from the properties
	 * data.
	 */
	@Override
	public final synchronized CompactStats getReportCompactStats()
	{
		final long lastCompactTs = utils.getTimeFromDate(Keys.ReportCompact.lastCompactTimestamp, 0L);
		final long numBlocks = utils.getOptionalLong(Keys.ReportCompact.numBlocks, 0L);
		final long numBlocksToCompact = utils.getOptionalLong(Keys.ReportCompact.numBlocksToCompact, 0L);
		final long numBlocksCompacted = utils.getOptionalLong(Keys.ReportCompact.numBlocksCompacted, 0L);
		final long numBlocksFailedChecksum =
				utils.getOptionalLong(Keys.ReportCompact.numBlocksFailedChecksum, 0L);
		final long bytesRemoved = utils.getOptionalLong(Keys.ReportCompact.bytesRemoved, 0L);
		final long totalBytes = utils.getOptionalLong(Keys.ReportCompact.totalBytes, 0L);
		// numBlocks is passed twice. The last constructor argument is always 0 because no property
		// holds it, so that field does not round-trip through setReportCompactStats.
		return new CompactStats(lastCompactTs, numBlocks, numBlocks, numBlocksToCompact, numBlocksCompacted,
				numBlocksFailedChecksum, bytesRemoved, totalBytes, 0L);
	}

	/**
	 * Get backup archive location
	 */
	@Override
	public final String getLocation()
	{
		return getProperty(Keys.location);
	}

	/**
	 * Sets the location of the backup archive. <strong>store() sets the location to the parent directory of the
	 * properties file on each call.</strong>
	 * 
	 * @param location The path of the backup location
	 * @return this
	 */
	@Override
	public final IBackupArchiveProperties setLocation(String location)
	{
		setProperty(Keys.location, location);
		return this;
	}

	/**
	 * Sets the property only if the value is not null; a null value is logged and ignored.
	 */
	protected final Object setNotNullProperty(String key, String value)
	{
		if (value == null)
		{
			// A null value is rejected with a logged stack trace instead of reaching
			// super.setProperty. The method returns null, the same as when no previous value
			// existed.
			final DebugException d = new DebugException("Null ArchiveProperties value for key=" + key + ", " + this);
			BackupArchiveProperties.log.warn(d.getMessage(), d);
			return null;
		}
		return super.setProperty(key, value);
	}

	/**
	 * Remove all properties whose String keys start with the given string.
	 */
	protected final void clearAllStartingWith(String s)
	{
		// Removal goes through the live key set's iterator, so it mutates the underlying
		// properties directly. Callers must hold this object's lock if other threads may access it
		// concurrently.
		final Set<Object> keys = utils.getProperties().keySet();
		for (final Iterator<Object> iterator = keys.iterator(); iterator.hasNext();)
		{
			final Object key = iterator.next();
			if ((key instanceof String) && ((String) key).startsWith(s))
			{
				iterator.remove();
			}
		}
	}

	/**
	 * If the {@link #lastStoredTs} is old enough, store the props.
	 * 
	 * @throws IOException
	 */
	@Override
	public synchronized void storePeriodically() throws IOException
	{
		final int oneSecond = 1000;
		final int thirtySeconds = 30 * oneSecond;
		// lastStoredTs is transient and starts at 0, so the first call after construction or
		// deserialization always stores.
		if (System.currentTimeMillis() - lastStoredTs > thirtySeconds)
		{
			store();
		}
	}

	/**
	 * Store the backup archive properties to its path. Before calling the super, the location of backup archive is
	 * set. Set {@link #lastStoredTs} after storing.
	 */
	@Override
	public void store() throws IOException
	{
		// Location is rewritten from the file path on every store, so any value given to
		// setLocation is overwritten here. getPath must have a parent directory or this throws.
		setLocation(getPath().getParentFile().getAbsolutePath());
		super.store();
		// Set only after a successful super.store(), so a failed store leaves the timestamp
		// unchanged and the next storePeriodically call retries.
		lastStoredTs = System.currentTimeMillis();
		if (BackupArchiveProperties.log.isTraceEnabled())
		{
			WriteLogger.log("BackupArchiveProperties: " + getPath());
		}
	}

	public static void main(String[] args) throws Exception
	{
		// Prints the epoch milliseconds of a date in the default time zone, useful for checking
		// literal timestamp bounds such as the window in initMaintenanceTimestamps.
		final Date d = Time.parseDateFromString("yyyy-MM-dd", "2011-08-11");
		System.out.println(d + ": " + d.getTime());
	}
}
