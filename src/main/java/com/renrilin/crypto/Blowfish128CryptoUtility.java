package com.renrilin.crypto;

import com.renrilin.io.CompressUtility;
import com.renrilin.utils.ByteArray;

import java.io.IOException;
import java.util.HashMap;

public class Blowfish128CryptoUtility {

    //static cache for reuse of Blowfish instances per key
    private static BlowfishCache blowfishCache = new BlowfishCache();

    /**
     * Decrypt the given data and uncompress the result into an object.
     */
    public static Object decryptObject(byte[] key, byte[] bytesToDecrypt) throws IOException, ClassNotFoundException,
        CryptoException {
        return CompressUtility.uncompressObject(decrypt(key, bytesToDecrypt));
    }

    /**
     * Encrypt the given object's data, compressing it prior to encrypting.
     */
    public static byte[] encryptObject(byte[] key, Object objectToEncrypt) throws IOException, CryptoException {
        return encrypt(key, CompressUtility.compressObject(objectToEncrypt));
    }

    /**
     * Decrypt the given data.
     * 
     * @param key
     *        - array of bytes used to create the crypto key
     * @param bytesToDecrypt
     *        - an array of bytes of encrypted data
     * @return an array of bytes, which contain decrypted data
     * @throws CryptoException
     */
    public static byte[] decrypt(byte[] key, byte[] bytesToDecrypt) throws CryptoException {
        Blowfish128Crypto blowfish = blowfishCache.getInstance(key);
        return blowfish.decrypt(bytesToDecrypt);
    }

    /**
     * Get the output size based on the passed inputLen of decrypted data.
     * 
     * @param key
     *        - array of bytes used to create the crypto key
     * @param inputLen
     *        - length of encrypted data bytes to obtain a decrypted data size
     * @return the size of the ouput buffer required for a decryption operation
     * @throws CryptoException
     */
    public static int getDecryptOutputSize(byte[] key, int inputLen) throws CryptoException {
        Blowfish128Crypto blowfish = blowfishCache.getInstance(key);
        return blowfish.getDecryptOutputSize(inputLen);
    }

    /**
     * Encrypt the given data.
     * 
     * @param key
     *        - array of bytes used to create the crypto key
     * @param bytesToEncrypt
     *        - an array of bytes of data to encrypt
     * @return an array of bytes, which contain encrypted data
     * @throws CryptoException
     */
    public static byte[] encrypt(byte[] key, byte[] bytesToEncrypt) throws CryptoException {
        Blowfish128Crypto blowfish = blowfishCache.getInstance(key);
        return blowfish.encrypt(bytesToEncrypt);
    }

    /**
     * Get the output size based on the passed inputLen of data to encrypt.
     * 
     * @param key
     *        - array of bytes used to create the crypto key
     * @param inputLen
     *        - length of data bytes to obtain an encrypted data size
     * @return the size of the ouput buffer required for a encryption operation
     * @throws CryptoException
     */
    public static int getEncryptOutputSize(byte[] key, int inputLen) throws CryptoException {
        Blowfish128Crypto blowfish = blowfishCache.getInstance(key);
        return blowfish.getEncryptOutputSize(inputLen);
    }

    /**
     * Decrypt the given data and decompress the results.
     * 
     * @param bytes
     *        - data to be decrypted and decompressed
     * @return byte array of decrypted and decompressed data.
     * @throws CryptoException
     * @throws IOException
     */
    public static byte[] decryptAndUncompress(byte[] key, byte[] bytes) throws CryptoException, IOException {
        return CompressUtility.decompressGzip(decrypt(key, bytes));
    }

    /**
     * Compress the given data with gzip and encrypt the results.
     * 
     * @param bytes
     *        - data to process and encrypt
     * @return byte array of encrypted data
     * @throws CryptoException
     * @throws IOException
     */
    public static byte[] compressAndEncrypt(byte[] key, byte[] bytes) throws CryptoException, IOException {
        return encrypt(key, CompressUtility.compressGzip(bytes));
    }

    private static class BlowfishCache {
        private final HashMap<ByteArray, Blowfish128Crypto> cache = new HashMap<ByteArray, Blowfish128Crypto>();

        public synchronized Blowfish128Crypto getInstance(byte[] key) {
            ByteArray mapKey = new ByteArray(key);
            Blowfish128Crypto blowfish = this.cache.get(mapKey);
            if (blowfish == null) {
                blowfish = new Blowfish128Crypto(key);
                this.cache.put(mapKey, blowfish);
            }

            return blowfish;
        }
    }
}
