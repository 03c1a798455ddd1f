/*
 * Keeps a backup server's settings as string entries in a Properties-backed object, with typed
 * getters that parse values through the inherited utils helper and fall back to defaults, and
 * setters that store values with String.valueOf and return the object for chaining. Identity
 * fields can be copied in from, and rebuilt into, a BackupSourceIdentityProperties as a unit. The
 * getters for the data key checksum and the secure data key move entries from legacy keys: when
 * the current key is missing they read the old one and write it under the new key, so a read can
 * change the store. Running compact statistics are written, read and removed together under
 * "running.compact." keys.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.SecureDataKey;
import com.renrilin.backup.SecureDataKeyQA;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.util.Properties;

/**
 * Encapsulates properties that relate to a Backup Server.
 * 
 */
public final class BackupServerProperties extends BackupArchiveProperties {
	private static final long serialVersionUID = -2029975622820235400L;
	private static final Logger log = LoggerFactory.getLogger(BackupServerProperties.class);

	/**
	 * Used both as the value initDefaults writes and as the fallback in getAllottedCapacity, so a
	 * capacity that is missing and one that was never changed both read as -1.
	 */
	public static final long DEFAULT_CAPACITY = -1;

	public BackupServerProperties(Properties props) {
		super(props);
	}

	public BackupServerProperties(File propertiesFile) {
		super(propertiesFile);
	}

	/**
	 * Resets all extra properties states to defaults.
	 */
	public void clear() {
		// The scan counters and the verify flag are written before super.clear() runs; what that
		// call keeps or drops is decided in the superclass.
		setNumFilesScanned(0);
		setNumBytesScanned(0);
		setNumRemainingFiles(0);
		setNumRemainingBytes(0);
		setVerifyRestore(false);
		super.clear();
	}

	/**
	 * Superclass defaults are applied first and then these four entries are written over them.
	 * setReplaceManifest and setMaintenanceRequired each log at info level, so applying defaults
	 * emits two log lines.
	 */
	protected void initDefaults() {
		super.initDefaults();
		setBackupPathsLastModifiedSum(-1);
		setAllottedCapacity(DEFAULT_CAPACITY);
		setReplaceManifest(false);
		setMaintenanceRequired(false);
	}

	/**
	 * @return Returns -1 if the value has not been explicitly set.
	 */
	public final long getBackupPathsLastModifiedSum() {
		// The -1 fallback keeps a missing sum apart from a real sum of zero.
		return utils.getOptionalLong(Keys.backupPathsLastModifiedSum, -1);
	}

	/**
	 * Unlike the other setters here, this one is typed to return BackupArchiveProperties, so a
	 * chain that continues after it only sees superclass methods.
	 */
	public final BackupArchiveProperties setBackupPathsLastModifiedSum(long value) {
		setProperty(Keys.backupPathsLastModifiedSum, String.valueOf(value));
		return this;
	}

	/**
	 * @return Returns -1 if the value has not been explicitly set.
	 */
	public final long getAllottedCapacity() {
		return utils.getOptionalLong(Keys.allottedCapacity, DEFAULT_CAPACITY);
	}

	public final BackupServerProperties setAllottedCapacity(long allottedCapacity) {
		setProperty(Keys.allottedCapacity, String.valueOf(allottedCapacity));
		return this;
	}

	// Identity
	// -----------------------------------------------------------------------------------------
	public final String getUsername() {
		return getProperty(Keys.BackupSourceIdentity.username);
	}

	public final BackupServerProperties setUsername(String username) {
		// Username and org name go through setNotNullProperty, while email below handles null
		// itself.
		setNotNullProperty(Keys.BackupSourceIdentity.username, username);
		return this;
	}

	public final String getEmail() {
		return getProperty(Keys.BackupSourceIdentity.email);
	}

	public final BackupServerProperties setEmail(String email) {
		// A null email removes the entry, so getEmail then returns null instead of a stale
		// address.
		if (email != null) {
			setProperty(Keys.BackupSourceIdentity.email, email);
		} else {
			remove(Keys.BackupSourceIdentity.email);
		}
		return this;
	}

