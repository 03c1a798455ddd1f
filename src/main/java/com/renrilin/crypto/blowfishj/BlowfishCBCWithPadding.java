package com.renrilin.crypto.blowfishj;

import com.renrilin.crypto.CryptoException;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.BlowfishEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * Blowfish in CBC mode with PKCS#5 padding, for one direction. Every call handles a whole message, starting again from
 * the IV.
 */
public class BlowfishCBCWithPadding {
    private final BufferedBlockCipher cipher;

    /**
     * @param key 4 to 56 bytes
     * @param iv 8 bytes
     * @param encrypting true to encrypt, false to decrypt
     */
    public BlowfishCBCWithPadding(byte[] key, byte[] iv, boolean encrypting) {
        cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new BlowfishEngine()), new PKCS7Padding());
        cipher.init(encrypting, new ParametersWithIV(new KeyParameter(key), iv));
    }

    public synchronized int getOutputSize(int inputLen) {
        return cipher.getOutputSize(inputLen);
    }

    /**
     * @return the number of bytes written to output.
     * @throws InvalidPaddingException when decrypted data does not end in valid padding, as happens with a wrong key.
     */
    public synchronized int process(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws CryptoException {
        try {
            int len = cipher.processBytes(input, inputOffset, inputLen, output, outputOffset);
            return len + cipher.doFinal(output, outputOffset + len);
        } catch (InvalidCipherTextException e) {
            throw new InvalidPaddingException("Invalid padding: " + e.getMessage());
        } catch (RuntimeException e) {
            throw new CryptoException("CRYPTO ERROR:", e);
        } finally {
            cipher.reset();
        }
    }

    public static class InvalidPaddingException extends CryptoException {
        private static final long serialVersionUID = -1L;

        public InvalidPaddingException(String message) {
            super(message);
        }
    }
}
