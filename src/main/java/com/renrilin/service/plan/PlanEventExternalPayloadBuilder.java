/*
 * Turns a PlanEventExternalPayloadInfo and the plan's archive spec into a
 * PlanEventExternalPayload. It reads the optional source file, encrypts the event path with the
 * plan's cipher, and computes SHA-256 and MD5 checksums through the plan's hash strategy. When
 * source bytes exist, it also adds one block holding them zlib-compressed and then encrypted.
 * Every method is static and keeps no state; buildPayload is the entry point, and each private
 * helper wraps a single hashing, compression or encryption call.
 */
package com.renrilin.service.plan;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.manifest.BaseArchiveHashStrategyHandler;
import com.renrilin.backup.manifest.BlockType;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.SHA256Value;
import com.renrilin.io.CompressUtility;
import com.renrilin.io.FileUtility;
import com.renrilin.plan.PlanArchiveSpec;
import com.renrilin.plan.planevent.PlanEventExternalPayload;
import com.renrilin.plan.planevent.PlanEventExternalPayloadBlock;
import com.renrilin.plan.planevent.PlanEventExternalPayloadInfo;
import com.renrilin.sha.SHA256;
import com.renrilin.transport.FileType;
import com.renrilin.utils.Time;
import com.renrilin.utils.Utf8;
import com.google.common.base.Preconditions;
import com.twmacinta.util.MD5;

import java.nio.ByteBuffer;

public class PlanEventExternalPayloadBuilder {

    public static PlanEventExternalPayload buildPayload(PlanArchiveSpec planArchiveSpec, PlanEventExternalPayloadInfo info) throws Exception {

        // src file is optional.
        byte[] srcData = null;
        if (info.getSourceFile() != null) {
            srcData = FileUtility.readBytes(info.getSourceFile().getAbsolutePath());
        }

        Preconditions.checkNotNull(planArchiveSpec);
        Preconditions.checkNotNull(info);

        // A FILE event must have a non-empty source. Other file types may have none, and then no
        // block is added.
        if (info.getFileType() == FileType.FILE) {
            Preconditions.checkArgument(srcData != null && srcData.length > 0);
        }

        // The cipher pair is looked up by the spec's cipher code; the same pair encrypts the path
        // here and the block data in buildPayloadBlock.
        BackupCiphers backupCiphers = planArchiveSpec.getBackupCiphers();
        BackupCiphers.CipherCode planCipherCode = planArchiveSpec.getCipherCode();
        ICipherPair planCipher = backupCiphers.getCipherPair(planCipherCode);
        int archiveHashStrategy = planArchiveSpec.getArchiveHashStrategy();

        // Holds the plain UTF-8 path bytes. Encryption happens only in the argument to
        // withEncryptedPath, and these plain bytes are also the checksum input when there is no
        // source.
        byte[] encryptedPath = Utf8.getBytes(info.getEventPath());

        PlanEventExternalPayload.Builder builder = new PlanEventExternalPayload.Builder();

        builder.withEventUid(info.getEventUid());

        builder.withFileId(info.getFileId());
        builder.withParentFileId(info.getParentFileId());
        builder.withPlanUid(info.getPlanUid());
        builder.withUserUid(info.getUserUid());
        builder.withDeviceGuid(info.getDeviceGuid());

        builder.withFileType(info.getFileType());
        builder.withEncryptedPathType(planCipherCode);
        builder.withEncryptedPath(planCipher.encrypt(encryptedPath));

        // Both timestamps come from the clock at build time, not from the source file, and are two
        // separate reads.
        builder.withVersionTimestamp(Time.getNowInMillis());
        builder.withSourceLastMod(Time.getNowInMillis());
        // The length is 0 when no source file was given.
        builder.withSourceLength(srcData != null ? srcData.length : 0L);
        
        // Without source data the checksums are taken over the path bytes.
        byte[] checksumData = srcData != null ? srcData : encryptedPath;
        builder.withSourceChecksumSHA256(fileSha256(checksumData, backupCiphers, archiveHashStrategy));
        builder.withSourceChecksumMD5(fileMd5(checksumData, backupCiphers, archiveHashStrategy));
        
        // Without source data the payload carries checksums but no block.
        if (srcData != null) {
            builder.withPayloadBlock(buildPayloadBlock(srcData, planCipher, backupCiphers, archiveHashStrategy));
        }

        PlanEventExternalPayload result = builder.build();

        return result;
    }

