package com.renrilin.backup.handler;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.manifest.BlockType;
import com.renrilin.backup.restore.LegacyRestorableBlock;
import com.renrilin.backup.restore.RestorableBlock;
import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.Blowfish448;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.blowfishj.BlowfishCBCWithPadding;
import com.renrilin.io.CompressUtility;
import com.renrilin.io.CompressionIOException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.twmacinta.util.MD5;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Knows how to decrypt, decompress, and verify checksums of backup objects (in order).
 */
public final class RestoreTool<C> implements IRestoreTool<C> {

	private static final Logger log = LoggerFactory.getLogger(RestoreTool.class);

	private final String id;
	private final BlockRestoreTool blockRestoreTool;
	private final BackupCiphers ciphers;
	private final ChecksumHandler<C> fileChecksumHandler;

	/**
	 * Reused for every block, so restoreBackupData is not safe to run concurrently on one
	 * instance.
	 */
	private final MD5 backupBlockMd5 = new MD5();

	/**
	 * @param id identifier used in log messages and toString().
	 * @param blockRestoreTool The block restore tool that handles decryption/decompression.
	 * @param ciphers The ciphers this restore tool should use.
	 * @param fileChecksumHandler Tracks the checksum for the current file being recovered.
	 */
	RestoreTool(String id, BlockRestoreTool blockRestoreTool, BackupCiphers ciphers,
				ChecksumHandler<C> fileChecksumHandler) {
		this.id = id;
		this.blockRestoreTool = blockRestoreTool;
		this.ciphers = ciphers;
		this.fileChecksumHandler = fileChecksumHandler;
	}

	@Override
	public BackupCiphers getCiphers() {
		return ciphers;
	}

	/**
	 * Resets the file checksum handler.
	 */
	@Override
	public void init() {
		fileChecksumHandler.init();
	}

	private final void updateFileChecksum(ByteBuffer data) {
		fileChecksumHandler.updateFileChecksum(data.array(), data.position(), data.remaining());
	}

	/**
	 * Returns the implementation-defined checksum for the file.
	 */
	@Override
	public final C getFileChecksum() throws CryptoException {
		return fileChecksumHandler.getFileChecksum(ciphers);
	}

	/**
	 * Returns the checksum for the passed in (still encrypted/compressed) data buffer.
	 */
	private final MD5Value getBackupBlockMd5(ByteBuffer data) {
		backupBlockMd5.init();
		backupBlockMd5.update(data.array(), data.position(), data.remaining());
		return new MD5Value(backupBlockMd5.getValue());
	}

	/**
	 * Returns the checksum for the decrypted/decompressed version of the block,
	 * as computed by the fileChecksumHandler.
	 */
	public final MD5Value getSourceBlockMd5(ByteBuffer data) throws CryptoException {
		return fileChecksumHandler.generateSrcBlockChecksum(data, ciphers);
	}

	/**
	 * Restores a legacy BackupData block.
	 */
	public final ByteBuffer restoreBackupData(BackupData backupData, RestoreBlockHandler blockHandler,
											  boolean checksumFile) throws BlockChecksumFailedException, CryptoException,
																		   CompressionIOException, IOException {
		return restoreBackupData(LegacyRestorableBlock.wrap(backupData), blockHandler, checksumFile);
	}

