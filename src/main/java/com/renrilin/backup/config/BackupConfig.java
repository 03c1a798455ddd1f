package com.renrilin.backup.config;

import com.renrilin.backup.Compression;
import com.renrilin.backup.DataDeDuplication;
import com.renrilin.config.AConfigItemModifiedEvent;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigClientOnly;
import com.renrilin.config.annotation.ConfigCollectionId;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.annotation.ConfigIgnoreDefaults;
import com.renrilin.config.annotation.ConfigSystem;
import com.renrilin.config.item.PatternListConfigItem;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.utils.PatternListXmlTransformer;
import com.renrilin.xml.annotation.XmlTransformer;

/**
 * Main configuration class.
 * 
 */
public final class BackupConfig implements IConfigComponent {

    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 4268375048797713245L;

    /**
     * Also used as the collection id on the backupSets field below, so the two names cannot drift
     * apart.
     */
    public static final String BACKUP_SETS_COLLECTION_ID = "backupSets";

    /**
     * Pattern that matches the output of getTimeFormat, for example 03:00 for scanTime.
     */
    public static final String TIME_FORMAT = "HH:mm";

    /**
     * Kept at the same value as the activeThrottleRate default of 20.
     */
    public static final int DEFAULT_ACTIVE_THROTTLE_RATE = 20;

    /**
     * Version intervals control how often we archive a version of a file.
     * 
     */
    public static final int[] VERSION_INTERVALS = new int[] { 0, // every change
            1, // 1 minute
            5, // 5 minutes
            10,// 10 minutes
            15,// 15 minutes
            30,// 30 minutes
            60,// hourly
            120, // 2 hours
            180,// 3 hours
            240, // 4 hours
            360, // 6 hours
            480, // 8 hours
            720, // 12 hours
            1440, // daily
            2880, // 2 days
            5760, // 4 days
            10080, // weekly
            20160, // 2 weeks
            43200, // monthly
            129600, // 3 months (quarterly)
            262080, // 6 months
            525600 // yearly (365 days)
    };

    /**
     * This takes an arbitrary interval <code>int</code> as input and returns a valid interval as it
     * might be returned from the getValue method of a ConfigItem of type <code>VersionInterval</code>
     * . One can also determine whether to prefer intervals that are more frequent than the given one
     * or less frequent. This function uses the <code>VERSION_INTERVALS</code> array variable to get
     * sane values.
     * 
     * @param oldInterval
     * @param preferMoreFrequent
     *            Set to true if more frequent intervals should be used.
     * @return
     */
    public static int getValidInterval(int oldInterval, boolean preferMoreFrequent) {
        // Snaps an arbitrary interval in minutes onto VERSION_INTERVALS, which must stay sorted
        // ascending for both scans to work. An exact match is returned unchanged. When
        // preferMoreFrequent is true, the nearest entry below is used, so 45 gives 30. Otherwise
        // the nearest entry above is used, so 45 gives 60.
        int c, i;
        if (preferMoreFrequent) {
            // Zero or any negative input clamps to the first entry, 0, which means every change.
            // This also keeps i - 1 below from reaching index -1.
            if (oldInterval <= BackupConfig.VERSION_INTERVALS[0]) return BackupConfig.VERSION_INTERVALS[0];
            for (i = 1; i < BackupConfig.VERSION_INTERVALS.length; i++) {
                c = BackupConfig.VERSION_INTERVALS[i];
                if (c == oldInterval) return c;
                // The first entry larger than the input was found, so the previous entry is the
                // largest one still under it. For example, 200 stops at 240 and returns 180.
                if (oldInterval < c) return BackupConfig.VERSION_INTERVALS[i - 1];
            }
            // Only reached when the input is above the last entry, for example 600000. That value
            // is clamped to yearly, 525600, because nothing higher exists.
            return BackupConfig.VERSION_INTERVALS[BackupConfig.VERSION_INTERVALS.length - 1];
        }
        // The upper clamp comes first, so the descending loop below never sees an input above the
        // last entry. That keeps i + 1 inside the array bounds.
        if (oldInterval >= BackupConfig.VERSION_INTERVALS[BackupConfig.VERSION_INTERVALS.length - 1])
            return BackupConfig.VERSION_INTERVALS[BackupConfig.VERSION_INTERVALS.length - 1];
        for (i = BackupConfig.VERSION_INTERVALS.length - 1; i >= 0; i--) {
            c = BackupConfig.VERSION_INTERVALS[i];
            if (c == oldInterval) return c;
            // The scan runs from the top down, so the first entry under the input is its nearest
            // lower neighbour, and i + 1 is the next entry up. For example, 200 stops at 180 and
            // returns 240.
            if (oldInterval > c) return BackupConfig.VERSION_INTERVALS[i + 1];
        }
        // Reached only for inputs below 0. The loop returns for every value from 0 upward, because
        // the last entry it checks is 0.
        return BackupConfig.VERSION_INTERVALS[0];
    }