    /**
     * Records two checksums: one over the original bytes through the hash strategy, and a plain
     * MD5 over the stored form after compression and encryption. This lets both the source and the
     * stored bytes be checked.
     */
    private static PlanEventExternalPayloadBlock buildPayloadBlock(
            byte[] srcData, 
            ICipherPair planCipher, 
            BackupCiphers backupCiphers, 
            int archiveHashStrategy) throws Exception {

        PlanEventExternalPayloadBlock.Builder builder = new PlanEventExternalPayloadBlock.Builder();

        builder.withSourceLength(srcData.length);
        builder.withSourceChecksum(sourceBlockMd5(srcData, backupCiphers, archiveHashStrategy));

        // Compress + Encrypt
        byte[] blockData = encrypt(compress(srcData), planCipher);
        // The block type starts from zero, then gets the zlib flag and the cipher code derived
        // from the same cipher pair. This matches the order of work above: the data is compressed
        // first and encrypted second, since encrypted bytes would not compress.
        byte blockType = BlockType.setCipherCode(BlockType.setCompressZlib((byte) 0x00),
                BackupCiphers.CipherCode.fromCipherPair(planCipher));

        builder.withBlockType(blockType);
        // The block length is the stored size after compression and encryption, while sourceLength
        // is the original size.
        builder.withBlockLength(blockData.length);
        builder.withBlockChecksum(storageBlockMd5(blockData));
        builder.withBlockData(blockData);

        PlanEventExternalPayloadBlock result = builder.build();

        return result;
    }
    
    /**
     * The raw SHA-256 of the bytes is passed to the hash strategy handler, which derives the
     * returned value from it, the plan's ciphers and the strategy number.
     */
    private static SHA256Value fileSha256(byte[] bytes, BackupCiphers backupCiphers, int archiveHashStrategy) throws CryptoException {
        return BaseArchiveHashStrategyHandler.generateSrcFileChecksum(SHA256.generateChecksum(bytes), backupCiphers, archiveHashStrategy);
    }

    /**
     * Same pattern as fileSha256 but with an MD5 digest and the handler's legacy source checksum.
     */
    private static MD5Value fileMd5(byte[] bytes, BackupCiphers backupCiphers, int archiveHashStrategy) throws CryptoException {
        return BaseArchiveHashStrategyHandler.generateLegacySrcFileChecksum(MD5.generateChecksum(bytes), backupCiphers, archiveHashStrategy);
    }
    
    /**
     * Unlike the two file checksums, here the handler receives the data itself, wrapped in a
     * buffer, rather than a ready digest.
     */
    private static MD5Value sourceBlockMd5(byte[] srcData, BackupCiphers backupCiphers, int archiveHashStrategy) throws CryptoException {
        return BaseArchiveHashStrategyHandler.generateSrcBlockChecksum(ByteBuffer.wrap(srcData), backupCiphers, archiveHashStrategy);
    }

    /**
     * A plain MD5 of the stored bytes, with no strategy or cipher involved.
     */
    private static MD5Value storageBlockMd5(byte[] blockData) {
        return new MD5Value(MD5.generateChecksum(blockData));
    }

    /**
     * Uses best-compression zlib, which is the compression the block type flag declares.
     */
    private static byte[] compress(byte[] srcData) throws Exception {
        return CompressUtility.compressZlibWithBestCompressionToArray(ByteBuffer.wrap(srcData));
    }

    private static byte[] encrypt(byte[] srcData, ICipherPair cipherPair) throws Exception {
        return cipherPair.encrypt(srcData);
    }
}
