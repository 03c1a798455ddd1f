/*
 * Extends the archive properties with server-side data per backup: account and org details and
 * guids. It also holds the security key type, data key, key checksum and question-and-answer, scan
 * and remaining counts, running compact stats and a compaction resume point. Most setters return
 * IBackupServerProperties for chaining. A few return the parent IBackupArchiveProperties, so a
 * chain continued after them sees only parent methods. Raw entries are reachable through keySet
 * and getProperty.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.SecureDataKey;
import com.renrilin.backup.SecureDataKeyQA;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.crypto.MD5Value;

import java.util.Set;

public interface IBackupServerProperties extends IBackupArchiveProperties {
    /** a constant for representing the default capacity */
    public static final long   DEFAULT_CAPACITY                = -1;

    void clear();

    long getBackupPathsLastModifiedSum();

    /**
     * Returns the parent type, so chaining a server-only setter after this call needs a cast.
     */
    IBackupArchiveProperties setBackupPathsLastModifiedSum(long backupPathsLastModifiedSum);

    long getAllottedCapacity();

    IBackupServerProperties setAllottedCapacity(long allottedCapacity);

    String getUsername();

    IBackupServerProperties setUsername(String username);

    String getEmail();

    IBackupServerProperties setEmail(String email);

    String getOrgName();

    IBackupServerProperties setOrgName(String orgName);

    int getOrgId();

    IBackupServerProperties setOrgId(int orgId);
    
    int getParentOrgId();

    IBackupServerProperties setParentOrgId(int parentOrgId);

    String getUserPassword();

    IBackupServerProperties setUserPassword(String userApiPassword);

    long getGuid();

    IBackupServerProperties setGuid(long guid);

    long getTargetGuid();

    IBackupServerProperties setTargetGuid(long targetGuid);

    SecurityKeyType getSecurityKeyType();

    IBackupServerProperties setSecurityKeyType(SecurityKeyType securityKeyType);

    MD5Value getDataKeyChecksum();

    IBackupServerProperties setDataKeyChecksum(MD5Value dataKeyChecksum);

    SecureDataKey getSecureDataKey();

    IBackupServerProperties setSecureDataKey(SecureDataKey secureDataKey);

    SecureDataKeyQA getSecureDataKeyQA();

    IBackupServerProperties setSecureDataKeyQA(SecureDataKeyQA qa);

    // whether this manifest should be replaced with a new one
    boolean isReplaceManifest();

    IBackupServerProperties setReplaceManifest(boolean replaceManifest);

    boolean isMaintenanceRequired();

    IBackupServerProperties setMaintenanceRequired(boolean runMaintenance);

    boolean isVerifyRestore();

    IBackupServerProperties setVerifyRestore(boolean verifyRestore);

    IBackupServerProperties setFromBackupSourceIdentityProperties(BackupSourceIdentityProperties props);

    BackupSourceIdentityProperties getBackupSourceIdentityProperties();

    int getNumFilesScanned();

    IBackupServerProperties setNumFilesScanned(int numFilesScanned);

    long getNumBytesScanned();

    IBackupServerProperties setNumBytesScanned(long numBytesScanned);

    int getNumRemainingFiles();

    IBackupServerProperties setNumRemainingFiles(int numRemainingFiles);
    
    long getNumRemainingBytes();
    
    IBackupServerProperties setNumRemainingBytes(long bytes);

    /**
     * Like setRunningCompactStats below, this returns the parent type rather than
     * IBackupServerProperties.
     */
    IBackupArchiveProperties clearRunningCompactStats();

    IBackupArchiveProperties setRunningCompactStats(CompactStats runningCompactStat);

    CompactStats getRunningCompactStats();

    /**
     * Keys come back as Object, so each must be cast to String before it is passed to getProperty.
     */
    Set<Object> keySet();

    String getProperty(String key);

    long getStartCompactionBlockNum();

    /**
     * Block number and position are set in one call but read back through two getters,
     * getStartCompactionBlockNum and getStartCompactionBlockPosition.
     */
    IBackupServerProperties setStartCompactionBlock(long blockNum, long blockPosition);

    String getResumePoint();

    IBackupServerProperties setResumePoint(String resumePoint);

    long getStartCompactionBlockPosition();
}
