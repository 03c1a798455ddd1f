/*
 * Blowfish in CBC mode with PKCS5 padding through the JCE, using a fixed 8-byte IV for every
 * instance. A supplied key longer than 16 bytes is cut to its first 16 bytes, and a null key makes
 * the constructor generate a random 128-bit key. The resulting encrypt and decrypt ciphers are
 * handed to CipherPair.
 */
package com.renrilin.crypto;

import com.sun.crypto.provider.SunJCE;

import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Blowfish128Crypto extends CipherPair implements ICipherPair {

    public static final int KEYLEN_128_BIT = 128;

    private static final String BLOWFISH = "Blowfish";
    private static final String ALG_MODE_PADDING = "Blowfish/CBC/PKCS5Padding";
    private static final IvParameterSpec IV_PARAMETERS =
            new IvParameterSpec(new byte[] { (byte) 0x0C, (byte) 0x22, (byte) 0x38, (byte) 0x4E, (byte) 0x5A, (byte) 0x57, (byte) 0x41, (byte) 0x2B });

    public Blowfish128Crypto() {
        this(null);
    }

    public Blowfish128Crypto( byte[] key ) {
        super(KEYLEN_128_BIT);

        try {
            // Runs on every construction. Security.addProvider returns -1 without adding anything
            // when a provider of that name is already installed, so repeats do not stack.
            Security.addProvider(new SunJCE());
            SecretKey skey;

            if (key != null) {
                // max is 16 bytes. A 20-byte key keeps bytes 0 to 15, and a shorter key is passed
                // through unchanged.
                int max = KEYLEN_128_BIT / 8;
                if (key.length > max) {
                    byte[] tmp = new byte[max];
                    System.arraycopy(key, 0, tmp, 0, max);
                    key = tmp;
                }
                skey = new SecretKeySpec(key, BLOWFISH);
            } else {
                // The generated key is not kept in any field of this class; it lives only inside
                // the two ciphers built from it.
                KeyGenerator kgen = KeyGenerator.getInstance(BLOWFISH);
                kgen.init(KEYLEN_128_BIT);
                skey = kgen.generateKey();
            }
            Cipher encCipher = initCipher(ALG_MODE_PADDING, Cipher.ENCRYPT_MODE, skey, IV_PARAMETERS);
            Cipher decCipher = initCipher(ALG_MODE_PADDING, Cipher.DECRYPT_MODE, skey, IV_PARAMETERS);

            super.setCiphers(encCipher, decCipher);
        } catch (Exception e) {
            throw new RuntimeException("CRYPTO ERROR: ", e);
        }
    }
}
