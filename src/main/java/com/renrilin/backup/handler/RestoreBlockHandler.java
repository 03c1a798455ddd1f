/*
 * Hooks that RestoreTool calls while restoring a block, plus two flags choosing which checksums it
 * verifies. By default both checksum-failure hooks throw BlockChecksumFailedException with the
 * block and the computed checksum, and the decrypt and inflate failure hooks do nothing. An
 * override of a checksum hook that returns normally lets the restore continue with the data.
 */
package com.renrilin.backup.handler;

import com.renrilin.backup.restore.RestorableBlock;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.CompressionIOException;

/**
 * Provides callback hooks for object decryption and uncompression.
 * Callers are responsible for instantiating subclasses and overriding one or more of the callbacks.
 */
public class RestoreBlockHandler {

    /**
     * When false, RestoreTool skips the MD5 over the stored (encrypted or compressed) block.
     */
    private final boolean validateBackupChecksum;
    private final boolean validateSourceChecksum;

    public RestoreBlockHandler(boolean validateBackupChecksum, boolean validateSourceChecksum) {
        this.validateBackupChecksum = validateBackupChecksum;
        this.validateSourceChecksum = validateSourceChecksum;
    }

    public final boolean isValidateBackupChecksum() {
        return validateBackupChecksum;
    }

    public final boolean isValidateSourceChecksum() {
        return validateSourceChecksum;
    }

    /**
     * The checksum passed in is the one computed from the data, not the stored value.
     */
    public void backupBlockChecksumFailed(RestorableBlock backupData, MD5Value checksum)
            throws BlockChecksumFailedException {
        throw new BlockChecksumFailedException("RestoreTool: Backup checksum failed. " +
                                               backupData + ", " +
                                               "checksum=" + checksum);
    }

    public void sourceBlockChecksumFailed(RestorableBlock backupData, MD5Value checksum)
            throws BlockChecksumFailedException {
        throw new BlockChecksumFailedException("RestoreTool: Source checksum failed. " +
                                               backupData + ", " +
                                               "checksum=" + checksum);
    }

    /**
     * RestoreTool rethrows the exception after this returns, so this hook cannot suppress the
     * failure.
     */
    public void restoreDecryptFailed(RestorableBlock backupData, CryptoException e) {
    }

    public void restoreInflateFailed(RestorableBlock backupData, CompressionIOException e) {
    }
}