	public final String getOrgName() {
		return getProperty(Keys.BackupSourceIdentity.orgName);
	}

	public final BackupServerProperties setOrgName(String orgName) {
		setNotNullProperty(Keys.BackupSourceIdentity.orgName, orgName);
		return this;
	}

	public final int getOrgId() {
		// Both org ids read as 0 when their keys are absent.
		return utils.getOptionalInt(Keys.BackupSourceIdentity.orgId, 0);
	}

	public final BackupServerProperties setOrgId(int orgId) {
		setProperty(Keys.BackupSourceIdentity.orgId, String.valueOf(orgId));
		return this;
	}

	public final int getParentOrgId() {
		return utils.getOptionalInt(Keys.BackupSourceIdentity.parentOrgId, 0);
	}

	public final BackupServerProperties setParentOrgId(int parentOrgId) {
		setProperty(Keys.BackupSourceIdentity.parentOrgId, String.valueOf(parentOrgId));
		return this;
	}

	/**
	 * @deprecated Please dont use this method.
	 */
	@Deprecated
	public final String getUserPassword() {
		return getProperty(Keys.BackupSourceIdentity.userPassword);
	}

	public final BackupServerProperties removeUserPassword() {
		// Removes only the stored password entry; no other identity values are touched.
		remove(Keys.BackupSourceIdentity.userPassword);
		return this;
	}

	/**
	 * @deprecated Please dont use this method.
	 */
	@Deprecated
	public final BackupServerProperties setUserPassword(String userPassword) {
		setProperty(Keys.BackupSourceIdentity.userPassword, userPassword);
		return this;
	}

	/**
	 * Stored under the plain "guid" key; setFromBackupSourceIdentityProperties fills it from the
	 * source guid of the identity object.
	 */
	public final long getGuid() {
		return utils.getOptionalLong(Keys.BackupSourceIdentity.guid, 0);
	}

	public final BackupServerProperties setGuid(long guid) {
		setProperty(Keys.BackupSourceIdentity.guid, String.valueOf(guid));
		return this;
	}

	public final long getTargetGuid() {
		return utils.getOptionalLong(Keys.BackupSourceIdentity.targetGuid, 0);
	}

	public final BackupServerProperties setTargetGuid(long targetGuid) {
		setProperty(Keys.BackupSourceIdentity.targetGuid, String.valueOf(targetGuid));
		return this;
	}

	public final SecurityKeyType getSecurityKeyType() {
		// Resolution order: the explicit key first, then the legacy boolean flag, then null. An
		// explicit value that is not an enum constant name, for example "Foo", makes valueOf
		// throw; this is logged as a warning and AccountPassword is returned. Unlike the checksum
		// and data key getters, no legacy value is migrated here.
		String val = getProperty(Keys.BackupSourceIdentity.securityKeyType);
		if (LangUtils.hasValue(val)) {
			try {
				return SecurityKeyType.valueOf(val);
			} catch (Exception e) {
				DebugException d = new DebugException(
					"Invalid SecurityKeyType! value=" + val + ", Using default of "
						+ SecurityKeyType.AccountPassword + ", " + e, e);
				log.warn(d.getMessage(), d);
				return SecurityKeyType.AccountPassword;
			}
		}

		// Fall back to the legacy private data password flag.
		Boolean legacy = utils.getOptionalBoolean(Keys.BackupSourceIdentity.privateDataPassword);
		if (legacy != null) {
			return legacy ? SecurityKeyType.PrivatePassword : SecurityKeyType.AccountPassword;
		}

		return null;
	}

	public final BackupServerProperties setSecurityKeyType(SecurityKeyType securityKeyType) {
		if (securityKeyType != null) {
			// The enum name is stored so that valueOf in the getter can parse it back.
			setProperty(Keys.BackupSourceIdentity.securityKeyType, securityKeyType.name());
		} else {
			remove(Keys.BackupSourceIdentity.securityKeyType);
		}
		// Remove all traces of this.
		remove(Keys.BackupSourceIdentity.privateDataPassword);

		return this;
	}

