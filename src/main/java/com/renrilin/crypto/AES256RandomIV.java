/*
 * AES-256 CBC with PKCS7 padding through Bouncy Castle, with a fresh random IV for every
 * encryption. The IV is written as the first 16 bytes of the output, and decryption reads it back
 * from the same place. So output is always 16 bytes longer than the padded ciphertext, and input
 * to decrypt must start with the IV. Both ciphers are re-initialised for each operation under
 * their own lock and reset afterwards.
 */
package com.renrilin.crypto;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.AESFastEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class AES256RandomIV implements ICipherPair {
    private static final int IV_LENGTH = 16;
    /**
     * Each instance has its own random source, used only to draw IVs.
     */
    private final SecureRandom secureRandom = SecureRandomUtil.getNewInstance();

    private final BufferedBlockCipher encCipher;
    private final BufferedBlockCipher decCipher;
    private final KeyParameter key;

    public AES256RandomIV(byte[] keyBytes) {
        keyBytes = CipherPair.getSizedKey(keyBytes, AES256.KEYLEN_256_BIT, true);
        key = new KeyParameter(keyBytes);

        CBCBlockCipher wrappedEncCipher = new CBCBlockCipher(new AESFastEngine());
        CBCBlockCipher wrappedDecCipher = new CBCBlockCipher(new AESFastEngine());
        encCipher = new PaddedBufferedBlockCipher(wrappedEncCipher, new PKCS7Padding());
        decCipher = new PaddedBufferedBlockCipher(wrappedDecCipher, new PKCS7Padding());

        // This initial IV is never used for real data: doEncrypt and doDecrypt re-initialise with
        // the actual IV before each operation.
        encCipher.init(true, new ParametersWithIV(key, new byte[IV_LENGTH]));
        decCipher.init(false, new ParametersWithIV(key, new byte[IV_LENGTH]));
    }

    @Override
    public byte[] encrypt(byte[] data) throws CryptoException {
        return doEncrypt(data, 0, data.length);
    }

    @Override
    public byte[] encrypt(byte[] input, int inputOffset, int inputLen) throws CryptoException {
        return doEncrypt(input, inputOffset, inputLen);
    }

    @Override
    public int encrypt(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws CryptoException {
        return doEncrypt(input, inputOffset, inputLen, output, outputOffset);
    }

    @Override
    public int encrypt(ByteBuffer input, ByteBuffer output) throws CryptoException {
        // Needs array-backed buffers. The input position stays put, and the output position moves
        // past the IV and the ciphertext.
        int numBytes = doEncrypt(input.array(), input.arrayOffset() + input.position(), input.remaining(), output.array(), output.arrayOffset() + output.position());

        output.position(numBytes + output.position());

        return numBytes;
    }

    @Override
    public int getEncryptOutputSize(int inputLen) {
        synchronized (encCipher) {
            // The IV prefix is added to the padded length: 20 plaintext bytes pad to 32, so 48 is
            // returned.
            return IV_LENGTH + encCipher.getOutputSize(inputLen);
        }
    }

    @Override
    public byte[] decrypt(byte[] encData) throws CryptoException {
        return doDecrypt(encData, 0, encData.length);
    }

    @Override
    public byte[] decrypt(byte[] input, int inputOffset, int inputLen) throws CryptoException {
        return doDecrypt(input, inputOffset, inputLen);
    }

    @Override
    public int decrypt(ByteBuffer input, ByteBuffer output) throws CryptoException {
        int numBytes = doDecrypt(input.array(), input.arrayOffset() + input.position(), input.remaining(), output.array(), output.arrayOffset() + output.position());

        output.position(numBytes + output.position());

        return numBytes;
    }

    @Override
    public int getDecryptOutputSize(int inputLen) {
        synchronized (decCipher) {
            // The leading IV is subtracted first, since it never reaches the cipher: 48 input
            // bytes leave 32 of ciphertext.
            return decCipher.getOutputSize(inputLen - IV_LENGTH);
        }
    }

    @Override
    public int getKeySizeInBits() {
        return AES256.KEYLEN_256_BIT;
    }

    private byte[] doDecrypt(byte[] input, int inputOffset, int inputLen) throws CryptoException {
        int outputSize = getDecryptOutputSize(inputLen);
        byte[] output = new byte[outputSize];

        int len = doDecrypt(input, inputOffset, inputLen, output, 0);

        byte[] out;
        // Padding removal makes the result shorter than the bound. For example, 48 input bytes
        // give a 32-byte buffer, but if only 20 plaintext bytes come out they are copied to an
        // exact-size array.
        if (len < output.length) {
            out = new byte[len];
            if (len > 0) {
                System.arraycopy(output, 0, out, 0, len);
            }
        } else {
            out = output;
        }

        return out;
    }

    private int doDecrypt(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws CryptoException {
        // the IV is stored in front of the encrypted data
        byte[] iv = new byte[IV_LENGTH];
        System.arraycopy(input, inputOffset, iv, 0, IV_LENGTH);

        synchronized (decCipher) {
            try {
                // Re-initialising with the IV from the input is what lets each message carry its
                // own IV. The lock keeps a concurrent decryption from swapping the IV
                // mid-operation.
                decCipher.init(false, new ParametersWithIV(key, iv));
                // The ciphertext starts right after the IV and is 16 bytes shorter than the whole
                // input.
                return doCrypt(decCipher, input, inputOffset + IV_LENGTH, inputLen - IV_LENGTH, output, outputOffset);
            } catch (IllegalArgumentException e) {
                throw new CryptoException("CRYPTO ERROR:", e);
            }
        }
    }

    private byte[] doEncrypt(byte[] data, int inputOffset, int inputLen) throws CryptoException {
        synchronized (encCipher) {
            // Sized for the IV prefix plus the padded ciphertext, then trimmed to the length
            // actually written.
            byte[] output = new byte[IV_LENGTH + encCipher.getOutputSize(inputLen)];
            byte[] out;

            int len = doEncrypt(data, inputOffset, inputLen, output, 0);

            if (len < output.length) {
                out = new byte[len];
                if (len > 0) {
                    System.arraycopy(output, 0, out, 0, len);
                }
            } else {
                out = output;
            }

            return out;
        }
    }

    private int doEncrypt(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws CryptoException {
        int len;
        synchronized (encCipher) {
            byte[] iv = new byte[IV_LENGTH];
            // A new IV is drawn on each call, so encrypting the same plaintext twice gives
            // different output.
            secureRandom.nextBytes(iv);

            try {
                encCipher.init(true, new ParametersWithIV(key, iv));
                // The ciphertext is written after the reserved IV slot, and the returned length
                // counts that slot.
                len = doCrypt(encCipher, input, inputOffset, inputLen, output, outputOffset + IV_LENGTH) + IV_LENGTH;
                // The IV fills the front slot only after encryption succeeds.
                System.arraycopy(iv, 0, output, outputOffset, IV_LENGTH);
            } catch (IllegalArgumentException e) {
                throw new CryptoException("CRYPTO ERROR:", e);
            }
        }
        return len;
    }

    private int doCrypt(BufferedBlockCipher cipher, byte[] data, int dataOffset, int dataLen, byte[] output, int outputOffset) throws CryptoException {
        synchronized (cipher) {
            try {
                int len = cipher.processBytes(data, dataOffset, dataLen, output, outputOffset);

                len += cipher.doFinal(output, outputOffset + len);

                return len;
            } catch (Exception e) {
                throw new CryptoException("CRYPTO ERROR:", e);
            } finally {
                // The reset runs even after a failure, so no partial block stays buffered for the
                // next call. That next call re-initialises anyway.
                cipher.reset();
            }
        }
    }
}
