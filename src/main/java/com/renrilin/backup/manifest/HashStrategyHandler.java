/*
 * Computes MD5 checksums for source blocks and whole files, then passes each through a per-backup
 * hash strategy. The strategy is kept in a static map shared by all callers. A backup id mapped to
 * strategy 2 gets its digest encrypted with the backup's ciphers and re-hashed; any other id,
 * including one never set, keeps the plain MD5. So the strategy must be set before checksums are
 * taken, or the default of 1 applies.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupId;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.twmacinta.util.MD5;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class HashStrategyHandler extends BaseArchiveHashStrategyHandler {

    /**
     * Shared process-wide and guarded by the class lock through the synchronized static methods;
     * an id with no entry means strategy 1.
     */
    private static Map<BackupId, Integer> sourceGuidToHashStrategyVersion = new HashMap<BackupId, Integer>();

    public static MD5Value getSourceBlockChecksum(ByteBuffer blockData, MD5 md5, BackupCiphers ciphers, BackupId backupId)
        throws CryptoException
    {
        // Resets the caller's reusable digest so data from an earlier block does not carry into
        // this checksum.
        md5.init();
        // Hashes only the bytes from position up to limit, adding arrayOffset so sliced buffers
        // work; the position is not moved. array() requires a heap buffer with an accessible
        // backing array, otherwise it throws.
        md5.update(blockData.array(), blockData.arrayOffset() + blockData.position(), blockData.remaining());
        MD5Value initialValue = new MD5Value(md5.getValue());
        return getHashByStrategy(initialValue, ciphers, backupId);
    }

    public static MD5Value getSourceBlockChecksum(MD5 md5, byte[] data, int offset, int length, BackupCiphers ciphers, BackupId backupId)
        throws CryptoException
    {
        md5.init();
        md5.update(data, offset, length);
        MD5Value initialValue = new MD5Value(md5.getValue());
        return getHashByStrategy(initialValue, ciphers, backupId);
    }

    public static MD5Value getSourceFileChecksum(byte[] rollingDigest, BackupCiphers ciphers, BackupId backupId)
        throws CryptoException
    {
        // The rolling digest is taken as an MD5 already computed over the whole file and is only
        // run through the strategy here.
        MD5Value initialValue = new MD5Value(rollingDigest);
        return getHashByStrategy(initialValue, ciphers, backupId);
    }

    private static MD5Value getHashByStrategy(MD5Value initialValue, BackupCiphers ciphers, BackupId backupId)
        throws CryptoException
    {
        // Only the value 2 changes the hash; for strategy 1, 3 or an unset id, initialValue is
        // returned unchanged.
        if (getHashStrategyVersionForBackupId(backupId) == 2) {
            return new MD5Value(
                BaseArchiveHashStrategyHandler.encryptAndRehash(initialValue.array(), ciphers, BaseArchiveHashStrategyHandler.CHECKSUM_TYPE.MD5));
        } else {
            return initialValue;
        }
    }

    public synchronized static void setHashStrategyVersionForBackupId(BackupId backupId, int strategyVersion) {
        sourceGuidToHashStrategyVersion.put(backupId, Integer.valueOf(strategyVersion));
    }

    public synchronized static int getHashStrategyVersionForBackupId(BackupId backupId) {
        Integer val = sourceGuidToHashStrategyVersion.get(backupId);
        return val != null ? val.intValue() : 1;
    }

    /**
     * After clearing, every backup id falls back to strategy 1 until set again.
     */
    public synchronized static void clear() {
        sourceGuidToHashStrategyVersion.clear();
    }
}