	public final MD5Value getDataKeyChecksum() {
		String val = getProperty(Keys.BackupSourceIdentity.dataKeyChecksum);
		if (LangUtils.hasValue(val)) {
			// The value is stored as hex and decoded back into bytes here.
			return new MD5Value(ByteArray.fromHex(val));
		} else {

			// Backwards compat.
			val = getProperty(Keys.BackupSourceIdentity.privateKeyChecksum);
			if (LangUtils.hasValue(val)) {
				MD5Value checksum = new MD5Value(ByteArray.fromHex(val));
				setDataKeyChecksum(checksum);
				return checksum;
			} else {
				return null;
			}
		}
	}

	/**
	 * A null checksum removes the current key; either way the legacy key is deleted afterwards, so
	 * after this call only the current key can hold a checksum.
	 */
	public final BackupServerProperties setDataKeyChecksum(MD5Value checksum) {
		if (checksum != null) {
			String val = checksum.asHex();
			setProperty(Keys.BackupSourceIdentity.dataKeyChecksum, val);
		} else {
			remove(Keys.BackupSourceIdentity.dataKeyChecksum);
		}
		// Remove all traces of this
		remove(Keys.BackupSourceIdentity.privateKeyChecksum);

		return this;
	}

	/**
	 * @return SecureDataKey
	 */
	public final SecureDataKey getSecureDataKey() {
		String keyString = getProperty(Keys.BackupSourceIdentity.secureDataKey);
		if (LangUtils.hasValue(keyString)) {
			// The stored string is parsed by SecureDataKey.fromProperty, the inverse of toProperty
			// used in setSecureDataKey.
			return SecureDataKey.fromProperty(keyString);
		} else {
			// Backwards compat.
			keyString = getProperty(Keys.BackupSourceIdentity.dataKey);
			if (LangUtils.hasValue(keyString)) {
				SecureDataKey secureDataKey = SecureDataKey.fromProperty(keyString);
				setSecureDataKey(secureDataKey);
				return secureDataKey;
			} else {
				return null;
			}
		}
	}

	/**
	 * @return SecureDataKeyQA
	 */
	public final SecureDataKeyQA getSecureDataKeyQA() {
		String keyString = getProperty(Keys.BackupSourceIdentity.secureDataKeyQA);
		// The QA key has no legacy key to fall back on; absent or empty means null.
		if (LangUtils.hasValue(keyString)) {
			return SecureDataKeyQA.fromProperty(keyString);
		} else {
			return null;
		}
	}

	/**
	 * @param secureDataKey
	 * @return props, this
	 */
	public final BackupServerProperties setSecureDataKey(SecureDataKey secureDataKey) {
		if (secureDataKey != null) {
			// A null key removes the current entry; the legacy dataKey entry is removed in both
			// cases.
			setProperty(Keys.BackupSourceIdentity.secureDataKey, secureDataKey.toProperty());
		} else {
			remove(Keys.BackupSourceIdentity.secureDataKey);
		}

		// Remove all traces of this
		remove(Keys.BackupSourceIdentity.dataKey);

		return this;
	}

	public final BackupServerProperties setSecureDataKeyQA(SecureDataKeyQA secureDataKeyQA) {
		if (secureDataKeyQA != null) {
			setProperty(Keys.BackupSourceIdentity.secureDataKeyQA, secureDataKeyQA.toProperty());
		} else {
			remove(Keys.BackupSourceIdentity.secureDataKeyQA);
		}
		return this;
	}

	public final BackupServerProperties removeSecureDataKey() {
		// Only the current key is removed; any remaining legacy dataKey entry would still be found
		// and migrated back by getSecureDataKey.
		remove(Keys.BackupSourceIdentity.secureDataKey);
		return this;
	}

	public final BackupServerProperties removeSecureDataKeyQA() {
		remove(Keys.BackupSourceIdentity.secureDataKeyQA);
		return this;
	}

