/*
 * Checks that a stored file version can actually be restored. verify passes every block of the
 * version's block list through the shared RestoreTool into the caller's block handler, then
 * compares the checksum the tool reports for the whole file with the version's source checksum.
 * Directories, and files with an empty block list, pass without restoring anything. A null block
 * list, a missing or removed block, or a block checksum, compression or crypto failure fails the
 * file.
 */
package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.handler.BlockChecksumFailedException;
import com.renrilin.backup.handler.RestoreBlockHandler;
import com.renrilin.backup.handler.RestoreTool;
import com.renrilin.backup.manifest.ClientManifest2;
import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.restore.LegacyRestorableBlock;
import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.io.CompressionIOException;
import com.renrilin.io.Control;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.MathUtils;

import java.io.IOException;

public class RestoreVerifier {

    private static final Logger log = LoggerFactory.getLogger(RestoreVerifier.class);
    private final Control control;
    private final RestoreTool restoreTool;

    public RestoreVerifier(Control control, RestoreTool restoreTool) {
        this.control = control;
        this.restoreTool = restoreTool;
    }

    /**
     * Return true if file's restore checksum decrypts OK.
     */
    public boolean verify(ClientManifest2 manifest, SecureBackupFile backupFile, Version version,
            FileHistory fileHistory, RestoreBlockHandler blockHandler) throws IOException {

        boolean ok = true;

        // skip directories
        if (!backupFile.isDirectory()) {

            // Runs for every non-directory file before the block list is fetched, so it also
            // happens when the method then returns early on a null or empty list.
            restoreTool.init();

            MD5Value fileSourceChecksum = version.getSourceChecksum();
            // The block list is taken for this version's timestamp, not the latest one.
            long[] blockList = fileHistory.getBlockList(version.getTimestamp());
            if (blockList == null) {
                log.warn("RestoreVerifier: NULL block list! " + backupFile + ", " + version);
                return false;
            }

            // An empty block list skips both the restore and the checksum comparison, leaving ok
            // true.
            if (blockList.length > 0) {

                try {
                    long start = System.currentTimeMillis();
                    long bytesRestored = 0;

                    for (int i = 0; i < blockList.length; i++) {
                        long blockNumber = blockList[i];

                        // Called once per block, before that block is looked up in the manifest.
                        control.check();

                        BackupData backupData = manifest.getBackupData(blockNumber);
                        // removed backup data is treated as not found
                        if (backupData == null || backupData.isRemoved()) {
                            log.warn("RestoreVerifier: Block NOT FOUND for blockNumber=" + blockNumber + ", " +
                                    backupFile + ", " + version);
                            ok = false;
                            break;
                        }

                        // The restored data goes to the caller's blockHandler. A
                        // BlockChecksumFailedException, CompressionIOException or CryptoException
                        // thrown here ends the loop and fails the file; any other IOException goes
                        // to the caller.
                        restoreTool.restoreBackupData(LegacyRestorableBlock.wrap(backupData), blockHandler, true);

                        bytesRestored += backupData.getSourceLength();

                        // Logs progress at i = 1000, 2000 and so on. Because bytesRestored and
                        // start are reset after each log, every rate after the first covers only
                        // the last 1000 blocks, for example blocks 1001 to 2000 over the time
                        // since the log at 1000.
                        if (i % 1000 == 0 && i > 0) {

                            long now = System.currentTimeMillis();
                            log.info("RestoreVerifier:   ... " + i + "/" + blockList.length +
                                    ", fileId=" + backupFile.getFileId() + ", rate=" +
                                    Formatter.getFileSizeStringAsBits((long) MathUtils.getRate(bytesRestored, (now - start)))
                                    + "ps");

                            bytesRestored = 0;
                            start = now;
                        }
                    }

                    // The whole-file checksum is compared only when every block was found and
                    // restored.
                    if (ok) {
                        ok = fileSourceChecksum.equals(restoreTool.getFileChecksum());
                    }

                } catch (BlockChecksumFailedException e) {
                    log.warn("RestoreVerifier: BlockChecksumFailedException! " + backupFile + ", " + version +
                            ", " + e);
                    ok = false;
                } catch (CompressionIOException e) {
                    DebugException d = new DebugException("RestoreVerifier: CompressionIOException! " + backupFile +
                            ", " + version + ", " + e, e);
                    log.warn(d.getMessage(), d);
                    ok = false;
                } catch (CryptoException e) {
                    DebugException d = new DebugException("RestoreVerifier: CryptoException! " + backupFile +
                            ", " + version + ", " + e, e);
                    log.warn(d.getMessage(), d);
                    ok = false;
                }
            }

        }
        return ok;
    }
}