    /**
     * Event types tied to individual config items. Listeners pick the change they react to by
     * class, so renaming one of these breaks any subscriber that refers to it.
     */
    public static interface Events {

        public static class BackupSetsModifiedEvent extends AConfigItemModifiedEvent {}

        public static class ManifestPathModifiedEvent extends AConfigItemModifiedEvent {}

        public static class IdleThrottleRateModifiedEvent extends AConfigItemModifiedEvent {}

        public static class ActiveThrottleRateModifiedEvent extends AConfigItemModifiedEvent {}

        public static class SystemExcludesModifiedEvent extends AConfigItemModifiedEvent {}

        public static class HostSystemExcludesModifiedEvent extends AConfigItemModifiedEvent {}

        public static class ManualFileWatchPatternsModifiedEvent extends AConfigItemModifiedEvent {}

    }

    /**
     * Zero-pads both parts to two digits, so 3 and 5 give "03:05", which matches TIME_FORMAT.
     * Values are not range-checked, so 25 hours produces "25:00".
     */
    public static String getTimeFormat(int hours, int minutes) {
        return String.format("%02d:%02d", hours, minutes);
    }

    /**
     * BackupSets
     */
    @ConfigCollectionId(id = BACKUP_SETS_COLLECTION_ID, childId = "backupSet")
    public BackupSetsConfigMap backupSets = new BackupSetsConfigMap();

    /**
     * Relative default path. Per the annotations, it is marked as client-only and as ignoring
     * defaults.
     */
    @ConfigId("cachePath")
    @ConfigIgnoreDefaults
    @ConfigClientOnly
    public ConfigItem<String> cachePath = new ConfigItem<String>("cache");

    /**
     * The relative (or absolute) path to where all block archive details should be stored.
     */
    @ConfigId("manifestPath")
    @ConfigIgnoreDefaults
    public ConfigItem<String> manifestPath = new ConfigItem<String>("backupArchives");

    /**
     * Tells the blocks to mark hashes deleted rather than removing them.
     */
    @ConfigId("softDeleteOfFiles")
    public ConfigItem<Boolean> softDeleteOfFiles = new ConfigItem<Boolean>(Boolean.valueOf(false));

    /**
     * The small block size to use.
     */
    @ConfigId("smallBlockSize")
    public ConfigItem<Integer> smallBlockSize = new ConfigItem<Integer>(Integer.valueOf(4 * 1024));

    /**
     * The default block size to use.
     */
    @ConfigId("blockSize")
    public ConfigItem<Integer> blockSize = new ConfigItem<Integer>(Integer.valueOf(32 * 1024));

    /**
     * The block size that large files will use.
     */
    @ConfigId("largeBlockSize")
    public ConfigItem<Integer> largeBlockSize = new ConfigItem<Integer>(Integer.valueOf(128 * 1024));

    /**
     * The block size that very large files will use.
     */
    @ConfigId("veryLargeBlockSize")
    public ConfigItem<Integer> veryLargeBlockSize = new ConfigItem<Integer>(Integer.valueOf(512 * 1024));
    /**
     * The block size that non-compressed large files will use.
     */
    @ConfigId("noCompressBlockSize")
    public ConfigItem<Integer> noCompressBlockSize = new ConfigItem<Integer>(Integer.valueOf(512 * 1024));

    /**
     * The minimum size in bytes for a file to be treated as a 'large' file.
     */
    @ConfigId("largeFileBytes")
    public ConfigItem<Long> largeFileBytes = new ConfigItem<Long>(Long.valueOf(10 * 1000 * 1000));

    /**
     * The minimum size in bytes for a file to be treated as a 'very large' file.
     */
    @ConfigId("veryLargeFileBytes")
    public ConfigItem<Long> veryLargeFileBytes = new ConfigItem<Long>(Long.valueOf(1000 * 1000 * 1000));