	public final boolean isReplaceManifest() {
		// A missing entry reads as false.
		return utils.getOptionalBoolean(Keys.replaceManifest, false);
	}

	public final BackupServerProperties setReplaceManifest(boolean value) {
		// The log line includes getPath() so the change can be traced to a specific properties
		// file.
		log.info("Setting REPLACE MANIFEST INDICATOR to " + value + ", " + getPath());
		setProperty(Keys.replaceManifest, String.valueOf(value));
		return this;
	}

	public final boolean isMaintenanceRequired() {
		return utils.getOptionalBoolean(Keys.Maintenance.maintenanceRequired, false);
	}

	public final BackupServerProperties setMaintenanceRequired(boolean value) {
		log.info("Setting MAINT REQUIRED to " + value + ", " + getPath());
		setProperty(Keys.Maintenance.maintenanceRequired, String.valueOf(value));
		return this;
	}

	public final boolean isVerifyRestore() {
		return utils.getOptionalBoolean(Keys.Maintenance.verifyRestore, false);
	}

	public final BackupServerProperties setVerifyRestore(boolean value) {
		setProperty(Keys.Maintenance.verifyRestore, String.valueOf(value));
		return this;
	}

	/**
	 * Copies every identity field from the source object. The password is copied only when the
	 * source has one, so an existing stored password survives a source without one. The key type,
	 * checksum and secure key setters also delete their legacy keys, and a null email, key type,
	 * checksum or key removes the stored entry.
	 */
	public final BackupServerProperties setFromBackupSourceIdentityProperties(BackupSourceIdentityProperties sp) {
		setUsername(sp.getUsername());
		setEmail(sp.getEmail());
		setOrgName(sp.getOrgName());
		setOrgId(sp.getOrgId());
		setParentOrgId(sp.getParentOrgId());
		if (sp.getUserPassword() != null) {
			setUserPassword(sp.getUserPassword());
		}
		setGuid(sp.getSourceGuid());
		setTargetGuid(sp.getTargetGuid());
		setSecurityKeyType(sp.getSecurityKeyType());
		setDataKeyChecksum(sp.getDataKeyChecksum());
		setSecureDataKey(sp.getSecureDataKey());
		setSecureDataKeyQA(sp.getSecureDataKeyQA());
		return this;
	}

	public final BackupSourceIdentityProperties getBackupSourceIdentityProperties() {
		// Calls the migrating getters, so building this snapshot can rewrite legacy checksum and
		// data key entries under their current keys.
		return new BackupSourceIdentityProperties(getUsername(), getEmail(), getOrgName(), getOrgId(),
			getParentOrgId(), getUserPassword(), getGuid(), getTargetGuid(), getSecurityKeyType(),
			getDataKeyChecksum(), getSecureDataKey(), getSecureDataKeyQA());
	}

	public final int getNumFilesScanned() {
		// All four usage counters read as 0 when absent; clear() writes them as 0.
		return utils.getOptionalInt(Keys.BackupSourceUsage.numFilesScanned, 0);
	}

	public final BackupServerProperties setNumFilesScanned(int value) {
		setProperty(Keys.BackupSourceUsage.numFilesScanned, String.valueOf(value));
		return this;
	}

	public final long getNumBytesScanned() {
		return utils.getOptionalLong(Keys.BackupSourceUsage.numBytesScanned, 0L);
	}

	public final BackupServerProperties setNumBytesScanned(long value) {
		setProperty(Keys.BackupSourceUsage.numBytesScanned, String.valueOf(value));
		return this;
	}

	public final int getNumRemainingFiles() {
		return utils.getOptionalInt(Keys.BackupSourceUsage.numRemainingFiles, 0);
	}

	public final BackupServerProperties setNumRemainingFiles(int value) {
		setProperty(Keys.BackupSourceUsage.numRemainingFiles, String.valueOf(value));
		return this;
	}

	public final long getNumRemainingBytes() {
		return utils.getOptionalLong(Keys.BackupSourceUsage.numRemainingBytes, 0L);
	}

