package com.renrilin.crypto;

import java.security.Security;

/**
 * Lifts the limit on cipher key lengths.
 */
public class CryptoPermissions {

    /**
     * Selects the unlimited JCE policy. It takes effect when the policy has not been read yet in this process.
     */
    public static void removeCryptoRestrictions() {
        Security.setProperty("crypto.policy", "unlimited");
    }
}
