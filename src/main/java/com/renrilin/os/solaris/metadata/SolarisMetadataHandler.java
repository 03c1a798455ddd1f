/*
 * Records a file's owner, group and mode with lstat into a SolarisMetadataV1 and later writes them
 * back onto an item's output file. On the first apply call, a mode without user write permission
 * defers the item when the process isn't root. On a later call with the deferred flag set, the
 * flag is cleared and ownership and mode are applied. Mac metadata is written into an AppleDouble
 * file, and any other type is only logged.
 */
package com.renrilin.os.solaris.metadata;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.mac.metadata.MacMetadataHandler;
import com.renrilin.os.mac.metadata.MacMetadataV1;
import com.renrilin.os.metadata.AMetadata;
import com.renrilin.os.metadata.AMetadataHandler;
import com.renrilin.os.metadata.MetadataItem;
import com.renrilin.os.posix.PosixFileCommands;
import com.renrilin.os.posix.PosixProcessCommands;

import java.io.File;

import jtux.UFile;

public class SolarisMetadataHandler extends AMetadataHandler {
    private static final Logger log = LoggerFactory.getLogger(SolarisMetadataHandler.class);

    @Override 
    public AMetadata getMetadata(File file) throws Exception {
        SolarisMetadataV1 meta = new SolarisMetadataV1();

        // lstat describes a symlink itself rather than its target, so the stored mode can later
        // mark the item as a symlink.
        UFile.s_stat stat = PosixFileCommands.lstat(file);
        // When lstat yields no stat, no metadata is produced for the file.
        if (stat == null)
            return null;

        meta.setUid(stat.st_uid);
        meta.setGid(stat.st_gid);
        meta.setMode(stat.st_mode);

        return meta;
    }

    @Override public void applyMetadata(MetadataItem item) throws Exception {
        File file = item.getOutputFile();
        AMetadata metadata = item.getMetadata();

        if (metadata instanceof SolarisMetadataV1) {
            SolarisMetadataV1 solarisMetadata = (SolarisMetadataV1) metadata;
            // Marked applied up front; the deferral branch below resets this before returning.
            item.setApplied(true);

            if (!item.isDeferred()) {
                if (!PosixFileCommands.isUserWritable(solarisMetadata.getMode())) {
                    // uid 0 is root, so a root process skips deferral and applies a read-only mode
                    // at once.
                    if (PosixProcessCommands.getuid() > 0) { //assume that we've got permission if running as root
                        //this file should be deferred until later
                        item.setApplied(false);
                        item.setDeferred(true);
                        return;
                    }
                }
            } else {
                // Second pass: the deferral is cleared and ownership and mode are applied whatever
                // the mode says.
                item.setDeferred(false);
            }

            PosixFileCommands.lchown(file, solarisMetadata.getUid(), solarisMetadata.getGid());
            // Symlinks get ownership through lchown but no chmod, which would follow the link.
            if (!solarisMetadata.isSymlink()) {
                PosixFileCommands.chmod(file, solarisMetadata.getMode());
            }
        } else if (metadata instanceof MacMetadataV1) {
            MacMetadataV1 macMetadata = (MacMetadataV1) metadata;
            // This path leaves the item's applied and deferred flags unchanged.
            MacMetadataHandler.addAttributesToAppleDouble(file, macMetadata);
        } else {
            log.trace("Unsupported metadata type for file=" + file + ", metadata=" + metadata);
        }
    }
}