	public final BackupServerProperties setNumRemainingBytes(long value) {
		setProperty(Keys.BackupSourceUsage.numRemainingBytes, String.valueOf(value));
		return this;
	}

	/**
	 * Removes the short lived running compact stats.
	 * 
	 * @return this
	 */
	public final BackupArchiveProperties clearRunningCompactStats() {
		// Removes exactly the nine entries that setRunningCompactStats writes, so afterwards
		// getRunningCompactStats returns its defaults.
		remove(Keys.RunningCompact.lastCompactTimestamp);
		remove(Keys.RunningCompact.numBlocks);
		remove(Keys.RunningCompact.numBlocksCompleted);
		remove(Keys.RunningCompact.numBlocksToCompact);
		remove(Keys.RunningCompact.numBlocksCompacted);
		remove(Keys.RunningCompact.numBlocksFailedChecksum);
		remove(Keys.RunningCompact.bytesRemoved);
		remove(Keys.RunningCompact.totalBytes);
		remove(Keys.RunningCompact.currentInitialBlockNumber);
		return this;
	}

	/**
	 * Sets the short lived running compact stats.
	 * 
	 * @return this
	 */
	public final BackupArchiveProperties setRunningCompactStats(CompactStats stats) {
		// stats is dereferenced immediately, so it must not be null. The timestamp is written
		// through utils.setDateFromTime and read back with getTimeFromDate; the counters are
		// stored as decimal strings.
		utils.setDateFromTime(Keys.RunningCompact.lastCompactTimestamp, stats.getLastCompactTimestamp());
		setProperty(Keys.RunningCompact.numBlocks, String.valueOf(stats.getNumBlocks()));
		setProperty(Keys.RunningCompact.numBlocksCompleted, String.valueOf(stats.getNumBlocksCompleted()));
		setProperty(Keys.RunningCompact.numBlocksToCompact, String.valueOf(stats.getNumBlocksToCompact()));
		setProperty(Keys.RunningCompact.numBlocksCompacted, String.valueOf(stats.getNumBlocksCompacted()));
		setProperty(Keys.RunningCompact.numBlocksFailedChecksum,
			String.valueOf(stats.getNumBlocksFailedChecksum()));
		setProperty(Keys.RunningCompact.bytesRemoved, String.valueOf(stats.getBytesRemoved()));
		setProperty(Keys.RunningCompact.totalBytes, String.valueOf(stats.getTotalBytes()));
		setProperty(Keys.RunningCompact.currentInitialBlockNumber,
			String.valueOf(stats.getCurrentInitialBlockNumber()));

		return this;
	}

	/**
	 * Returns the running compact stats.
	 * 
	 * @return CompactStats
	 */
	public final CompactStats getRunningCompactStats() {
		// Each missing value falls back to a default: the timestamp and the counters to 0, and the
		// current initial block number to Long.MAX_VALUE. For example, right after
		// clearRunningCompactStats this returns zero counts with a block number of Long.MAX_VALUE.
		long lastCompactTs = utils.getTimeFromDate(Keys.RunningCompact.lastCompactTimestamp, 0);
		long numBlocks = utils.getOptionalLong(Keys.RunningCompact.numBlocks, 0L);
		long numBlocksCompleted = utils.getOptionalLong(Keys.RunningCompact.numBlocksCompleted, 0L);
		long numBlocksToCompact = utils.getOptionalLong(Keys.RunningCompact.numBlocksToCompact, 0L);
		long numBlocksCompacted = utils.getOptionalLong(Keys.RunningCompact.numBlocksCompacted, 0L);
		long numBlocksFailedChecksum = utils.getOptionalLong(Keys.RunningCompact.numBlocksFailedChecksum, 0L);
		long bytesRemoved = utils.getOptionalLong(Keys.RunningCompact.bytesRemoved, 0L);
		long totalBytes = utils.getOptionalLong(Keys.RunningCompact.totalBytes, 0L);
		// The Long.MAX_VALUE default keeps a missing block number apart from block 0.
		long currentInitialBlockNumber = utils.getOptionalLong(Keys.RunningCompact.currentInitialBlockNumber,
			Long.MAX_VALUE);

		CompactStats stats = new CompactStats(lastCompactTs, numBlocks, numBlocksCompleted, numBlocksToCompact,
			numBlocksCompacted, numBlocksFailedChecksum, bytesRemoved, totalBytes,
			currentInitialBlockNumber);

		return stats;
	}

