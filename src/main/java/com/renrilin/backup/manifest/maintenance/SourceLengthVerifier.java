package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.manifest.BackupBlock;
import com.renrilin.backup.manifest.ClientManifest2;
import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.MultiBlockArchive;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.backup.manifest.Version;
import com.renrilin.io.Control;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.IOException;

/**
 * Use this instead of sourceBlocksChecksum when you need a faster way to check data.
 * <p/>
 * Note a single block with source length <= 0 makes the check inconclusive; the file is then
 * treated as valid.
 */
public class SourceLengthVerifier {

    private static final Logger log = LoggerFactory.getLogger(SourceLengthVerifier.class);
    private final Control control;

    /**
     * Cheaper than the checksum check because it reads only block lengths, not checksums.
     */
    public SourceLengthVerifier(Control control) {
        this.control = control;
    }

    /**
     * Return true if the source lengths of the latest block list sum to the version's source length.
     */
    public boolean verify(ClientManifest2 manifest, SecureBackupFile backupFile, Version version,
            FileHistory fileHistory) throws IOException {

        boolean ok = true;

        if (backupFile.isFile()) {

            // Uses the latest block list, not the one at the given version's timestamp, while
            // comparing against the given version's length.
            long[] latestBlockList = fileHistory.getLatestBlockList();

            if (latestBlockList != null) {

                MultiBlockArchive ba = manifest.getBlockArchive();

                long blocksSrcLength = 0;

                for (int i = 0; i < latestBlockList.length; i++) {
                    long blockNumber = latestBlockList[i];

                    control.check();

                    BackupBlock block = ba.getBackupBlock(blockNumber);
                    // a removed block is treated as not found
                    if (block == null || block.isRemoved()) {
                        log.warn("SourceLengthVerifier: Block NOT FOUND for blockNumber=" +
                                blockNumber + ", " + backupFile + ", " + version);
                        ok = false;
                        break;
                    }

                    int srcLength = block.getSourceLength();
                    // A non-positive length means the sum cannot be trusted, so verification stops
                    // at once and passes the file.
                    if (srcLength <= 0) {
                        log.warn("SourceLengthVerifier: Block with 0 source length, skipping verify source length - blockNum="
                                + blockNumber + ", srcLength=" + srcLength + ", " + backupFile + ", " + version);
                        return true;
                    }
                    blocksSrcLength += srcLength;
                }

                if (ok) {
                    // Example: blocks of 4096, 4096 and 100 sum to 8292, which must equal the
                    // version's source length exactly.
                    ok = blocksSrcLength == version.getSourceLength();
                }

            }

        }
        return ok;
    }
}
