package com.renrilin.backup.handler;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupId;
import com.renrilin.crypto.MD5Value;

/**
 * Builds RestoreTool instances that use MD5 checksums.
 */
public class ClientRestoreToolFactory {

    /**
     * A factory method for creating file restoration objects.
     * Each call creates a new RestoreTool with its own stateful MD5 checksum handler;
     * init() should be called before any other methods of the returned RestoreTool.
     */
    public static RestoreTool<MD5Value> createLegacyRestoreTool(String id, BlockRestoreTool blockRestoreTool,
                                                                BackupCiphers ciphers, BackupId backupId) {
        // Each tool gets its own handler, so tools sharing a BlockRestoreTool still keep separate
        // file digests.
        return new RestoreTool<MD5Value>(id, blockRestoreTool, ciphers, new ClientMD5ChecksumHandler(backupId));
    }
}
