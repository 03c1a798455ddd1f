/*
 * AES through the JCE Cipher API. A key size of at most 256 bits is used, with optional padding
 * and a fixed IV shared by every instance. The constructors chain down to the four-argument one,
 * which builds an encrypting and a decrypting Cipher and hands both to CipherPair.
 */
package com.renrilin.crypto;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES256 extends CipherPair {
    public static final int KEYLEN_256_BIT = 256;

    /**
     * A static, constant IV: every instance with the same key and transformation produces the same
     * ciphertext for the same input; AES256Bouncy reuses these bytes.
     */
    protected static final IvParameterSpec IV =
            new IvParameterSpec(new byte[] { 0x79, 0x5C, 0x56, 0x33, (byte) 0x99, 0x59, (byte) 0xA3, (byte) 0xFE, 0x2f, 0x33, 0x2f, (byte) 0xAE, (byte) 0xFD, (byte) 0x95,
                    (byte) 0x81, (byte) 0x8C });

    public AES256( byte[] key ) {
        this(key, true);
    }

    public AES256( byte[] key, boolean padding ) {
        this(key, KEYLEN_256_BIT, padding);
    }

    protected AES256( byte[] key, int keySizeInBits ) {
        this(key, keySizeInBits, true);
    }

    protected AES256( byte[] key, int keySizeInBits, boolean padding ) {
        super(keySizeInBits);

        assert key != null;

        // Only sizes above 256 are rejected here; this is how AES128 gets its 128-bit variant.
        if (keySizeInBits > KEYLEN_256_BIT) {
            throw new RuntimeException("AES Invalid keySizeInBits=" + keySizeInBits);
        }

        key = getSizedKey(key);

        try {
            // The padding flag selects between the padded and unpadded SymmetricAlgorithm entries,
            // which supply both the key algorithm name and the transformation string.
            SymmetricAlgorithm algorithm = padding ? SymmetricAlgorithm.AES : SymmetricAlgorithm.AES_NOPAD;
            SecretKey skey = new SecretKeySpec(key, algorithm.algorithmName());
            String transformation = algorithm.transformation();
            Cipher encCipher = initCipher(transformation, Cipher.ENCRYPT_MODE, skey, IV);
            Cipher decCipher = initCipher(transformation, Cipher.DECRYPT_MODE, skey, IV);

            super.setCiphers(encCipher, decCipher);
        } catch (Exception e) {
            // Any provider or key error becomes an unchecked exception, so the constructor
            // declares no checked exceptions.
            throw new RuntimeException("AES CRYPTO ERROR: ", e);
        }
    }
}
