/*
 * Checks a version's block list against the source blocks checksum stored with that version. It
 * feeds each block's source strong checksum, in block-list order, into one MD5 and compares the
 * digest with the stored value. Checksums already held in goodBlocks are used directly; any other
 * block is read from the manifest's block archive and fails the file if it is missing or removed.
 */
package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.manifest.BackupBlock;
import com.renrilin.backup.manifest.ClientManifest2;
import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.MultiBlockArchive;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.Control;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.ByteArray;
import com.twmacinta.util.MD5;

import gnu.trove.map.hash.TLongObjectHashMap;

import java.io.IOException;

public class SourceChecksumVerifier {

    private static final Logger log = LoggerFactory.getLogger(SourceChecksumVerifier.class);
    private final Control control;

    public SourceChecksumVerifier(Control control) {
        this.control = control;
    }

    public boolean verify(ClientManifest2 manifest, SecureBackupFile backupFile, Version version,
            FileHistory fileHistory, TLongObjectHashMap<byte[]> goodBlocks) throws IOException {

        boolean ok = true;

        // skip directories
        if (!backupFile.isDirectory()) {

            // check version checksum of the given version, not the latest one
            VersionData versionData = fileHistory.getVersionData(version.getTimestamp());
            // Missing version data, a null or NULL-valued source blocks checksum, or a null or
            // empty block list each leave ok true, so such a file passes unchecked.
            if (versionData != null) {

                MD5Value sourceBlocksChecksum = versionData.getSourceBlocksChecksum();
                // no check without a source blocks checksum
                if (sourceBlocksChecksum != null &&
                        !ByteArray.equals(MD5Value.NULL, sourceBlocksChecksum.array())) {

                    MultiBlockArchive ba = manifest.getBlockArchive();
                    // The digest depends on the order of the blocks, so two swapped blocks make
                    // the comparison fail even when every block is present.
                    MD5 md5 = new MD5();
                    long[] blockList = fileHistory.getBlockList(version.getTimestamp());
                    if (blockList != null && blockList.length > 0) {
                        for (int i = 0; i < blockList.length; i++) {
                            long blockNumber = blockList[i];

                            control.check();

                            // A null here, whether the block is absent from goodBlocks or mapped
                            // to null, falls back to the archive lookup.
                            byte[] blockStrongChecksum = goodBlocks.get(blockNumber);
                            if (blockStrongChecksum == null) {
                                BackupBlock block = ba.getBackupBlock(blockNumber);
                                // a removed block is treated as not found
                                if (block == null || block.isRemoved()) {
                                    log.warn("SourceChecksumVerifier: Block NOT FOUND for blockNumber=" +
                                            blockNumber + ", " + backupFile + ", " + version);
                                    ok = false;
                                    break;
                                }

                                blockStrongChecksum = block.getSourceStrongChecksum().array();
                            }
                            md5.update(blockStrongChecksum);
                        }

                        if (ok) {
                            // Reached only if every block was found; a missing or removed block
                            // leaves ok false without any comparison.
                            ok = sourceBlocksChecksum.equals(md5.getValue());
                        }
                    }
                }
            }
        }
        return ok;
    }
}
