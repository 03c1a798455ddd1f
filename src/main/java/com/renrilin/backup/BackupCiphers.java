/*
 * Maps one-byte cipher codes to cipher implementations and, for a single 448-bit data key, builds
 * one cipher pair per code on demand. The enum links each code byte to an ICipherPair class.
 * getCipherPair instantiates that class through its byte-array constructor and caches the result
 * per code, so later calls reuse the same pair. Static helpers name the code used for enterprise,
 * high and low consumer settings and the V2 protocol default.
 */
package com.renrilin.backup;

import com.renrilin.crypto.AES128;
import com.renrilin.crypto.AES256Bouncy;
import com.renrilin.crypto.AES256RandomIV;
import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.Blowfish448;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.exception.DebugRuntimeException;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class BackupCiphers {


    private final DataKey dataKey;
    private final Map<CipherCode, ICipherPair> pairs = new HashMap<CipherCode, ICipherPair>();

    public static enum CipherCode {
        NO_ENCRYPTION(0, null), BLOWFISH_128(1, Blowfish128.class), BLOWFISH_448(2, Blowfish448.class), AES_128(3, AES128.class), AES_256(
				4, AES256Bouncy.class), AES_256_RAN_IV(5, AES256RandomIV.class);

        /**
         * Stored as a byte; the values 0 to 5 fit without loss.
         */
        private final byte code;
        /**
         * Null for NO_ENCRYPTION, which makes getCipherPair return null for that code.
         */
        private final Class<? extends ICipherPair> clazz;

        private CipherCode(int code, Class<? extends ICipherPair> clazz) {
            this.code = (byte) code;
            this.clazz = clazz;
        }

        public static CipherCode fromCode(byte code) {
			if (code == NO_ENCRYPTION.code) {
				return NO_ENCRYPTION;
			} else if (code == BLOWFISH_128.code) {
				return BLOWFISH_128;
			} else if (code == BLOWFISH_448.code) {
				return BLOWFISH_448;
			} else if (code == AES_128.code) {
				return AES_128;
			} else if (code == AES_256.code) {
				return AES_256;
			} else if (code == AES_256_RAN_IV.code) {
				return AES_256_RAN_IV;
			} else {
				// Any byte outside 0 to 5 throws; for example, fromCode((byte) 9) fails here.
				throw new RuntimeException("Invalid BackupCiphers.CipherCode code=" + code);
			}
		}

		public static CipherCode fromCipherPair(ICipherPair pair) {
			Class<? extends ICipherPair> clz = pair.getClass();
			// Compares exact runtime classes, so a subclass of a listed cipher matches nothing and
			// throws, and NO_ENCRYPTION can never be returned here.
			if (clz.equals(BLOWFISH_128.clazz)) {
				return BLOWFISH_128;
			} else if (clz.equals(BLOWFISH_448.clazz)) {
				return BLOWFISH_448;
			} else if (clz.equals(AES_128.clazz)) {
				return AES_128;
			} else if (clz.equals(AES_256.clazz)) {
				return AES_256;
			} else if (clz.equals(AES_256_RAN_IV.clazz)) {
				return AES_256_RAN_IV;
			} else {
				throw new RuntimeException("Invalid BackupCiphers.CipherCode pair=" + pair);
			}
		}

		public byte getCode() {
            return code;
        }

        private Class<? extends ICipherPair> getClazz() {
            return clazz;
        }
    }

    public BackupCiphers(DataKey dataKey) {
        byte[] bytes = dataKey.array();
        // Requires exactly 56 bytes, since 56 * 8 = 448; a 32-byte key gives 256 and is rejected.
        if (bytes.length * 8 != 448) {
            throw new DebugRuntimeException("privateKey is not 448 bits! dataKey=" + dataKey + ", " + this);
        }

        this.dataKey = dataKey;
    }

    public DataKey getDataKey() {
        return dataKey;
    }

    /**
     * Synchronized so that concurrent callers share one map and each pair is created at most once.
     */
    public synchronized ICipherPair getCipherPair(CipherCode cipherCode) {
        ICipherPair pair = pairs.get(cipherCode);
        if (pair == null) {
            Class<? extends ICipherPair> clazz = cipherCode.getClazz();
            if (clazz != null) {
                try {
                    Constructor<? extends ICipherPair> constructor = clazz.getConstructor(byte[].class);
                    // The key bytes go to the cipher's public byte[] constructor; a class without
                    // one fails here, and the reflective exception is wrapped in a
                    // RuntimeException.
                    pair = constructor.newInstance(new Object[] { dataKey.array() });
                    pairs.put(cipherCode, pair);
                } catch (Exception e) {
                    throw new RuntimeException("Exception creating cipher pair for cipherCode=" + cipherCode + ", " + e,
                            e);
                }
            }
        }

        // For NO_ENCRYPTION nothing is built or cached, and null is returned.
        return pair;
    }

	public static CipherCode getCipherCodeEnterprise() {
		return CipherCode.AES_256_RAN_IV;
	}

	public static CipherCode getCipherCodeConsumerHigh() {
		return CipherCode.BLOWFISH_448;
	}

	public static CipherCode getCipherCodeConsumerLow() {
		return CipherCode.BLOWFISH_128;
	}

	/**
	 * Returns default CipherCode that will be used if there is no CipherCode given in the backup protocol (protocolVer=V2).
	 * @return default CipherCode for use where no other CipherCode is present.
	 */
	public static CipherCode getUnspecifiedV2EngineDefaultCipherCode() {
		return CipherCode.AES_256;
	}

}