    /**
     * The minimum amount of time (in milliseconds) that must pass before a watcher is considered to
     * pose no risk in chewing up resources.
     */
    @ConfigId("watcherNoActivityInterval")
    @Deprecated
    public ConfigItem<Long> watcherNoActivityInterval = new ConfigItem<Long>(Long.valueOf(15 * 60 * 1000));

    /**
     * Indicates if Keep deleted feature should be used or not.
     */
    @Deprecated
    @ConfigId("keepDeleted")
    public ConfigItem<Boolean> keepDeleted = new ConfigItem<Boolean>(Boolean.valueOf(true));

    /**
     * The default time to keep deleted files in minutes. Default is 7 days.
     */
    @Deprecated
    @ConfigId("keepDeletedMinutes")
    public ConfigItem<Integer> keepDeletedMinutes = new ConfigItem<Integer>(Integer.valueOf(7 * 24 * 60));

    /**
     * How frequently should variations of a file be kept within the last week.
     * 
     * @see #VERSION_INTERVALS
     */
    @Deprecated
    @ConfigId("versionLastWeekInterval")
    public ConfigItem<Integer> versionLastWeekInterval = new ConfigItem<Integer>(Integer.valueOf(15));

    /**
     * How frequently should variations of a file be kept within the last 91 days.
     * 
     * @see #VERSION_INTERVALS
     */
    @Deprecated
    @ConfigId("versionLastNinetyDaysInterval")
    public ConfigItem<Integer> versionLastNinetyDaysInterval = new ConfigItem<Integer>(Integer.valueOf(24 * 60));

    /**
     * How frequently should variations of a file be kept within the last year.
     * 
     * @see #VERSION_INTERVALS
     */
    @Deprecated
    @ConfigId("versionLastYearInterval")
    public ConfigItem<Integer> versionLastYearInterval = new ConfigItem<Integer>(Integer.valueOf(7 * 24 * 60));

    /**
     * How frequently should variations of a file be kept within the years prior to last year.
     * 
     * @see #VERSION_INTERVALS
     */
    @Deprecated
    @ConfigId("versionPrevYearsInterval")
    public ConfigItem<Integer> versionPrevYearsInterval = new ConfigItem<Integer>(Integer.valueOf(30 * 24 * 60));

    /**
     * Last known modification time in system time of Retention Policy. This field is used to determine
     * if a Retention Policy has been modified by manipulating the corresponding configuration item's
     * value either by an administrator or by the client.
     */
    @Deprecated
    @ConfigId("retentionPolicyLastModified")
    public ConfigItem<Long> retentionPolicyLastModified = new ConfigItem<Long>(Long.valueOf(System
            .currentTimeMillis()));

    /**
     * The interval at which to scan the filesystem for changes.
     */
    @ConfigId("scanInterval")
    @Deprecated
    public ConfigItem<Long> scanInterval = new ConfigItem<Long>(Long.valueOf(24 * 60 * 60 * 1000));

    /**
     * The time of day to scan the filesystem in hours and minutes, i.e. 03:30 for 3:30 am.
     */
    @ConfigId("scanTime")
    @Deprecated
    public ConfigItem<String> scanTime = new ConfigItem<String>("03:00");

    /**
     * The interval at which the system should perform system maintenance.
     */
    @ConfigId("maintenanceInterval")
    public ConfigItem<Long> maintenanceInterval = new ConfigItem<Long>(Long.valueOf(7 * 24 * 60 * 60 * 1000));

    /**
     * The delay between checks for files to maintain in the backup-server.
     */
    @ConfigId("maintenanceLoadWorkerDelay")
    public ConfigItem<Long> maintenanceLoadWorkerDelay = new ConfigItem<Long>(Long.valueOf(
            5 * // minutes
                    60 * // seconds
                    1000));

    /**
     * The delay before starting the maintenance system. Also used when attaching new clients to the
     * server.
     */
    @ConfigId("maintenanceLoadWorkerStartupDelay")
    public ConfigItem<Long> maintenanceLoadWorkerStartupDelay = new ConfigItem<Long>(Long.valueOf(
            1 * // minute
                    60 * // seconds
                    1000));

    /**
     * The number of threads to run when maintaining files.
     */
    @ConfigId("numMaintenanceWorkers")
    public ConfigItem<Integer> numMaintenanceWorkers = new ConfigItem<Integer>(Integer.valueOf(1));

