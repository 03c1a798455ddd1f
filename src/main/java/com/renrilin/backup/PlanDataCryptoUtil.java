/*
 * Converts plan data strings to and from encrypted bytes using the ciphers of a DataKey, treating
 * all text as UTF-8. Decryption picks a cipher pair by cipher code, and the byte overload only
 * maps the byte to a code first.
 */
package com.renrilin.backup;

import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.utils.Utf8;

public class PlanDataCryptoUtil {

	public static String decryptData(BackupCiphers.CipherCode cipherCode, byte[] encryptedData, DataKey key) throws CryptoException{
        String data;
        // With NO_ENCRYPTION the key is never touched, so the bytes are only UTF-8 decoded.
        if (cipherCode == BackupCiphers.CipherCode.NO_ENCRYPTION) {
            data = Utf8.newString(encryptedData);
        } else {
            data = Utf8.newString(key.getBackupCiphers().getCipherPair(cipherCode).decrypt(encryptedData));
        }
        return data;
	}
    
	public static String decryptData(byte encryptedDataCipherType, byte[] encryptedData, DataKey key) throws CryptoException{
        return decryptData(BackupCiphers.CipherCode.fromCode(encryptedDataCipherType), encryptedData, key);
	}
	
	/**
	 * Encryption has no NO_ENCRYPTION shortcut; the bytes always go through the cipher pair given.
	 */
	public static byte[] encryptData(String unencryptedData, ICipherPair cipher) throws CryptoException{
        return cipher.encrypt(Utf8.getBytes(unencryptedData));
	}
	
	public static byte[] encryptData(String unencryptedData, DataKey key, BackupCiphers.CipherCode cipherCode) throws CryptoException {
		return encryptData(unencryptedData, key.getBackupCiphers().getCipherPair(cipherCode));
	}
}
