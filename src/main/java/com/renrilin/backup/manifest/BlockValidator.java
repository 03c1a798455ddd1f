/*
 * Validates one BackupData block in two stages: an MD5 over the data buffer must match the stored
 * backup checksum, then, when a RestoreTool has been set, a trial restore through a
 * RestoreBlockHandler must succeed. Failures map to Result values. The MD5 and handler objects are
 * fields reused by every call.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.handler.BlockChecksumFailedException;
import com.renrilin.backup.handler.RestoreBlockHandler;
import com.renrilin.backup.handler.RestoreTool;
import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.CryptoException;
import com.renrilin.exception.DebugException;
import com.renrilin.io.CompressionIOException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.ByteArray;
import com.twmacinta.util.MD5;

import java.io.IOException;
import java.nio.ByteBuffer;

public class BlockValidator implements IBlockValidator {

	private static final Logger log = LoggerFactory.getLogger(BlockValidator.class);

	private final MD5 md5 = new MD5();
	private RestoreTool restoreTool;
	private final RestoreBlockHandler blockHandler = new RestoreBlockHandler(false, true);

	public void setRestoreTool(RestoreTool restoreTool) {
		this.restoreTool = restoreTool;
	}

	@Override
	public Result validate(BackupData backupData) throws IOException {

		// Corruption detection
		md5.init();
		// Hashes the whole backing array, not just the bytes between position and limit.
		md5.update(backupData.getDataBuffer().array());
		boolean valid = ByteArray.equals(backupData.getBackupChecksum().array(), md5.getValue());
		if (!valid) {
			return Result.BACKUP_CHECKSUM_FAILED;
		}

		Result result = Result.OK;
		if (restoreTool != null) {
			ByteBuffer buf = backupData.getDataBuffer();
			// The trial restore may move the buffer position, so it is saved here and restored in
			// finally.
			int originalPos = buf.position();
			try {
				restoreTool.restoreBackupData(backupData, blockHandler, false);
			} catch (BlockChecksumFailedException e) {
				log.info("BV:: BLOCK RESTORE CHECKSUM ERROR! " + e);
				result = Result.SOURCE_CHECKSUM_FAILED;
			} catch (CompressionIOException e) {
				log.info("BV:: BLOCK RESTORE COMPRESSION ERROR! " + backupData + ", " + e);
				result = Result.RESTORE_FAILED;
			} catch (CryptoException e) {
				log.info("BV:: BLOCK RESTORE CRYPTO ERROR! " + backupData + ", " + e);
				result = Result.RESTORE_FAILED;
			} catch (Exception e) {
				DebugException d = new DebugException("Exception validating block data! " + backupData + ", " + e, e);
				log.warn(d.getMessage(), d);
			} finally {
				buf.position(originalPos);
			}
		}
		return result;
	}

}
