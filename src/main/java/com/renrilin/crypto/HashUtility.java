package com.renrilin.crypto;

import com.renrilin.messaging.MessageHeader;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Message authentication codes for message payloads: HMAC-SHA384 keyed by the session's MAC secret, cut to the
 * header's MAC length.
 */
public class HashUtility {
    private static final String HMAC_ALGORITHM = "HmacSHA384";

    public static byte[] generateMAC(byte[] secret, byte[] data) {
        try {
            Mac mac = Mac.getInstance(HMAC_ALGORITHM);
            mac.init(new SecretKeySpec(secret, HMAC_ALGORITHM));
            return Arrays.copyOf(mac.doFinal(data), MessageHeader.MAC_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Unable to generate MAC, " + e, e);
        }
    }

    public static boolean validateMAC(byte[] secret, byte[] data, byte[] mac) {
        return MessageDigest.isEqual(generateMAC(secret, data), mac);
    }
}
