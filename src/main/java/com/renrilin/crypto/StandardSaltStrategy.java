package com.renrilin.crypto;

import com.renrilin.utils.Base64;
import com.renrilin.utils.Base64DecodingException;
import com.renrilin.utils.LangUtils;

/**
 * Defines an algorithm for extracting salt from a given hash. The salt length depends on the hash algorithm, which
 * currently are MD5 and SHA-1.
 */
public class StandardSaltStrategy extends SaltStrategy {

	private static final long serialVersionUID = -4068760372018448448L;

	private final DigestHashStrategy hashStrategy;

	public StandardSaltStrategy(DigestHashStrategy hashStrategy) {
		this.hashStrategy = hashStrategy;
	}

	@Override
	public byte[] extractSalt(String hashSalt) {
		if (!LangUtils.hasValue(hashSalt)) {
			return SaltStrategy.EMPTY_BYTE_ARRAY;
		}

		/*
		 * Remove any leading algorithm (e.g.,"{MD5}"), then base64-decode the remaining portion.
		 */
		String value = hashSalt.replaceFirst("\\{.*\\}", "");
		byte[] hashSaltBytes;
		try {
			hashSaltBytes = Base64.decode(value);
		} catch (Base64DecodingException e) {
			throw new IllegalArgumentException(e);
		}

		/*
		 * Determine the algorithm, and save the number of salt bytes. This assumes that "hashSalt" consists of only the
		 * salt and the hash (e.g., no iteration count or other data appears before the salt).
		 */
		String alg = hashStrategy.extractAlgorithm(hashSalt);
		if (alg == null) {
			return SaltStrategy.EMPTY_BYTE_ARRAY;
		}
		int numBytes = 0;
		if ("MD5".equals(alg)) {
			numBytes = hashSaltBytes.length - 16;
		} else if ("SHA-1".equals(alg)) {
			numBytes = hashSaltBytes.length - 20;
		}

		if (numBytes <= 0)
			return EMPTY_BYTE_ARRAY;

		/*
		 * Create a new array for the salt and copy the salt bytes into it.
		 */
		byte[] saltBytes = new byte[numBytes];
		for (int i = hashSaltBytes.length - saltBytes.length; i < hashSaltBytes.length; i++) {
			saltBytes[i - (hashSaltBytes.length - saltBytes.length)] = hashSaltBytes[i];
		}

		return saltBytes;
	}
}
