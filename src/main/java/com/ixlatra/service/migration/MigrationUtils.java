package com.ixlatra.service.migration;

import com.ixlatra.service.CPService;
import com.ixlatra.service.CpsProperty;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.ClientCommonFolders;
import com.renrilin.utils.Time;

import java.io.File;

public class MigrationUtils
{
    private static final Logger log = LoggerFactory.getLogger(MigrationUtils.class);

    /**
     * name of the directory under the backup dir on the PC that contains the USMT backup
     */
    public static final String MIGRATION_BACKUP_DIR_NAME = "user_settings";
    /**
     * Same name as the backup dir, but this one is placed under the cache folder, not under common
     * data.
     */
    public static final String MIGRATION_RESTORE_TEMP_DIR_NAME = "user_settings";

    /**
     * name of the directory where the PCs conf files for the user persona scan/load steps are placed
     */
    public static final String MIGRATION_CONF_FILES_DIR_NAME = "migration";


    public static String getBackupPath() {
        return ClientCommonFolders.getCommonData(CPService.getAppBaseName()) + "/" + MIGRATION_BACKUP_DIR_NAME;
    }

    public static String getRestorePath() {
        return ClientCommonFolders.getCacheFolder(CPService.getAppBaseName(), "") + "/" + MIGRATION_RESTORE_TEMP_DIR_NAME + "/" + "USMT";
    }

    public static String getConfFilesPath() {
        return ClientCommonFolders.getConfFolder(CPService.getAppBaseName()) + "/" + MIGRATION_CONF_FILES_DIR_NAME;
    }

    /**
     * rm -f the usmt conf files in the dir getConfFilesPath()
     */
    public static void deleteUsmtConfFiles() {
        final File parent = new File(MigrationUtils.getConfFilesPath());
        FileUtility.deleteAll(parent, true, false);
    }

    /**
     * Deletes the oldest backup folder if there are more than Migration.NUM_LOCAL_BACKUPS_TO_KEEP backups
     * and the oldest folder was last modified more than Migration.NUM_DAYS_TO_KEEP_BACKUPS days ago.
     *
     * @return true if the backup folder was successfully deleted, false if nothing was deleted
     */
    public static boolean deleteOldestBackupFolder() {
        boolean deleted = false;

        final File parent = new File(MigrationUtils.getBackupPath());
        File toDelete = null;

        if (parent.exists() && parent.isDirectory()) {

            // listFiles can return null on an I/O error even after the isDirectory check.
            final File[] files = parent.listFiles();

            // Nothing is deleted until there are more entries than the keep count; after that, at
            // most one entry goes per call.
            if (files.length > CpsProperty.Migration.NUM_LOCAL_BACKUPS_TO_KEEP.getValue()) {
                for (final File file: files) {
                    // 86400000 ms is one day; with keep days = 7, only entries last changed at
                    // least 604800000 ms ago qualify.
                    if (Time.getNowInMillis() - file.lastModified() >= (86400000L * CpsProperty.Migration.NUM_DAYS_TO_KEEP_BACKUPS.getValue())) {
                        if (toDelete == null) {
                            toDelete = file;
                        }
                        // Among the entries old enough, the one with the smallest lastModified
                        // wins.
                        if (file.lastModified() < toDelete.lastModified()) {
                            toDelete = file;
                        }
                    }
                }
            }
        } else {
            log.info("Couldn't delete old migration jobs, invalid parent directory; parent={}", parent);
        }

        if (toDelete != null) {
            log.debug("Deleting old persona backup directory={}", toDelete);
            deleted = FileUtility.deleteAll(toDelete, true, true);
        } else {
            log.debug("No files older than {} days found, nothing removed.", CpsProperty.Migration.NUM_DAYS_TO_KEEP_BACKUPS.getValue());
        }

        if (deleted) {
            log.info("Deleted old persona backup directory={}", toDelete);
        }

        return deleted;
    }

    /**
     * Cleans or initializes the migration restore directory
     */
    public static void initMigrationRestoreDirectory() {
        final File restorePathFile = new File(MigrationUtils.getRestorePath());
        // A plain file sitting where the dir should be is replaced by an empty directory.
        if (restorePathFile.isFile()) {
            restorePathFile.delete();
            restorePathFile.mkdirs();
        } else if (!restorePathFile.exists()) {
            restorePathFile.mkdirs();
        } else {
            log.debug("Cleaning migration restore dir={}", restorePathFile.getAbsolutePath());
            // Keeps the directory itself and empties its contents, going by how
            // deleteUsmtConfFiles uses the same flags.
            FileUtility.deleteAll(restorePathFile, true, false);
        }
    }

    /**
     * Generate the full output path for creating the persona backup files (not including the usmt dir though the physical USMT files will be at ${output}/USMT)
     *  @return backup path+"usmt_"+epoch
     */
    public static String generateBackupOutputPath() {
        // For example, a backup path ".../user_settings" and a time of 1700000000000 give
        // ".../user_settings/usmt_1700000000000".
        return MigrationUtils.getBackupPath() + "/usmt_" + Time.getNowInMillis();
    }

    public static String getMigrationFileSearchRegex() {
        final String migrationPath = new File(MigrationUtils.getBackupPath()).getName();
        StringBuilder builder = new StringBuilder();
        // Case-insensitive and needs forward slashes; it matches
        // ".../user_settings/usmt_<digits>/USMT", which is where generateBackupOutputPath runs put
        // their files.
        builder.append("(?i).*").append(migrationPath).append("/").append("usmt_\\d+").append("/").append("USMT");
        return builder.toString();
    }

}