	/**
	 * Restores the data for a block of data: decrypts, decompresses and verifies checksums.
	 */
	@Override
	public final ByteBuffer restoreBackupData(RestorableBlock backupData, RestoreBlockHandler blockHandler,
														 boolean checksumFile) throws BlockChecksumFailedException,
																					  CryptoException,
																					  CompressionIOException,
																					  IOException {
		ICipherPair cipher = null;
		final byte type = backupData.getType();
		final boolean compressed;
		final boolean encrypted;
		// Type -1 is treated as compressed and encrypted with the 128-bit cipher.
		if(type == -1) { // unknown block type
			if(finer()) {
				log.trace(msg("Unknown handler id, must use 128 bit cipher for " + backupData));
			}
			compressed = true;
			encrypted = true;
			cipher = ciphers.getCipherPair(BackupCiphers.CipherCode.BLOWFISH_128);
		} else {
			compressed = BlockType.isGzipSet(type) || BlockType.isZlibSet(type);
			encrypted = BlockType.isEncryptionEnabled(type);
			if (encrypted) {
				BackupCiphers.CipherCode cipherCode = BlockType.getCipherCode(type);
				cipher = ciphers.getCipherPair(cipherCode);
			}
		}
		ByteBuffer data = backupData.getDataBuffer();
		// The backup checksum covers the stored bytes, so it is skipped when the block is plain
		// and stored bytes equal the source.
		if(blockHandler != null && blockHandler.isValidateBackupChecksum() && (encrypted || compressed)) {
			MD5Value testBackupChecksum = getBackupBlockMd5(data);
			if(!backupData.getBackupChecksum().equals(testBackupChecksum)) {
				blockHandler.backupBlockChecksumFailed(backupData, testBackupChecksum);
			}
		}
		final ByteBuffer storedData = data;
		boolean retry = false;
		boolean retried = false;
		try {
			// Runs at most twice: once with the stated cipher, and once more with Blowfish 128 if
			// a Blowfish448 decrypt fails on padding or inflate.
			do {
				if (retry) {
					retried = true;
					retry = false;
				}
				try {
					if (encrypted) {
						// The result lives in the shared decrypt buffer; the original block buffer
						// is left unchanged.
						data = blockRestoreTool.decrypt(cipher, storedData.duplicate());
					}
					if (compressed) {
						data = uncompress(data);
					}
				} catch(BlowfishCBCWithPadding.InvalidPaddingException e) {
					// if we're trying to use a 448 cipher, try again with the 128 cipher if the padding doesn't look right
					if (encrypted && (cipher instanceof Blowfish448) && !retried) {
						log.debug(msg("InvalidPaddingException! Trying 128 bit cipher for " + backupData + ", " + e));
						retry = true;
						cipher = ciphers.getCipherPair(BackupCiphers.CipherCode.BLOWFISH_128);
					} else {
						throw e;
					}
				} catch(CompressionIOException e) {
					// if this is a Blowfish448 cipher, try once more with the 128 bit cipher
					if (encrypted && (cipher instanceof Blowfish448) && !retried) {
						retry = true;
						cipher = ciphers.getCipherPair(BackupCiphers.CipherCode.BLOWFISH_128);
					} else if(type == -1) {
						log.debug(msg("CompressionIOException! Trying 128 bit cipher for " + backupData + ", " + e));

						// unknown block type: the data may not have been compressed at all,
						// so check the source checksum without inflating
						MD5Value testSourceChecksum = getSourceBlockMd5(data);
						if (!backupData.getSourceStrongChecksum().equals(testSourceChecksum)) {
							throw e;
						} else {
							log.debug(msg("CompressionIOException! Matches without inflating! "
										  + backupData + ", " + e));
						}
					} else {
						throw e;
					}
				}
			} while (retry && !retried);
		} catch(CryptoException e) {
			if(blockHandler != null) {
				blockHandler.restoreDecryptFailed(backupData, e);
			}
			throw e;
		} catch(CompressionIOException e) {
			if(blockHandler != null) {
				blockHandler.restoreInflateFailed(backupData, e);
			}
			throw e;
		}
		if(blockHandler != null && blockHandler.isValidateSourceChecksum()) {
			MD5Value testSourceChecksum = getSourceBlockMd5(data);
			if(!backupData.getSourceStrongChecksum().equals(testSourceChecksum)) {
				boolean ok = false;
				// Only uncompressed blocks get the second attempt; data is replaced only on
				// success, and an error leaves the old value.
				if(!compressed) {
					try {
						// the data may be compressed even though the block type doesn't say so
						data = uncompress(data);
						testSourceChecksum = getSourceBlockMd5(data);
						if (backupData.getSourceStrongChecksum().equals(testSourceChecksum)) {
							ok = true;
						}
					} catch(Throwable e) {
						// ignore and report the checksum failure below
						log.debug(msg("Failed to uncompress potential LEGACY metadata! "
									  + backupData + ", " + e));
					}
				}
				if(!ok) {
					// A handler override that does not throw lets the mismatched data be returned.
					blockHandler.sourceBlockChecksumFailed(backupData, testSourceChecksum);
				}
			}
		}

		// Only verified or accepted data reaches the file digest, and always in call order.
		if (checksumFile) {
			updateFileChecksum(data);
		}
		return data;
	}

	/**
	 * Leaves the passed ByteBuffer untouched.
	 */
	private final ByteBuffer uncompress(ByteBuffer toUncompress) throws IOException {
		ByteBuffer result = null;
		if(CompressUtility.isGzip(toUncompress)) {
			try {
				// Gzip output is a new array, so unlike inflate it does not share the tool's
				// buffer.
				result = ByteBuffer.wrap(CompressUtility.decompressGzip(toUncompress.array(), toUncompress.position(), toUncompress.remaining()));
			} catch(CompressionIOException e) {
				log.warn(msg("CompressionIOException using GZIP unzip, trying inflate! " + e.getCause()));
			}
		}
		if(result == null) { // gzip failed or isn't gzip, so try inflater
			result = blockRestoreTool.inflate(toUncompress);
		}
		return result;
	}

	private final static boolean finer() {
		return log.isTraceEnabled();
	}

	private final String msg(String msg) {
		return msg + "; " + this;
	}

	@Override
	public String toString() {
		return "RestoreTool[" + id + "]";
	}

	/**
	 * Handles tracking the checksum for a given file and computing source block checksums.
	 */
	public interface ChecksumHandler<C> {
		public void init();
		public void updateFileChecksum(byte[] bytes, int position, int length);
		public C getFileChecksum(BackupCiphers ciphers) throws CryptoException;
		public MD5Value generateSrcBlockChecksum(ByteBuffer blockData, BackupCiphers ciphers)
																	throws CryptoException;
	}
}