    /**
     * Check and maintain all the <code>IBlockArchive</code>s on a tunable basis.
     */
    @ConfigId("verifyBlocksEnabled")
    public ConfigItem<Boolean> verifyBlocksEnabled = new ConfigItem<Boolean>(Boolean.valueOf(true));

    /**
     * When to perform verification of block archives.
     */
    @ConfigId("verifyBlocksInterval")
    public ConfigItem<Long> verifyBlocksInterval = new ConfigItem<Long>(Long.valueOf(1000L * 60 * 60 * 24 * 28));

    /**
     * Should backup data be checksum verified to ensure block hashes are valid?
     */
    @ConfigId("checksumBlocksEnabled")
    public ConfigItem<Boolean> checksumBlocksEnabled = new ConfigItem<Boolean>(Boolean.valueOf(true));

    /**
     * Should the restored file data be verified with its original block based checksum hash.
     */
    @ConfigId("verifyRestoreEnabled")
    public ConfigItem<Boolean> verifyRestoreEnabled = new ConfigItem<Boolean>(Boolean.valueOf(false));

    /**
     * Should the client rebuild block archives when they are doing maintenance?
     */
    @ConfigId("reduceEnabled")
    public ConfigItem<Boolean> reduceEnabled = new ConfigItem<Boolean>(Boolean.valueOf(true));

    /**
     * Controls the amount of space 'wasted' in the <code>IBlockArchive</code>s. This is a percent 0 -
     * 100.
     */
    @ConfigId("scrapPercentAllowed")
    public ConfigItem<Integer> scrapPercentAllowed = new ConfigItem<Integer>(Integer.valueOf(10)); // 10
                                                                                                   // percent

    /**
     * (DEPRECATED) indicates whether or not to monitor directories using the watch/scan file
     * detection approach.
     */
    @Deprecated
    @ConfigId("watchFiles")
    public ConfigItem<Boolean> watchFiles = new ConfigItem<Boolean>(Boolean.valueOf(true));

    /**
     * (DEPRECATED) indicates whether or not the backup system should continue backing up
     * open files.
     */
    @ConfigId("backupOpenFiles")
    @Deprecated
    public ConfigItem<Boolean> backupOpenFiles = new ConfigItem<Boolean>(Boolean.valueOf(true));

    /**
     * The interval at which to check (poll) for changes in a file for files that are changing on a
     * periodic basis.
     */
    @ConfigId("fileChangeCheckInterval")
    public ConfigItem<Long> fileChangeCheckInterval = new ConfigItem<Long>(Long.valueOf(30 * 1000));

    /**
     * The interval at which to check for changes in a file for files that are manually added
     * (selected) to the FileSelectionService.
     */
    @ConfigId("manualFileChangeCheckInterval")
    public ConfigItem<Long> manualFileChangeCheckInterval = new ConfigItem<Long>(Long.valueOf(30 * 1000));

    /**
     * The number of threads used to perform backups, this is for the entire system, not per backup
     * set.
     */
    @ConfigId("numBackupWorkers")
    public ConfigItem<Integer> numBackupWorkers = new ConfigItem<Integer>(Integer.valueOf(4));

    /**
     * The number of replace worker threads.
     */
    @ConfigId("numReplaceWorkers")
    public ConfigItem<Integer> numReplaceWorkers = new ConfigItem<Integer>(Integer.valueOf(2));

    /**
     * The number of threads used to close files that have been selected for backup.
     */
    @ConfigId("numCloseWorkers")
    public ConfigItem<Integer> numCloseWorkers = new ConfigItem<Integer>(Integer.valueOf(10));

    /**
     * File handlers represent file access notification support.
     */
    @Deprecated
    @ConfigId("handlerFile")
    @ConfigIgnoreDefaults
    @ConfigClientOnly
    public ConfigItem<String> handlerFile = new ConfigItem<String>("conf/default.handlers");

    /**
     * The maximum percentage of CPU to use while the machine is considered to be idle.
     */
    @ConfigId("idleThrottleRate")
    public ConfigItem<Integer> idleThrottleRate = new ConfigItem<Integer>(Integer.valueOf(80));

    /**
     * The maximum percentage of CPU to use while the machine is considered to be active.
     */
    @ConfigId("activeThrottleRate")
    public ConfigItem<Integer> activeThrottleRate = new ConfigItem<Integer>(Integer.valueOf(DEFAULT_ACTIVE_THROTTLE_RATE));

