/*
 * Contract for an archive's stored properties: the manifest version, timestamps, reduce and
 * keep-block state, counters, size, location and compact stats. The timestamps cover the last
 * backup, last completed backup, maintenance and block verification. Setters return the interface
 * so calls can be chained, and store and storePeriodically persist the values, throwing
 * IOException on failure. Implementers share the nested BackupArchiveProperties.ReduceState type.
 */
package com.renrilin.backup.manifest;

import java.io.IOException;
import java.util.Map;

public interface IBackupArchiveProperties {

    /**
     * Manifest formats are plain ints: the minimum is 4, legacy is 7, archive is 8, and the second
     * archive format, 9, is the highest listed.
     */
    public static final int  LEGACY_MANIFEST_VERSION = 7;
    public static final int  ARCHIVE_MANIFEST_VERSION = 8;
    public static final int  ARCHIVE_MANIFEST_V2_VERSION = 9;
    public static final int  MINIMUM_MANIFEST_VERSION = 4;

    void clear();
    
    IBackupArchiveProperties reset();

    /**
     * Returns a boxed Integer, so it can return null, which the int-returning legacy getter
     * cannot.
     */
    @Deprecated Integer getManifestVersion();
    
    /**
     * Gets the manifest version if and only if it has been previously set.
     * 
     * @return the manifest version
     */
    @Deprecated int getManifestVersionLegacy();
    
    /**
     * Deprecated together with both getters, so all manifest version access here is marked for
     * replacement.
     */
    @Deprecated IBackupArchiveProperties setManifestVersion(int manifestVersion);

    boolean isMigrationNeeded();
    
    long getLastBackupTimestamp();

    IBackupArchiveProperties setLastBackupTimestamp(long time);

    long getLastCompletedBackupTimestamp();

    IBackupArchiveProperties setLastCompletedBackupTimestamp(long time);

    void initMaintenanceTimestamps();

    Map<String, String> getMaintenanceProps();

    long getLastMaintenanceTimestamp();

    IBackupArchiveProperties setLastMaintenanceTimestamp(long time);

    long getLastVerifyBlocksTimestamp();

    IBackupArchiveProperties setLastVerifyBlocksTimestamp(long time);

    long getRunDuration();

    IBackupArchiveProperties setRunDuration(long time);

    int getStartEntryNum();

    IBackupArchiveProperties setStartEntryNum(int num);

    boolean isReducing();

    BackupArchiveProperties.ReduceState getReduceState();

    IBackupArchiveProperties setReduceState(BackupArchiveProperties.ReduceState reduceState);

    byte getKeepBlockState();

    IBackupArchiveProperties setKeepBlockState(byte state);

    // flag to check if Manifest should verify source file length during scan.
    boolean isVerifySourceLength();

    IBackupArchiveProperties setVerifySourceLength(boolean verifyLength);

    int getNumBadFiles();

    IBackupArchiveProperties setNumBadFiles(int num);

    long getNumBlocksFailedVerify();

    IBackupArchiveProperties setNumBlocksFailedVerify(long num);

    int getNumNotSelected();

    IBackupArchiveProperties setNumNotSelected(int num);

    int getNumDeleted();

    IBackupArchiveProperties setNumDeleted(int num);

    int getNumWithVersionsRemoved();

    IBackupArchiveProperties setNumWithVersionsRemoved(int num);

    boolean isUserRequested();

    IBackupArchiveProperties setUserRequested(boolean userRequested);

    boolean isFmfRepairNeeded();

    IBackupArchiveProperties setFmfRepairNeeded(boolean needsRepair);

    boolean isCorruptionEmailSent();

    IBackupArchiveProperties setCorruptionEmailSent(boolean sent);

    IBackupArchiveProperties setReportCompactStats(CompactStats stats);

    long getSize();

    IBackupArchiveProperties setSize(long size);

    CompactStats getReportCompactStats();

    String getLocation();

    IBackupArchiveProperties setLocation(String location);

    void storePeriodically() throws IOException ;

    void store() throws IOException;

}
