/*
 * Supplies MD5-based checksums to RestoreTool: a running whole-file digest fed by
 * updateFileChecksum and a reused per-block digest, with final values produced by
 * HashStrategyHandler using the ciphers and backup id. init() must run before each file so the
 * file digest starts empty.
 */
package com.renrilin.backup.handler;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupId;
import com.renrilin.backup.manifest.HashStrategyHandler;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.twmacinta.util.MD5;

import java.nio.ByteBuffer;

/**
 * MD5-based file and block checksum handler used by RestoreTool.
 */
public class ClientMD5ChecksumHandler implements RestoreTool.ChecksumHandler<MD5Value> {

    private final MD5 fileMd5 = new MD5();
    /**
     * Single digest object handed to HashStrategyHandler on every block call, so one handler
     * cannot compute two block checksums at once.
     */
    private final MD5 blockMd5 = new MD5();

    private final BackupId backupId;

    public ClientMD5ChecksumHandler(BackupId backupId) {
        this.backupId = backupId;
    }

    @Override
    public void init() {
        fileMd5.init();
    }

    @Override
    public void updateFileChecksum(byte[] bytes, int position, int length) {
        fileMd5.update(bytes, position, length);
    }

    @Override
    public MD5Value getFileChecksum(BackupCiphers ciphers) throws CryptoException {
        return HashStrategyHandler.getSourceFileChecksum(fileMd5.getValue(), ciphers, backupId);
    }

    @Override
    public MD5Value generateSrcBlockChecksum(ByteBuffer blockData, BackupCiphers ciphers) throws CryptoException {
        return HashStrategyHandler.getSourceBlockChecksum(blockData, blockMd5, ciphers, backupId);
    }
}
