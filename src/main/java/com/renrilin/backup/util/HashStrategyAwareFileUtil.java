/*
 * Computes a file's plain checksum with FileUtility, then passes those raw bytes through
 * HashStrategyHandler with the backup's ciphers and id to get the source-file checksum value used
 * for that backup.
 */
package com.renrilin.backup.util;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupId;
import com.renrilin.backup.manifest.HashStrategyHandler;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.FileUtility;

import java.io.File;
import java.io.IOException;

public class HashStrategyAwareFileUtil {

	public static MD5Value generateFileChecksum(File file,BackupCiphers ciphers,BackupId backupId) throws IOException, CryptoException{
		return HashStrategyHandler.getSourceFileChecksum(FileUtility.generateFileChecksum(file).array(), ciphers, backupId);
	}
}
