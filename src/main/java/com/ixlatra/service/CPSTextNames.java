package com.ixlatra.service;

/**
 * Shared text key constants; callers match on the string values.
 */
public interface CPSTextNames {
    public static final String HISTORY = "History";
    
    /**
     * The client key for the default backup set name
     */
    public static final String DEFAULT_BACKUP_SET_NAME = "Settings.Backup.defaultBackupSetName";

}