	/**
	 * The keys for the static values here can be confusing--they dont always map
	 * to same name. Make sure to check each one.
	 */
	protected static interface Keys {
		/**
		 * These strings are the literal names stored in the properties file; renaming one stops
		 * existing files from being read under that key.
		 */
		public static final String backupPathsLastModifiedSum = "backupPathsLastModifiedSum";
		public static final String allottedCapacity = "allottedCapacity";
		public static final String replaceManifest = "replaceManifest";

		/**
		 * Used only during compact operations.
		 */
		public interface RunningCompact {
			/**
			 * All running compact entries share the "running.compact." prefix, and
			 * clearRunningCompactStats removes each one by name.
			 */
			public static final String lastCompactTimestamp = "running.compact.lastCompactTimestamp";

			public static final String numBlocks = "running.compact.numBlocks";
			public static final String numBlocksCompleted = "running.compact.numBlocksCompleted";
			public static final String numBlocksToCompact = "running.compact.numBlocksToCompact";
			public static final String numBlocksCompacted = "running.compact.numBlocksCompacted";
			public static final String numBlocksFailedChecksum = "running.compact.numBlocksFailedChecksum";
			public static final String bytesRemoved = "running.compact.bytesRemoved";
			public static final String totalBytes = "running.compact.totalBytes";
			public static final String currentInitialBlockNumber = "running.compact.currentInitialBlockNumber";
		}

		public interface Maintenance {
			/**
			 * The stored names use a "maintenance." prefix and differ from the constant names.
			 */
			public static final String maintenanceRequired = "maintenance.required";
			public static final String verifyRestore = "maintenance.verifyRestore";
		}

		public interface BackupSourceUsage {
			/**
			 * Usage counters are stored under a "usage." prefix.
			 */
			public static final String numFilesScanned = "usage.numFilesScanned";
			public static final String numBytesScanned = "usage.numBytesScanned";
			public static final String numRemainingFiles = "usage.numRemainingFiles";
			public static final String numRemainingBytes = "usage.numRemainingBytes";
		}

		public interface BackupSourceIdentity {
			/**
			 * Identity keys have no prefix and sit at the top level of the file.
			 */
			public static final String username = "username";
			public static final String email = "email";
			public static final String orgName = "orgName";
			public static final String orgId = "orgId";
			public static final String parentOrgId = "parentOrgId";
			public static final String guid = "guid";
			public static final String targetGuid = "targetGuid";

			/**
			 * Holds an enum constant name; getSecurityKeyType falls back to privateDataPassword
			 * when it is missing.
			 */
			public static final String securityKeyType = "securityKeyType";

			@Deprecated
			public static final String userPassword = "userPassword";

			/**
			 * Holds the checksum as hex, written by setDataKeyChecksum.
			 */
			public static final String dataKeyChecksum = "dataKeyChecksum";
			/**
			 * Holds the string produced by SecureDataKey.toProperty.
			 */
			public static final String secureDataKey = "secureDataKey";
			public static final String secureDataKeyQA = "secureDataKeyQA";

			// Legacy identity properties that may occur within older archive.properties files. Note that these are only
			// read, and not set by this API.
			@Deprecated
			public static final String privateDataPassword = "privateDataPassword";
			/**
			 * Read by getDataKeyChecksum and deleted whenever setDataKeyChecksum runs.
			 */
			@Deprecated
			public static final String privateKeyChecksum = "privateKeyChecksum";
			/**
			 * Read by getSecureDataKey and deleted by setSecureDataKey, but not by
			 * removeSecureDataKey.
			 */
			@Deprecated
			public static final String dataKey = "dataKey";
		}
	}
}
