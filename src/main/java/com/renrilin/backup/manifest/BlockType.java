/*
 * Packs a block's type byte: the low four bits hold a cipher code, bit 4 is the compress/gzip flag
 * and bit 5 the zlib flag. Any negative type, including UNKNOWN_TYPE, reads as no flags set and
 * cipher code 0. The helpers return a new byte rather than changing state.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupCiphers.CipherCode;

public class BlockType {

	public static final byte UNKNOWN_TYPE = -1;

	// 0000 1111
	private static final byte ENCRYPTION_CODE_MASK = 0xF;

	/**
	 * GZIP shares COMPRESS's bit, so setCompress and setCompressGzip give identical results.
	 */
	public static final byte COMPRESS = 1 << 4;
	public static final byte GZIP = COMPRESS;
	public static final byte ZLIB = 1 << 5;

	public static final boolean isSet(byte type, short flag) {
		// Negative bytes, including UNKNOWN_TYPE, report every flag as unset.
		return (type > -1) ? ((type & flag) != 0) : false;
	}

	public static final byte setCompress(byte type) {
		return setFlag(type, COMPRESS);
	}

	public static final byte setCompressGzip(byte type) {
		return setFlag(type, GZIP);
	}

	public static final byte setCompressZlib(byte type) {
		return setFlag(type, ZLIB);
	}

	public static final boolean isCompressSet(byte type) {
		return isSet(type, COMPRESS) || isSet(type, ZLIB) || isSet(type, GZIP);
	}

	public static final boolean isGzipSet(byte type) {
		return isSet(type, GZIP);
	}

	public static final boolean isZlibSet(byte type) {
		return isSet(type, ZLIB);
	}

	public static final CipherCode getCipherCode(byte type) {
		int code = (type > -1) ? type & ENCRYPTION_CODE_MASK : 0;
		return CipherCode.fromCode((byte) code);
	}

	public static final byte setCipherCode(byte type, CipherCode cipherCode) {
		// Clears the low four bits, then ORs in the code; type 0x10 with code 3 becomes 0x13.
		return (byte) ((type & (~ENCRYPTION_CODE_MASK)) | cipherCode.getCode());
	}

	/**
	 * @return True if the cipher code in the type is anything other than NO_ENCRYPTION.
	 */
	public static final boolean isEncryptionEnabled(byte type) {
		CipherCode encryptionCode = getCipherCode(type);
		return encryptionCode != CipherCode.NO_ENCRYPTION;
	}

	public static final byte setFlag(byte type, short flag) {
		return changeFlag(type, flag, true);
	}

	public static final byte clearFlag(byte type, short flag) {
		return changeFlag(type, flag, false);
	}

	private static final byte changeFlag(byte type, short flag, boolean add) {
		if (add) {
			type |= flag;
		} else {
			// Inverts the flag within 15 bits and keeps the rest; clearing ZLIB (0x20) from 0x33
			// gives 0x13, and the compound assignment narrows the result back to a byte.
			type &= (flag ^ 0x7FFF);
		}
		return type;
	}

	/**
	 * Prints the powers of two from 1 to 16384 and the complement of the cipher mask, -16, in
	 * binary.
	 */
	public static void main(String[] args) {
		for (int i = 0; i < 15; i++) {
			System.out.println(i + ": " + (1 << i));
		}

		int mask = 0xf;
		int comp = ~mask;
		System.out.println("comp: " + comp + "; " + Integer.toBinaryString(comp));
	}

}
