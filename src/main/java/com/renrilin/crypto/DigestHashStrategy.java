package com.renrilin.crypto;

import com.renrilin.utils.Base64;

/**
 * Writes a hash as "{algorithm}" followed by base64(hash + salt), the form that {@link StandardSaltStrategy} reads the
 * salt from.
 */
public class DigestHashStrategy extends HashStrategy {

    private static final long serialVersionUID = 5064223374581447170L;

    public DigestHashStrategy(String algorithm) {
        super(algorithm);
    }

    @Override
    public String finalizePassword(byte[] hash) {
        return finalize(hash, SaltStrategy.EMPTY_BYTE_ARRAY);
    }

    @Override
    public String finalize(byte[] hash, byte[] salt) {
        byte[] hashSalt = new byte[hash.length + salt.length];
        System.arraycopy(hash, 0, hashSalt, 0, hash.length);
        System.arraycopy(salt, 0, hashSalt, hash.length, salt.length);
        return "{" + getAlgorithm() + "}" + Base64.encodeWithoutWhitespace(hashSalt);
    }

    @Override
    public boolean isValidHash(String hashSalt) {
        return extractAlgorithm(hashSalt) != null && Base64.isValid(hashSalt.substring(hashSalt.indexOf('}') + 1));
    }

    /**
     * @return the algorithm named between the leading braces of the hash, or null when it names none.
     */
    public String extractAlgorithm(String hashSalt) {
        if (hashSalt == null || !hashSalt.startsWith("{") || hashSalt.indexOf('}') < 2) {
            return null;
        }
        return hashSalt.substring(1, hashSalt.indexOf('}'));
    }
}
