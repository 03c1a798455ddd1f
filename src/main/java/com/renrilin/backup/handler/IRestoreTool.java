package com.renrilin.backup.handler;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.restore.RestorableBlock;
import com.renrilin.crypto.CryptoException;
import com.renrilin.io.CompressionIOException;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * C is the file checksum type produced by the implementation.
 */
public interface IRestoreTool<C> {
	BackupCiphers getCiphers();
	void init();
	/**
	 * Valid only after init() and after the file's blocks were restored with checksumFile true.
	 */
	C getFileChecksum() throws CryptoException;

    /**
     * Restores the data for a block of data.
     *
     * @param backupData     the data to restore
     * @param blockHandler   provides various hooks that are called in the course of restoring data. If this parameter
     *                      is null, then none of the callbacks described in the call graph below are called.
     * @param checksumFile   true if the checksum should be updated with this data
     * @return the bytes
     * @throws BlockChecksumFailedException one of the checksums didn't match, only if blockHandler was specified.
     * @throws CryptoException              an error occurred while decrypting the backup.
     * @throws CompressionIOException       a decompression error occurred while restoring.
     * @throws IOException                  an I/O error occurred while restoring.
     *                                      Call graph (note: blockHandler is only called if non-null)
     *                                      backupBlockChecksumFailed()
     *                                      restoreDecryptFailed(e)
     *                                      restoreInflateFailed(e)
     *                                      sourceBlockChecksumFailed()
     */
    ByteBuffer restoreBackupData(RestorableBlock backupData, RestoreBlockHandler blockHandler, boolean
            checksumFile) throws BlockChecksumFailedException, CryptoException, CompressionIOException, IOException;}
