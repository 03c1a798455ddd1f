package com.renrilin.backup.handler;

import static org.junit.jupiter.api.Assertions.*;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupCiphers.CipherCode;
import com.renrilin.backup.BackupId;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.manifest.BlockLookupCache;
import com.renrilin.backup.manifest.BlockType;
import com.renrilin.backup.manifest.IBlockLookupCacheDelegate;
import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.backup.save.BackupData;
import com.renrilin.backup.save.Duration;
import com.renrilin.backup.save.delta.BlockSizes;
import com.renrilin.backup.save.delta.DeltaBlockOutputStream;
import com.renrilin.backup.save.delta.DeltaBlockResult;
import com.renrilin.backup.save.delta.ExistingBlocks;
import com.renrilin.backup.save.delta.IDeltaBlockStreamHandler;
import com.renrilin.backup.save.delta.IDeltaBlocksContext;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.RollingChecksum;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.Deflater;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Backup blocks encrypted with the ciphers the backup hands out and restored through the restore
 * tool, and the delta stream matching moved blocks by their rolling checksums.
 */
class BlockCipherTest {

    private static final BackupId ID = new BackupId(11, 12);

    private static byte[] bytes(int length, long seed) {
        byte[] b = new byte[length];
        new Random(seed).nextBytes(b);
        return b;
    }

