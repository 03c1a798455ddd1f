package com.renrilin.crypto;

import com.renrilin.utils.Base64;
import com.renrilin.utils.Base64DecodingException;
import com.renrilin.utils.LangUtils;

import java.io.Serializable;

/**
 * Defines an algorithm for generating and extracting salt from a given hash.
 */
public abstract class SaltStrategy implements Serializable {

	private static final long serialVersionUID = 2729973209996269634L;

	public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

	public static SaltStrategy buildC42() {
		return new C42SaltStrategy();
	}

	public static SaltStrategy buildNoSalt() {
		return new NoSaltStrategy();
	}

	/**
	 * Generates and returns 8 cryptographically-random bytes.
	 * 
	 * @return 8 cryptographically-random bytes.
	 */
	public byte[] generateSalt() {
		byte[] bSalt = new byte[8];
		SecureRandomUtil.nextBytes(bSalt);
		return bSalt;
	}

	/**
	 * Extracts (decodes) the salt from the given hash and returns the result. If no salt can be extracted, a
	 * zero-length byte array is returned.
	 * 
	 * @param hashSalt
	 *            Hash from which to extract the salt.
	 * @return the salt from hash.
	 */
	public abstract byte[] extractSalt(String hashSalt);

	// //////////////////////////////////////////////
	// Inner classes
	// //////////////////////////////////////////////

	public static class C42SaltStrategy extends SaltStrategy {

		private static final long serialVersionUID = 7241427244501989098L;

		@Override
		public byte[] extractSalt(String hashSalt) {
			if (LangUtils.hasValue(hashSalt)) {
				String[] hashSaltArray = hashSalt.split(":");
				if (hashSaltArray.length != 2 || !LangUtils.hasValue(hashSaltArray[0]) || !LangUtils.hasValue(hashSaltArray[1]) || !Base64.isValid(hashSaltArray[1])) {
					return EMPTY_BYTE_ARRAY;
				}
				try {
					return Base64.decode(hashSaltArray[1]);
				} catch (Base64DecodingException e) {
					throw new IllegalArgumentException(e);
				}
			} else {
				return EMPTY_BYTE_ARRAY;
			}
		}
	}

	public static class NoSaltStrategy extends SaltStrategy {

		private static final long serialVersionUID = 1413260935481822212L;

		@Override
		public byte[] extractSalt(String hashSalt) {
			return EMPTY_BYTE_ARRAY;
		}

		@Override
		public byte[] generateSalt() {
			return EMPTY_BYTE_ARRAY;
		}

	}

}
