package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.SHA256Value;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.sha.SHA256;
import com.twmacinta.util.MD5;

import java.nio.ByteBuffer;

/**
 * The strategy version selects how checksums are stored. Version 1 keeps the digest as computed.
 * Version 2 encrypts it with the archive's AES-256 cipher pair and hashes the ciphertext.
 */
public class BaseArchiveHashStrategyHandler {
	public static final int HASH_STRATEGY_V1 = 1; // Plain checksums.
	public static final int HASH_STRATEGY_V2 = 2; // Checksums encrypted and re-hashed.

	/**
	 * Default to the plain (not re-hashed) checksum style.
	 */
	public static final int DEFAULT_HASH_STRATEGY = HASH_STRATEGY_V1;

	protected static enum CHECKSUM_TYPE {
		SHA_256, MD5
	}

	/**
	 * Generate the src file checksum using the defined hash strategy version.
	 * 
	 * @param rollingDigest
	 * @param ciphers
	 * @param hashStrategyVersion
	 * @return SHA256Value
	 * @throws CryptoException
	 */
	public static SHA256Value generateSrcFileChecksum(byte[] rollingDigest, BackupCiphers ciphers,
														int hashStrategyVersion) throws CryptoException {
		// Any version other than V2, including an unknown one, yields the plain digest unchanged.
		if (hashStrategyVersion == HASH_STRATEGY_V2) {
			byte[] rehash = encryptAndRehash(rollingDigest, ciphers, CHECKSUM_TYPE.SHA_256);
			return new SHA256Value(rehash);

		}
		return new SHA256Value(rollingDigest);
	}

	/**
	 * Generate the src file legacy checksum using the defined hash strategy version.
	 * 
	 * @param rollingDigest
	 * @param ciphers
	 * @param hashStrategyVersion
	 * @return MD5Value
	 * @throws CryptoException
	 */
	public static MD5Value generateLegacySrcFileChecksum(byte[] rollingDigest, BackupCiphers ciphers,
															int hashStrategyVersion) throws CryptoException {
		if (hashStrategyVersion == HASH_STRATEGY_V2) {
			byte[] rehash = encryptAndRehash(rollingDigest, ciphers, CHECKSUM_TYPE.MD5);
			return new MD5Value(rehash);
		}
		return new MD5Value(rollingDigest);
	}

	/**
	 * Generate the src block checksum using the defined hash strategy version.
	 * 
	 * @param blockData
	 * @param ciphers
	 * @param hashStrategyVersion
	 * @return MD5Value
	 * @throws CryptoException
	 */
	public static MD5Value generateSrcBlockChecksum(ByteBuffer blockData, BackupCiphers ciphers,
													int hashStrategyVersion) throws CryptoException {
		// The MD5 of the block is always computed first. Under V2 those 16 bytes are then
		// encrypted and re-hashed with MD5 again.
		MD5Value initialValue = new MD5Value(MD5.generateChecksum(blockData));
		if (hashStrategyVersion == HASH_STRATEGY_V2) {
			byte[] rehash = encryptAndRehash(initialValue.array(), ciphers, CHECKSUM_TYPE.MD5);
			return new MD5Value(rehash);
		}
		return initialValue;
	}

	/**
	 * Attempt to encrypt and re-hash the original checksum data using the configured ciphers.
	 * 
	 * @param originalChecksumData
	 * @param ciphers
	 * @param type
	 * @return re-hashed checksum
	 * @throws CryptoException
	 */
	protected static byte[] encryptAndRehash(byte[] originalChecksumData, BackupCiphers ciphers,
												CHECKSUM_TYPE type) throws CryptoException {
		// Encrypt the file/block checksum...then re-hash the value
		ICipherPair cipher = getCipherPair(ciphers);
		// The buffer is sized by the cipher for this input length, so it can hold the whole
		// encrypted output.
		int outputSize = cipher.getEncryptOutputSize(originalChecksumData.length);
		ByteBuffer encryptBuffer = ByteBuffer.allocate(outputSize);
		// Encryption advances the position. Keeping the start position lets the hash below read
		// the ciphertext from its beginning.
		int pos = encryptBuffer.position();
		cipher.encrypt(ByteBuffer.wrap(originalChecksumData), encryptBuffer);

		// Force buffer position.
		encryptBuffer.position(pos);

		switch (type) {
			case SHA_256:
				// The result is 32 bytes for SHA-256 and 16 bytes for MD5, matching the value type
				// each caller wraps it in.
				return SHA256.generateChecksum(encryptBuffer);
			case MD5:
				return MD5.generateChecksum(encryptBuffer);
			default:
				// Reachable only if a CHECKSUM_TYPE constant is added without a case here.
				throw new DebugRuntimeException("Unknown checksum type = " + type);
		}
	}

	/**
	 * Using AES-256 CipherPair.
	 * 
	 * @param ciphers
	 * @return AES-256 CipherPair
	 */
	protected static ICipherPair getCipherPair(BackupCiphers ciphers) {
		return ciphers.getCipherPair(BackupCiphers.CipherCode.AES_256);
	}
}