    /**
     * The de-duplication setting.
     */
    @Deprecated
    @ConfigId("dataDeDuplication")
    public DataDeDuplicationConfigItem<String> dataDeDuplication = new DataDeDuplicationConfigItem<String>(
            DataDeDuplication.AUTOMATIC);

    /**
     * Used in the automatic data de-duplication mode. If the file is less than or equal to this size,
     * then data-dedup should be applied.
     */
    @Deprecated
    @ConfigId("dataDeDupAutoMaxFileSize")
    public ConfigItem<Long> dataDeDupAutoMaxFileSize = new ConfigItem<Long>(Long.valueOf(1000 * 1000 * 1000));

    /**
     * Used in the automatic data de-duplication mode. If the file is <= this size and the last backup
     * was on LAN, then don't re-do data dedup.
     */
    @Deprecated
    @ConfigId("dataDeDupAutoMaxFileSizeForWan")
    public ConfigItem<Long> dataDeDupAutoMaxFileSizeForWan = new ConfigItem<Long>(Long.valueOf(0));

    /**
     * The compression setting for general data.
     */
    @Deprecated
    @ConfigId("compression")
    public CompressionConfigItem<String> compression = new CompressionConfigItem<String>(Compression.ON);

    /**
     * Indicates if ENCRYPTION is enabled or not.
     */
    @Deprecated
    @ConfigId("encryptionEnabled")
    public ConfigItem<Boolean> encryptionEnabled = new ConfigItem<Boolean>(Boolean.valueOf(true));

    /**
     * Indicates whether or not the backup system should checksum incoming backup files.
     */
    @ConfigId("checksumIncomingBackupData")
    public ConfigItem<Boolean> checksumIncomingBackupData = new ConfigItem<Boolean>(Boolean.valueOf(true));

    /**
     * Indicates whether or not the restore system should checksum incoming restore files.
     */
    @ConfigId("checksumIncomingRestoreData")
    public ConfigItem<Boolean> checksumIncomingRestoreData = new ConfigItem<Boolean>(Boolean.valueOf(true));

    /**
     * indicates how big a normal block archive data file should be resized.
     */
    @ConfigId("blockArchiveDataFileSize")
    public ConfigItem<Long> blockArchiveDataFileSize = new ConfigItem<Long>(Long.valueOf(4242538496L));

    /**
     * indicates how full a weak block cache can get before it initiates scrubbing.
     */
    @ConfigId("weakBlockCacheLoadFactor")
    public ConfigItem<Float> weakBlockCacheLoadFactor = new ConfigItem<Float>(Float.valueOf(0.8f));

    /**
     * indicates how full a strong block cache can get before it initiates scrubbing.
     */
    @ConfigId("strongBlockCacheLoadFactor")
    public ConfigItem<Float> strongBlockCacheLoadFactor = new ConfigItem<Float>(Float.valueOf(0.8f));

    /**
     * controls the maximum size that the strong block cache can get to. if possible, it will never
     * exceed this. use this to tradeoff performance against cache speed vs read speed.
     */
    @ConfigId("strongBlockCacheMaxSize")
    public ConfigItem<Integer> strongBlockCacheMaxSize = new ConfigItem<Integer>(Integer.valueOf(30000));

    /**
     * indicates how full a validate blocks cache can get before it initiates scrubbing.
     */
    @ConfigId("verifyBlocksLoadFactor")
    public ConfigItem<Float> verifyBlocksLoadFactor = new ConfigItem<Float>(Float.valueOf(0.8f));

    /**
     * When true the FileChannel for blockarchives will always be forced to disk during close (after a
     * write).
     * 
     */
    @ConfigId("forceFileChannelDuringClose")
    @ConfigSystem("com.renrilin.io.forceFileChannelDuringClose")
    public ConfigItem<Boolean> forceFileChannelDuringClose = new ConfigItem<Boolean>(Boolean.valueOf(true));

    /**
     * File-name patterns of data that should not be compressed. This list and the three below are
     * stored through PatternListXmlTransformer.
     */
    @ConfigId("noCompressionPatterns")
    @XmlTransformer(PatternListXmlTransformer.class)
    public PatternListConfigItem noCompressionPatterns = new PatternListConfigItem();