    private static MD5Value md5(ByteBuffer data) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(data.duplicate());
        return new MD5Value(md.digest());
    }

    private static final BackupCiphers CIPHERS = new DataKey(bytes(DataKey.KEY_LEN_IN_BYTES, 1)).getBackupCiphers();

    /** Encrypts the block as BackupHandler does and types it with the cipher code. */
    private static BackupData encryptedBlock(ICipherPair cipher, CipherCode typeCode, byte[] source) throws Exception {
        ByteBuffer enc = ByteBuffer.allocate(cipher.getEncryptOutputSize(source.length));
        int n = cipher.encrypt(ByteBuffer.wrap(source), enc);
        enc = ByteBuffer.wrap(Arrays.copyOf(enc.array(), n));
        byte type = BlockType.setCipherCode((byte) 0, typeCode);
        return new BackupData(1, source.length, RollingChecksum.calculate(source), md5(ByteBuffer.wrap(source)), (byte) 0,
            type, md5(enc), enc);
    }

    private static byte[] restore(BackupCiphers ciphers, BackupData block) throws Exception {
        RestoreTool<MD5Value> tool = ClientRestoreToolFactory.createLegacyRestoreTool("test", new BlockRestoreTool(), ciphers, ID);
        tool.init();
        ByteBuffer out = tool.restoreBackupData(block, new RestoreBlockHandler(true, true), true);
        byte[] restored = new byte[out.remaining()];
        out.duplicate().get(restored);
        assertEquals(md5(ByteBuffer.wrap(restored)), tool.getFileChecksum());
        return restored;
    }

    @Test
    void everyBlockCipherRestoresTheBlock() throws Exception {
        byte[] source = bytes(5000, 2);
        for (CipherCode code : CipherCode.values()) {
            if (code != CipherCode.NO_ENCRYPTION) {
                BackupData block = encryptedBlock(CIPHERS.getCipherPair(code), code, source);
                assertArrayEquals(source, restore(CIPHERS, block), code.toString());
            }
        }
    }

    @Test
    void wrongKeyOrTamperedBlockFailsToRestore() throws Exception {
        byte[] source = bytes(3000, 3);
        ICipherPair aes = CIPHERS.getCipherPair(CipherCode.AES_256);
        BackupCiphers other = new DataKey(bytes(DataKey.KEY_LEN_IN_BYTES, 4)).getBackupCiphers();
        assertThrows(CryptoException.class, () -> restore(other, encryptedBlock(aes, CipherCode.AES_256, source)));

        BackupData tampered = encryptedBlock(aes, CipherCode.AES_256, source);
        tampered.getDataBuffer().put(10, (byte) (tampered.getDataBuffer().get(10) ^ 1));
        assertThrows(BlockChecksumFailedException.class, () -> restore(CIPHERS, tampered));
    }

    @Test
    void blockOfTheOld128BitCipherRestoresUnderThe448BitType() throws Exception {
        byte[] source = bytes(2000, 5);
        BackupData block = encryptedBlock(CIPHERS.getCipherPair(CipherCode.BLOWFISH_128), CipherCode.BLOWFISH_448, source);
        assertArrayEquals(source, restore(CIPHERS, block));
    }

    @Test
    void compressedBlockOfThe128BitCipherRestoresWhenThe448BitDecryptGivesNoPaddingError() throws Exception {
        byte[] source = bytes(2000, 230); // the 448-bit cipher decrypts this one without a padding error
        Deflater deflater = new Deflater();
        deflater.setInput(source);
        deflater.finish();
        byte[] zipped = new byte[4000];
        BackupData block = encryptedBlock(CIPHERS.getCipherPair(CipherCode.BLOWFISH_128), CipherCode.BLOWFISH_448,
            Arrays.copyOf(zipped, deflater.deflate(zipped)));
        block = new BackupData(1, source.length, RollingChecksum.calculate(source), md5(ByteBuffer.wrap(source)), (byte) 0,
            BlockType.setCompressZlib(block.getType()), block.getBackupChecksum(), block.getDataBuffer());
        assertArrayEquals(source, restore(CIPHERS, block));
    }

    private long nextBlock;

    private DeltaBlockResult delta(BlockLookupCache cache, byte[] data, long[] previousBlocks) throws Exception {
        BlockSizes sizes = new BlockSizes();
        sizes.add(1024);
        Duration duration = new Duration();
        IDeltaBlocksContext context = new IDeltaBlocksContext() {
            public void check() {
            }

            public Object getData() {
                return null;
            }

            public Duration getDeltaDuration() {
                return duration;
            }
        };
        IDeltaBlockStreamHandler handler = new IDeltaBlockStreamHandler() {
            public long handleNewBlock(IDeltaBlocksContext c, byte[] buffer, int offset, SourceBlock block) {
                return nextBlock++;
            }

            public void handleExistingBlock(IDeltaBlocksContext c, long blockNum, long size) {
            }
        };
        DeltaBlockOutputStream out = new DeltaBlockOutputStream(cache, sizes, handler, context,
            new ExistingBlocks(cache, previousBlocks), true, null, CIPHERS, ID);
        out.write(data);
        return out.finish();
    }

    @Test
    void movedBlocksAreFoundByTheirRollingChecksum(@TempDir Path dir) throws Exception {
        BlockLookupCache cache = new BlockLookupCache(new IBlockLookupCacheDelegate() {
            public File getPath() {
                return dir.toFile();
            }

            public void checkOpen() {
            }

            public long getNumRecords() {
                return 0;
            }

            public SourceBlock getSourceBlock(long blockNum) {
                return null;
            }

            public SourceBlock getSourceBlockForRecordNum(long recordNum) {
                return null;
            }
        });
        byte[] original = bytes(3 * 1024, 6);
        DeltaBlockResult first = delta(cache, original, new long[0]);
        assertEquals(3, first.getDeltaStats().getNumNewBlocks());
        long[] blocks = first.getBlockNumbers().toArray();

        byte[] shifted = new byte[7 + original.length];
        System.arraycopy(original, 0, shifted, 7, original.length);
        DeltaBlockResult second = delta(cache, shifted, blocks);
        assertEquals(3, second.getDeltaStats().getNumExistingBlocks());
        assertEquals(7, second.getDeltaStats().getNumNewBytes());
        assertEquals(md5(ByteBuffer.wrap(shifted)), second.getSourceFileChecksum());

        DeltaBlockResult same = delta(cache, original, blocks);
        assertEquals(3, same.getDeltaStats().getOnTrackCount());
        assertEquals(0, same.getDeltaStats().getNumNewBlocks());
    }
}
