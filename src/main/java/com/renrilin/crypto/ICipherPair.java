package com.renrilin.crypto;

import java.nio.ByteBuffer;

/**
 * An encrypting and a decrypting side that share one key.
 *
 * The ByteBuffer methods read the input from its position to its limit and write the output at the output's position.
 */
public interface ICipherPair {

    byte[] encrypt(byte[] data) throws CryptoException;

    byte[] encrypt(byte[] input, int inputOffset, int inputLen) throws CryptoException;

    int encrypt(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws CryptoException;

    int encrypt(ByteBuffer input, ByteBuffer output) throws CryptoException;

    int getEncryptOutputSize(int inputLen);

    byte[] decrypt(byte[] encData) throws CryptoException;

    byte[] decrypt(byte[] input, int inputOffset, int inputLen) throws CryptoException;

    int decrypt(ByteBuffer input, ByteBuffer output) throws CryptoException;

    int getDecryptOutputSize(int inputLen);

    int getKeySizeInBits();
}
