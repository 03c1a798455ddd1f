/*
 * Checks one BackupData and returns a Result: OK, or which check failed among backup checksum,
 * source checksum and restore; I/O errors surface as IOException.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.save.BackupData;

import java.io.IOException;

public interface IBlockValidator {

    public static enum Result {
        OK, BACKUP_CHECKSUM_FAILED, SOURCE_CHECKSUM_FAILED, RESTORE_FAILED
    }

    public Result validate(BackupData backupData) throws IOException;
}
