package com.renrilin.crypto;

/**
 * Hashers for the password hashes kept on the client. C42V2 hashes a C42 password hash again with its own salt, in the
 * form "base64(hash):base64(salt)".
 */
public class ClientStringHasher {

    public static final StringHasher C42V2 = new StringHasher("C42V2 Hasher", StringHasher.ALGORITHM_SHA512,
            new HashStrategy(StringHasher.ALGORITHM_SHA512), SaltStrategy.buildC42(), 4242);

    /**
     * @param passwordHash a C42 password hash
     * @param storedHash the C42V2 hash kept on the client
     * @return true if the password hash, hashed with the salt of the stored hash, gives the stored hash.
     */
    public static boolean checkPassword(String passwordHash, String storedHash) {
        if (passwordHash == null || !C42V2.isValidHash(storedHash)) {
            return false;
        }
        return storedHash.equals(C42V2.hash(passwordHash, C42V2.getSalt(storedHash)));
    }
}
