/*
 * AES-256 in CBC mode built directly on Bouncy Castle, with optional PKCS7 padding and the fixed
 * IV from AES256. One encrypting and one decrypting BufferedBlockCipher are created and
 * initialised once, then reused for every call. Every encrypt and decrypt overload ends in the
 * six-argument doCrypt, which runs processBytes followed by doFinal. Each cipher is locked on its
 * own object, so encryptions serialise with each other, decryptions do the same, and the two
 * directions can run in parallel.
 */
package com.renrilin.crypto;

import java.nio.ByteBuffer;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.AESFastEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class AES256Bouncy implements ICipherPair {
    private final BufferedBlockCipher encCipher;
    private final BufferedBlockCipher decCipher;

    public AES256Bouncy(byte[] key) {
        this(key, true);
    }

    public AES256Bouncy(byte[] key, boolean padding) {
        assert key != null;

        // The key is always sized for 256 bits, whatever length the caller passes.
        key = CipherPair.getSizedKey(key, AES256.KEYLEN_256_BIT, true);

        try {
            ParametersWithIV keyAndIV = new ParametersWithIV(new KeyParameter(key), AES256.IV.getIV());
            CBCBlockCipher wrappedEncCipher = new CBCBlockCipher(new AESFastEngine());
            CBCBlockCipher wrappedDecCipher = new CBCBlockCipher(new AESFastEngine());
            if (padding) {
                encCipher = new PaddedBufferedBlockCipher(wrappedEncCipher, new PKCS7Padding());
                decCipher = new PaddedBufferedBlockCipher(wrappedDecCipher, new PKCS7Padding());
            } else {
                encCipher = new BufferedBlockCipher(wrappedEncCipher);
                decCipher = new BufferedBlockCipher(wrappedDecCipher);
            }

            // Initialised once only: Bouncy Castle's doFinal resets the cipher to this state, so
            // the same key and IV apply to every later call.
            encCipher.init(true, keyAndIV);
            decCipher.init(false, keyAndIV);
        } catch (Exception e) {
            throw new RuntimeException("AES 256 CRYPTO ERROR: ", e);
        }
    }

    @Override
    public byte[] encrypt(byte[] data) throws CryptoException {
        return doCrypt(encCipher, data, 0, data.length);
    }

    @Override
    public byte[] encrypt(byte[] data, int dataOffset, int dataLen) throws CryptoException {
        return doCrypt(encCipher, data, dataOffset, dataLen);
    }

    @Override
    public int encrypt(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws CryptoException {
        return doCrypt(encCipher, input, inputOffset, inputLen, output, outputOffset);
    }

    @Override
    public int encrypt(ByteBuffer input, ByteBuffer output) throws CryptoException {
        // Needs array-backed buffers, because it reads array() and adds arrayOffset plus position.
        // The input position is not advanced, while the output position is.
        int numBytes = doCrypt(encCipher, input.array(), input.arrayOffset() + input.position(), input.remaining(), output.array(), output.arrayOffset() + output.position());

        output.position(numBytes + output.position());

        return numBytes;
    }

    @Override
    public int getEncryptOutputSize(int inputLen) {
        synchronized (encCipher) {
            // Locks like doCrypt, because getOutputSize reads the cipher's internal buffer state.
            return encCipher.getOutputSize(inputLen);
        }
    }

    @Override
    public byte[] decrypt(byte[] data) throws CryptoException {
        return doCrypt(decCipher, data, 0, data.length);
    }

    @Override
    public byte[] decrypt(byte[] data, int dataOffset, int dataLen) throws CryptoException {
        return doCrypt(decCipher, data, dataOffset, dataLen);
    }

    public int decrypt(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws CryptoException {
        return doCrypt(decCipher, input, inputOffset, inputLen, output, outputOffset);
    }

    @Override
    public int decrypt(ByteBuffer input, ByteBuffer output) throws CryptoException {
        int numBytes = doCrypt(decCipher, input.array(), input.arrayOffset() + input.position(), input.remaining(), output.array(), output.arrayOffset() + output.position());

        output.position(numBytes + output.position());

        return numBytes;
    }

    @Override
    public int getDecryptOutputSize(int inputLen) {
        synchronized (decCipher) {
            return decCipher.getOutputSize(inputLen);
        }
    }

    /**
     * Allocates the cipher's upper-bound output size, then trims the buffer to the bytes actually
     * written. With padding, decrypting 32 bytes allocates 32, but if the last block carries 12
     * pad bytes only 20 are returned.
     */
    private byte[] doCrypt(BufferedBlockCipher cipher, byte[] data, int dataOffset, int dataLen) throws CryptoException {
        synchronized (cipher) {
            byte[] output = new byte[cipher.getOutputSize(dataLen)];
            byte[] out;
            try {
                // The nested lock on the same cipher is reentrant, so this call doesn't block
                // against the outer synchronized block.
                int len = doCrypt(cipher, data, dataOffset, dataLen, output, 0);

                if (len < output.length) {
                    out = new byte[len];
                    if (len > 0) {
                        System.arraycopy(output, 0, out, 0, len);
                    }
                } else {
                    out = output;
                }
            } catch (CryptoException ce) {
                throw ce;
            } catch (Exception e) {
                throw new CryptoException("CRYPTO ERROR:", e);
            }

            return out;
        }
    }

    private int doCrypt(BufferedBlockCipher cipher, byte[] data, int dataOffset, int dataLen, byte[] output, int outputOffset) throws CryptoException {
        synchronized (cipher) {
            try {
                int len = cipher.processBytes(data, dataOffset, dataLen, output, outputOffset);

                // doFinal writes its tail after the bytes processBytes already produced. It is
                // also where a wrong pad or a partial block fails, and that failure surfaces as
                // CryptoException.
                len += cipher.doFinal(output, outputOffset + len);

                return len;
            } catch (Exception e) {
                throw new CryptoException("CRYPTO ERROR:", e);
            }
        }
    }

    @Override
    public int getKeySizeInBits() {
        return AES256.KEYLEN_256_BIT;
    }
}
