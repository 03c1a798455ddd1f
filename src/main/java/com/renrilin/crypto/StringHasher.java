package com.renrilin.crypto;

import com.renrilin.logging.Logger;
import com.renrilin.utils.Utf8;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * <p>
 * Methods to perform hashing operations on byte arrays, often used for hashing passwords. Hashers are configurable,
 * using instances of {@link SaltStrategy} along with {@link HashStrategy}.
 * </p>
 * 
 * @see HashStrategy
 * @see SaltStrategy
 */
public class StringHasher implements Serializable {

	private static final long serialVersionUID = 1686355972725139707L;

	public static final String ALGORITHM_SHA = "SHA-1";
	public static final String ALGORITHM_PBFDK2_SHA512 = "PBFDK2-SHA-512";
	public static final String ALGORITHM_SHA512 = "SHA-512";

	public static final StringHasher C42 = new StringHasher("C42 Hasher", ALGORITHM_SHA, HashStrategy.C42, SaltStrategy.buildC42(), 4242);

	private SaltStrategy saltStrategy;
	private HashStrategy hashStrategy;
	private int iterations;
	private final String name;
	private String algorithm = ALGORITHM_SHA;

	/**
	 * Returns true if a MessageDigest for the algorithm of this instance is available. Otherwise an error message is
	 * logged and false is returned.
	 *
	 * @param log to use in reporting any failure result.
	 * @return true if the digest algorithm exists.
	 */
	public boolean verifyMethodsExist(Logger log) {

		try {
			MessageDigest.getInstance(ALGORITHM_PBFDK2_SHA512.equals(algorithm) ? ALGORITHM_SHA512 : algorithm);
		} catch (NoSuchAlgorithmException e) {
			log.error("Unable to validate passwords or create password hashes. Missing library, MessageDigest.getInstance(\"" + algorithm + "\").");
			return false;
		}

		return true;
	}

	public static String logPassword(String password) {
		return "****";
	}

	public StringHasher(String name, String algorithm, HashStrategy hashStrategy, SaltStrategy saltStrategy, int iterations) {
		this.name = name;
		setAlgorithm(algorithm);
		setHashStrategy(hashStrategy);
		setSaltStrategy(saltStrategy);
		setIterations(iterations);
	}
	
	public void setAlgorithm(String algorithm) {
		if (!ALGORITHM_SHA.equals(algorithm) && !"MD5".equals(algorithm) && !ALGORITHM_SHA512.equals(algorithm) && !ALGORITHM_PBFDK2_SHA512.equals(algorithm))
			throw new IllegalArgumentException("Algorithm is not currently supported: " + algorithm);
		this.algorithm = algorithm;
	}

	public void setSaltStrategy(SaltStrategy strategy) {
		saltStrategy = strategy;
	}

	public void setHashStrategy(HashStrategy strategy) {
		hashStrategy = strategy;
	}

	public byte[] getSalt(String hashSalt) {
		return saltStrategy.extractSalt(hashSalt);
	}

	public void setIterations(int iters) {
		iterations = iters;
	}

	/**
	 * Returns true if the given hash is valid according to the {@link HashStrategy} of this instance.
	 * 
	 * @param hashSalt
	 *            the hash to check.
	 * @return true if the given hash is valid.
	 */
	public boolean isValidHash(String hashSalt) {
		return hashStrategy.isValidHash(hashSalt);
	}

	/**
	 * <p>
	 * Returns a new password hash of the given cleartext password, using the given salt. Mirrors
	 * {@link #hashPassword(byte[], byte[])}.
	 * </p>
	 * 
	 * <p>
	 * Always uses {@link Utf8} to convert the given string to bytes.
	 * </p>
	 * 
	 * @param password
	 *            cleartext password to be hashed.
	 * @param salt
	 *            to be used in the hash.
	 * @return the hash of the given password.
	 */
	public String hashPassword(String password, byte[] salt) {
		return hashPassword(Utf8.getBytes(password), salt);
	}

