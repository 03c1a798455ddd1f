package com.renrilin.crypto;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * An {@link ICipherPair} made of two initialized JCE ciphers, one for each direction. Each call is a complete
 * operation, so the ciphers are back at their initial state (key and IV) after it.
 */
public class CipherPair implements ICipherPair {
    private final int keySizeInBits;
    private Cipher encCipher;
    private Cipher decCipher;

    protected CipherPair(int keySizeInBits) {
        this.keySizeInBits = keySizeInBits;
    }

    public CipherPair(Cipher encCipher, Cipher decCipher, int keySizeInBits) {
        this(keySizeInBits);
        setCiphers(encCipher, decCipher);
    }

    protected void setCiphers(Cipher encCipher, Cipher decCipher) {
        this.encCipher = encCipher;
        this.decCipher = decCipher;
    }

    protected static Cipher initCipher(String transformation, int mode, SecretKey key, IvParameterSpec iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(mode, key, iv);
        return cipher;
    }

    /**
     * @return the key cut to the key size of this pair, or padded with zeros up to it.
     */
    protected byte[] getSizedKey(byte[] key) {
        return getSizedKey(key, keySizeInBits, true);
    }

    /**
     * @return the first keySizeInBits bits of the key; a shorter key is padded with zeros when pad is true and
     *         returned as it is otherwise.
     */
    public static byte[] getSizedKey(byte[] key, int keySizeInBits, boolean pad) {
        int size = keySizeInBits / 8;
        if (key.length == size || (key.length < size && !pad)) {
            return key;
        }
        byte[] sized = new byte[size];
        System.arraycopy(key, 0, sized, 0, Math.min(size, key.length));
        return sized;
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
        synchronized (encCipher) {
            try {
                return encCipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
            } catch (GeneralSecurityException e) {
                throw new CryptoException("CRYPTO ERROR:", e);
            }
        }
    }

    @Override
    public int encrypt(ByteBuffer input, ByteBuffer output) throws CryptoException {
        return doCrypt(encCipher, input, output);
    }

    @Override
    public int getEncryptOutputSize(int inputLen) {
        synchronized (encCipher) {
            return encCipher.getOutputSize(inputLen);
        }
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
        synchronized (decCipher) {
            return decCipher.getOutputSize(inputLen);
        }
    }

    @Override
    public int getKeySizeInBits() {
        return keySizeInBits;
    }

    private static byte[] doCrypt(Cipher cipher, byte[] input, int inputOffset, int inputLen) throws CryptoException {
        synchronized (cipher) {
            try {
                return cipher.doFinal(input, inputOffset, inputLen);
            } catch (GeneralSecurityException e) {
                throw new CryptoException("CRYPTO ERROR:", e);
            }
        }
    }

    /**
     * Consumes the input up to its limit and advances the output's position by the returned byte count.
     */
    private static int doCrypt(Cipher cipher, ByteBuffer input, ByteBuffer output) throws CryptoException {
        synchronized (cipher) {
            try {
                return cipher.doFinal(input, output);
            } catch (GeneralSecurityException e) {
                throw new CryptoException("CRYPTO ERROR:", e);
            }
        }
    }
}