    /**
     * The field name and the stored id differ ("excludeSystem"). Renaming the id would stop
     * existing stored values from being read.
     */
    @ConfigId("excludeSystem")
    @XmlTransformer(PatternListXmlTransformer.class)
    public PatternListConfigItem systemExcludes = new PatternListConfigItem();

    /**
     * Host-level excludes. getPathSelectionRules merges these with systemExcludes and each set's
     * own user excludes.
     */
    @ConfigId("hostSystemExcludes")
    @XmlTransformer(PatternListXmlTransformer.class)
    public PatternListConfigItem hostSystemExcludes = new PatternListConfigItem();

    /**
     * This list starts empty, just like the other pattern lists above.
     */
    @ConfigId("manualFileWatchPatterns")
    @XmlTransformer(PatternListXmlTransformer.class)
    public PatternListConfigItem manualFileWatchPatterns = new PatternListConfigItem();

    /**
     * Backup paths configuration.
     */
    @Deprecated
    @ConfigId("backupPaths")
    public BackupPathsConfig backupPaths = new BackupPathsConfig();

    /**
     * Builds selection rules from the set's own paths and user excludes, combined with the global
     * system and host excludes. A null set returns null rather than rules, so callers must check
     * the result.
     */
    public PathSelectionRules getPathSelectionRules(BackupSetConfig set) {
        if (set == null) return null;

        return new PathSelectionRules(set.backupPaths.pathSet.getValue(), set.backupPaths.userExcludes.getValue(),
                systemExcludes.getValue(), hostSystemExcludes.getValue());
    }

    /**
     * Reports only a subset of the settings. Deprecated items, pattern lists and backupSets are
     * left out, so this output is not a full dump of the configuration.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(getClass().getSimpleName());
        builder.append("@");
        // The identity hash keeps separate instances apart in logs.
        builder.append(hashCode());
        builder.append("[");
        builder.append("activeThrottleRate=");
        builder.append(activeThrottleRate);
        builder.append(", blockArchiveDataFileSize=");
        builder.append(blockArchiveDataFileSize);
        builder.append(", blockSize=");
        builder.append(blockSize);
        builder.append(", cachePath=");
        builder.append(cachePath);
        builder.append(", checksumBlocksEnabled=");
        builder.append(checksumBlocksEnabled);
        builder.append(", checksumIncomingBackupData=");
        builder.append(checksumIncomingBackupData);
        builder.append(", fileChangeCheckInterval=");
        builder.append(fileChangeCheckInterval);
        builder.append(", forceFileChannelDuringClose=");
        builder.append(forceFileChannelDuringClose);
        builder.append(", idleThrottleRate=");
        builder.append(idleThrottleRate);
        builder.append(", largeBlockSize=");
        builder.append(largeBlockSize);
        builder.append(", veryLargeBlockSize=");
        builder.append(veryLargeBlockSize);
        builder.append(", largeFileBytes=");
        builder.append(largeFileBytes);
        builder.append(", veryLargeFileBytes=");
        builder.append(veryLargeFileBytes);
        builder.append(", maintenanceInterval=");
        builder.append(maintenanceInterval);
        builder.append(", maintenanceLoadWorkerDelay=");
        builder.append(maintenanceLoadWorkerDelay);
        builder.append(", maintenanceLoadWorkerStartupDelay=");
        builder.append(maintenanceLoadWorkerStartupDelay);
        builder.append(", manifestPath=");
        builder.append(manifestPath);
        builder.append(", manualFileChangeCheckInterval=");
        builder.append(manualFileChangeCheckInterval);
        builder.append(", noCompressBlockSize=");
        builder.append(noCompressBlockSize);
        builder.append(", numBackupWorkers=");
        builder.append(numBackupWorkers);
        builder.append(", numReplaceWorkers=");
        builder.append(numReplaceWorkers);
        builder.append(", reduceEnabled=");
        builder.append(reduceEnabled);
        builder.append(", scrapPercentAllowed=");
        builder.append(scrapPercentAllowed);
        builder.append(", smallBlockSize=");
        builder.append(smallBlockSize);
        builder.append(", softDeleteOfFiles=");
        builder.append(softDeleteOfFiles);
        builder.append(", verifyBlocksEnabled=");
        builder.append(verifyBlocksEnabled);
        builder.append(", verifyBlocksInterval=");
        builder.append(verifyBlocksInterval);
        builder.append(", verifyRestoreEnabled=");
        builder.append(verifyRestoreEnabled);
        builder.append("]");
        return builder.toString();
    }

}
