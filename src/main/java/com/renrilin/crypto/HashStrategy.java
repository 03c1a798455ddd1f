package com.renrilin.crypto;

import com.renrilin.utils.Base64;
import com.renrilin.utils.LangUtils;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Defines how a password and its salt are hashed and how the result is written. The C42 form is
 * "base64(hash):base64(salt)", which {@link SaltStrategy.C42SaltStrategy} reads the salt from.
 */
public class HashStrategy implements Serializable {

    private static final long serialVersionUID = -3176128215736547826L;

    public static final HashStrategy C42 = new HashStrategy(StringHasher.ALGORITHM_SHA);

    private final String algorithm;

    /**
     * @param algorithm the MessageDigest algorithm, for example "SHA-1".
     */
    public HashStrategy(String algorithm) {
        this.algorithm = algorithm;
    }

    /**
     * Digests the salt followed by the password, then digests the result again until iterations digests are done.
     */
    public byte[] hash(byte[] password, byte[] salt, int iterations) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        digest.update(salt);
        byte[] hash = digest.digest(password);
        for (int i = 1; i < iterations; i++) {
            hash = digest.digest(hash);
        }
        return hash;
    }

    /**
     * @return the hash alone, encoded.
     */
    public String finalizePassword(byte[] hash) {
        return Base64.encodeWithoutWhitespace(hash);
    }

    /**
     * @return the hash together with its salt, encoded.
     */
    public String finalize(byte[] hash, byte[] salt) {
        return finalizePassword(hash) + ":" + Base64.encodeWithoutWhitespace(salt);
    }

    public boolean isValidHash(String hashSalt) {
        if (!LangUtils.hasValue(hashSalt)) {
            return false;
        }
        String[] hashSaltArray = hashSalt.split(":");
        return hashSaltArray.length == 2 && LangUtils.hasValue(hashSaltArray[0]) && LangUtils.hasValue(hashSaltArray[1])
                && Base64.isValid(hashSaltArray[0]) && Base64.isValid(hashSaltArray[1]);
    }

    protected String getAlgorithm() {
        return algorithm;
    }
}
