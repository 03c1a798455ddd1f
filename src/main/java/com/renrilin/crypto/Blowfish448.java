package com.renrilin.crypto;

import com.renrilin.crypto.blowfishj.BlowfishCBCWithPadding;

import java.nio.ByteBuffer;

/**
 * Blowfish with a key of up to 448 bits, in CBC mode with padding. A longer key is cut to the key size.
 */
public class Blowfish448 implements ICipherPair {
    public static final int KEYLEN_448_BIT = 448;

    private static final byte[] IV = new byte[8];

    private final int keySizeInBits;
    private final BlowfishCBCWithPadding encCipher;
    private final BlowfishCBCWithPadding decCipher;

    public Blowfish448(byte[] key) {
        this(key, KEYLEN_448_BIT);
    }

    public Blowfish448(byte[] key, int keySizeInBits) {
        if (keySizeInBits > KEYLEN_448_BIT) {
            throw new RuntimeException("Blowfish Invalid keySizeInBits=" + keySizeInBits);
        }
        this.keySizeInBits = keySizeInBits;
        key = CipherPair.getSizedKey(key, keySizeInBits, false);
        encCipher = new BlowfishCBCWithPadding(key, IV, true);
        decCipher = new BlowfishCBCWithPadding(key, IV, false);
    }

    @Override
    public byte[] encrypt(byte[] data) throws CryptoException {
        return encrypt(data, 0, data.length);
    }

    @Override
    public byte[] encrypt(byte[] input, int inputOffset, int inputLen) throws CryptoException {
        return doCrypt(encCipher, input, inputOffset, inputLen);
    }

    @Override
    public int encrypt(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws CryptoException {
        return encCipher.process(input, inputOffset, inputLen, output, outputOffset);
    }

    @Override
    public int encrypt(ByteBuffer input, ByteBuffer output) throws CryptoException {
        return doCrypt(encCipher, input, output);
    }

    @Override
    public int getEncryptOutputSize(int inputLen) {
        return encCipher.getOutputSize(inputLen);
    }

    @Override
    public byte[] decrypt(byte[] encData) throws CryptoException {
        return decrypt(encData, 0, encData.length);
    }

    @Override
    public byte[] decrypt(byte[] input, int inputOffset, int inputLen) throws CryptoException {
        return doCrypt(decCipher, input, inputOffset, inputLen);
    }

    @Override
    public int decrypt(ByteBuffer input, ByteBuffer output) throws CryptoException {
        return doCrypt(decCipher, input, output);
    }

    @Override
    public int getDecryptOutputSize(int inputLen) {
        return decCipher.getOutputSize(inputLen);
    }

    @Override
    public int getKeySizeInBits() {
        return keySizeInBits;
    }

    private static byte[] doCrypt(BlowfishCBCWithPadding cipher, byte[] input, int inputOffset, int inputLen) throws CryptoException {
        byte[] output = new byte[cipher.getOutputSize(inputLen)];
        int len = cipher.process(input, inputOffset, inputLen, output, 0);
        if (len < output.length) {
            byte[] out = new byte[len];
            System.arraycopy(output, 0, out, 0, len);
            return out;
        }
        return output;
    }

    /**
     * Consumes the input up to its limit and advances the output's position by the returned byte count.
     */
    private static int doCrypt(BlowfishCBCWithPadding cipher, ByteBuffer input, ByteBuffer output) throws CryptoException {
        int len = cipher.process(input.array(), input.arrayOffset() + input.position(), input.remaining(), output.array(),
                output.arrayOffset() + output.position());
        input.position(input.limit());
        output.position(output.position() + len);
        return len;
    }
}