	/**
	 * <p>
	 * Returns a new password hash of the given cleartext password, using the given salt, which may be fetched by
	 * {@link #getSalt(String)}. The result is finalized without appending the salt.
	 * </p>
	 * 
	 * @param password
	 *            cleartext password to be hashed.
	 * @param salt
	 *            to be used in the hash.
	 * @return the hash of the given password.
	 */
	public String hashPassword(byte[] password, byte[] salt) {
		if (password == null) {
			throw new IllegalArgumentException("Unable to create password hash. The password is null.");
		}

		// yes, the password can be zero-length
		// however, if it is, we can return null and not imply a security err on the user's part
		if (password.length == 0) {
			return null;
		}

		byte[] bSalt = SaltStrategy.EMPTY_BYTE_ARRAY;
		if (salt != null) {
			bSalt = salt;
		}

		try {
			byte[] hash = hashStrategy.hash(password, bSalt, iterations);
			return hashStrategy.finalizePassword(hash);
		} catch (Throwable e) {
			throw new RuntimeException("Unable to get password hash for algorithm: " + algorithm, e);
		}
	}

	/**
	 * <p>
	 * Hashes the given cleartext string with a newly generated salt.
	 * </p>
	 * <p>
	 * Always uses only {@link Utf8} to convert the given string to bytes.
	 * </p>
	 * <p>
	 * Mirrors {@link #hash(byte[])} but using String arguments instead of byte arrays.
	 * </p>
	 *
	 * @param password
	 *            cleartext string, a password, secret key, or other object to be hashed.
	 * @return the hash of the given password.
	 */
	public String hash(String password) {
		return hash(Utf8.getBytes(password));
	}

	/**
	 * <p>
	 * Hashes the given cleartext bytes with a salt generated by the {@link SaltStrategy} of this instance.
	 * </p>
	 * <p>
	 * Mirrors {@link #hash(String)} but using byte arrays instead of String arguments.
	 * </p>
	 * 
	 * @param password
	 *            cleartext bytes, a password, secret key, or other object to be hashed.
	 * @return the hash of the given password.
	 */
	public String hash(byte[] password) {
		byte[] bSalt = saltStrategy.generateSalt();
		return hash(password, bSalt);
	}

	/**
	 * <p>
	 * Returns a new hash of the given cleartext password, using the given salt. Mirrors {@link #hash(byte[], byte[])}.
	 * </p>
	 * 
	 * <p>
	 * Always uses {@link Utf8} to convert the given string to bytes.
	 * </p>
	 * 
	 * @param password
	 *            cleartext password to be hashed.
	 * @param salt
	 *            to be used in the hash.
	 * @return the hash of the given password.
	 */
	public String hash(String password, byte[] salt) {
		return hash(Utf8.getBytes(password), salt);
	}

	/**
	 * <p>
	 * Returns a new hash of the given cleartext password, using the given salt, which may be fetched by
	 * {@link #getSalt(String)}. The result is finalized together with the salt.
	 * </p>
	 * 
	 * @param password
	 *            cleartext password to be hashed.
	 * @param salt
	 *            to be used in the hash.
	 * @return the hash of the given password.
	 */
	public String hash(byte[] password, byte[] salt) {
		if (password == null) {
			throw new IllegalArgumentException("Unable to create password hash. The password is null.");
		}

		// yes, the password can be zero-length
		// however, if it is, we can return null and not imply a security err on the user's part
		if (password.length == 0) {
			return null;
		}

		byte[] bSalt = SaltStrategy.EMPTY_BYTE_ARRAY;
		if (salt != null) {
			bSalt = salt;
		}

		try {
			byte[] hash = hashStrategy.hash(password, bSalt, iterations);
			return hashStrategy.finalize(hash, bSalt);
		} catch (Throwable e) {
			throw new RuntimeException("Unable to get password hash for algorithm: " + algorithm, e);
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
