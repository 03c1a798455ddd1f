/*
 * Reads and restores POSIX owner, group and mode for files. getMetadata fills a LinuxMetadataV1
 * from lstat and returns null when lstat returns null. applyMetadata takes Linux metadata and sets
 * ownership, then the mode. When a non-root process would clear the owner-write bit, it can put
 * off the mode change to a second call. Mac metadata is passed to the AppleDouble attribute
 * handling, and any other type is only logged.
 */
package com.renrilin.os.linux.metadata;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.file.FileStat;
import com.renrilin.os.mac.metadata.MacMetadataHandler;
import com.renrilin.os.mac.metadata.MacMetadataV1;
import com.renrilin.os.metadata.AMetadata;
import com.renrilin.os.metadata.AMetadataHandler;
import com.renrilin.os.metadata.MetadataItem;
import com.renrilin.os.posix.PosixFileCommands;
import com.renrilin.os.posix.PosixProcessCommands;

import java.io.File;

import jtux.UFile;

public class LinuxMetadataHandler extends AMetadataHandler {

    private static final Logger log = LoggerFactory.getLogger(LinuxMetadataHandler.class);

    public AMetadata getMetadata(File file) throws Exception {
        LinuxMetadataV1 meta = new LinuxMetadataV1();
        // lstat rather than stat, so a symlink's own owner and mode are recorded and not those of
        // its target.
        UFile.s_stat stat = PosixFileCommands.lstat(file);

        if (null == stat) {
            return null;
        }

        meta.setUid(stat.st_uid);
        meta.setGid(stat.st_gid);
        meta.setMode(stat.st_mode);

        return meta;
    }

    public void applyMetadata(MetadataItem item) throws Exception {
        File file = item.getOutputFile();
        AMetadata metadata = item.getMetadata();
        if (metadata instanceof LinuxMetadataV1) {
            // The item is marked applied before any work; only the deferral path below sets it
            // back to false.
            item.setApplied(true);

            LinuxMetadataV1 linuxMetadata = (LinuxMetadataV1) metadata;
            // Ownership is set on both the first and the deferred call, and lchown changes a
            // symlink itself rather than its target.
            PosixFileCommands.lchown(file, linuxMetadata.getUid(), linuxMetadata.getGid());
            // Symlinks get no chmod; only their ownership is restored.
            if (item.getFileType() != FileStat.Type.SYMLINK) {
                if (!item.isDeferred()) {
                    // If we're unable to write to this file wait and write at the end.
                    if (!PosixFileCommands.isUserWritable(linuxMetadata.getMode())) {
                        // Defer permissions when not running as root and the user writable flag is off
                        if (PosixProcessCommands.getuid() > 0) {
                            // Non-root (uid above 0) and a mode without the owner-write bit: the
                            // item is flagged unapplied and deferred, and the method returns
                            // before chmod. Root, uid 0, falls through and applies the mode at
                            // once.
                            item.setApplied(false);
                            item.setDeferred(true);
                            return;
                        }
                    }
                } else {
                    // On the deferred call the flag is cleared before chmod, so the item is not
                    // put off a second time.
                    item.setDeferred(false);
                }
                PosixFileCommands.chmod(file, linuxMetadata.getMode());
            }
        } else if (metadata instanceof MacMetadataV1) {
            // The applied flag is not set on this branch, unlike the Linux branch.
            MacMetadataV1 macMetadata = (MacMetadataV1) metadata;

            //Do to some mac only things.
            MacMetadataHandler.addAttributesToAppleDouble(file, macMetadata);
        }
        else {
            // Only traced; the item stays unapplied and no error is raised.
            log.trace("Unsupported metadata type for file=" + file + ", metadata=" + metadata);
        }
    }
}
