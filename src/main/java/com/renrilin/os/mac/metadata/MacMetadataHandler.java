/*
 * Captures macOS file metadata into a MacMetadataV3 record and restores it onto an output file,
 * and creates hard links, device nodes and FIFOs from recorded metadata. getMetadata gathers
 * catalog info, lstat fields, extended attributes and ACL text; applyMetadata writes them back in
 * a fixed order ending with the BSD flags. Each Darwin step is skipped when the platform from
 * PlatformFactory is null, while catalog info and ACL handling still run. applyMetadata may return
 * early with the item marked deferred.
 */
package com.renrilin.os.mac.metadata;

import com.renrilin.jna.DarwinPlatform;
import com.renrilin.jna.PlatformException;
import com.renrilin.jna.PlatformFactory;
import com.renrilin.jna.types.DarwinStat;
import com.renrilin.jna.types.XAttrs;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.file.FileStat;
import com.renrilin.os.mac.acl.ACLUtil;
import com.renrilin.os.mac.appledouble.AppleDouble;
import com.renrilin.os.mac.io.FileManager;
import com.renrilin.os.mac.spotlight.Spotlight;
import com.renrilin.os.metadata.AMetadata;
import com.renrilin.os.metadata.AMetadataHandler;
import com.renrilin.os.metadata.MetadataItem;
import com.renrilin.os.metadata.ResourceFile;
import com.renrilin.os.posix.PosixFileCommands;
import com.renrilin.os.posix.PosixProcessCommands;

import java.io.File;
import java.nio.ByteBuffer;

public class MacMetadataHandler extends AMetadataHandler {

    private static final Logger log = LoggerFactory.getLogger(MacMetadataHandler.class);

    /**
     * May be null; every use below checks it first.
     */
    private final DarwinPlatform darwinPlatform;
    private final Spotlight spotlight;

    public MacMetadataHandler() {
        darwinPlatform = PlatformFactory.getDarwinPlatform();
        spotlight = Spotlight.getInstance();
    }

    /**
     * Accepts type codes 0 through 7 inclusive; negative values and values above 7 are
     * unsupported.
     */
    @Override
    public boolean isSupported(FileStat fileStat) {
        byte fileType = fileStat.getFileType();
        return (fileType >= 0 && fileType <= 7);
    }

    /**
     * Holds the spotlight object's lock while asking about the safe path, so concurrent calls on
     * it are serialized.
     */
    @Override
    public boolean isExcluded(FileStat fileStat) {
        boolean excluded;
        synchronized (spotlight) {
            excluded = spotlight.isExcludedFromBackup(fileStat.getSafePath());
        }
        if (excluded) return true;
        return false;
    }

    /**
     * Directories and files whose resource fork is empty get null, not an empty array.
     */
    @Override
    public ResourceFile[] getResourceFiles(File file) {
        ResourceFile[] metadataFiles = null;
        if (!file.isDirectory()) {
            ResourceForkFile resourceForkFile = ResourceForkFile.getInstance(file);
            if (resourceForkFile.length() > 0) {
                metadataFiles = new ResourceFile[] { resourceForkFile };
            }
        }
        return metadataFiles;
    }

    /**
     * Returns null when FileManager gives no catalog info. A null lstat leaves inode, flags, link
     * count and device id at their defaults, and ACL text is added even without the Darwin
     * platform.
     */
    @Override
    public AMetadata getMetadata(File file) throws Exception {
        MacMetadataV3 meta = new MacMetadataV3();
        FileManager.FSCatalogInfo info = FileManager.getInstance().getCatalogInfo(file);
        if (info != null) {
            meta.fromFSCatalogInfo(info);

            // Add unix metadata
            if (darwinPlatform != null) {
                String path = file.getPath();

                // Add additional metadata
                DarwinStat lstat = darwinPlatform.lstat(path);
                if (lstat != null) {
                    meta.setInode(lstat.getInode());
                    meta.setBsdFlags(lstat.getStFlags());
                    meta.setHardLinkCount(lstat.getHardLinkCount());
                    meta.setSpecialDeviceId(lstat.getSpecialDeviceId());
                }

                // Add extended attributes
                XAttrs xattrs = darwinPlatform.getXAttrs(path, true);
                if (xattrs != null && xattrs.size() > 0) {
                    byte[] attributes = xattrs.toBytes();
                    int xattrSize = attributes.length;
                    // The test is strict: 1,048,575 bytes are kept, exactly 1,048,576 are skipped.
                    if (attributes.length < 1048576) {
                        meta.setXattrs(attributes);
                    } else {
                        // skip extended attribute data of 1MB or more
                        log.info("Skipping extended metadata, attributes exceed 1MB in size. path={}, size={}", path,
                                xattrSize);
                    }
                }
            }
            String aclText = ACLUtil.getInstance().getACLAsText(file);
            if (aclText != null) {
                meta.setAclText(aclText);
            }
            return meta;
        }
        return null;
    }

    /**
     * The item is marked applied first and unmarked only on deferral. On a first call, a locked
     * file, or a non-root caller with mode 0 or less or not user-writable, defers: mode 0 with uid
     * 501 defers, uid 0 with mode 0 on an unlocked file applies now. A call on a deferred item
     * clears the flag and applies without these checks.
     */
    @Override
    public void applyMetadata(MetadataItem item) throws Exception {
        File file = item.getOutputFile();
        AMetadata metadata = item.getMetadata();
        if (metadata instanceof MacMetadataV1) {
            item.setApplied(true);
            MacMetadataV1 macMetadata = (MacMetadataV1) metadata;
            FileManager fm = FileManager.getInstance();
            FileManager.FSCatalogInfo info = fm.newCatalogInfo();
            macMetadata.toFSCatalogInfo(info);
            int mode = macMetadata.getMode();
            if (!item.isDeferred()) {
                // defer the metadata set when the file is locked, or when a non-root user may not be able to write
                // it; the file may be the parent of files still to be created
                if (info.isLocked()
                        || ((mode <= 0 || !PosixFileCommands.isUserWritable(mode)) && PosixProcessCommands.getuid() > 0)) {
                    item.setApplied(false);
                    item.setDeferred(true);
                    return;
                }
            } else {
                item.setDeferred(false);
            }
            // ACL text is restored only for V2-or-later records and only when captured.
            if (metadata instanceof MacMetadataV2) {
                MacMetadataV2 macMetadata2 = (MacMetadataV2) metadata;
                String aclText = macMetadata2.getAclText();
                if (aclText != null) {
                    ACLUtil.getInstance().setACLFromText(file, aclText);
                }
            }
            if (metadata instanceof MacMetadataV3) {
                MacMetadataV3 macMetadata3 = (MacMetadataV3) metadata;
                if (darwinPlatform != null) {
                    byte[] xattrsBytes = macMetadata3.getXattrs();
                    if (xattrsBytes != null) {
                        XAttrs xattrs = new XAttrs(xattrsBytes);
                        darwinPlatform.setXAttrs(file.getPath(), xattrs);
                    }
                }
            }
            // Ownership needs a positive mode; the catalog info itself is written in every case.
            if (mode > 0) {
                fm.setCatalogInfoOwnership(file, info);
            } else { // mode is 0 or less
                log.debug("Permission mode is 0, not setting ownership for {}", file);
            }
            fm.setCatalogInfo(file, info);
            if (metadata instanceof MacMetadataV3) {
                MacMetadataV3 macMetadata3 = (MacMetadataV3) metadata;
                if (darwinPlatform != null) {
                    // Flags go last because a flag that blocks changes, such as an immutable bit,
                    // could make the earlier writes fail; 0 or less leaves the file's flags as
                    // they are.
                    int bsdFlags = macMetadata3.getBsdFlags();
                    if (bsdFlags > 0) {
                        darwinPlatform.lchflags(file.getPath(), bsdFlags);
                    }
                }
            }
        } else {
            // Non-V1 records leave the applied and deferred flags untouched.
            log.trace("Unsupported metadata type for file=" + file + ", metadata=" + metadata);
        }
    }

    /**
     * Needs a V3 record and the platform; a PlatformException is logged and gives false.
     */
    @Override
    public boolean createHardlink(MetadataItem item, File sourceFile) {
        AMetadata metadata = item.getMetadata();
        if (metadata != null && metadata instanceof MacMetadataV3 && darwinPlatform != null) {
            try {
                darwinPlatform.link(sourceFile.getPath(), item.getOutputFile().getPath());
                return true;
            } catch (PlatformException e) {
                log.warn("Exception creating hardlink! {}", e.toString());
            }
        }
        return false;
    }

    /**
     * For V3 records the mode is cut to a short and the device id to an int before mknod.
     */
    @Override
    public boolean createDevice(MetadataItem item) {
        if (PosixProcessCommands.getuid() > 0) {
            return false; // can't create device unless root
        }
        AMetadata metadata = item.getMetadata();
        if (metadata != null && metadata instanceof MacMetadataV3 && darwinPlatform != null) {
            MacMetadataV3 meta3 = (MacMetadataV3) metadata;
            try {
                darwinPlatform.mknod(item.getOutputFile().getPath(), (short) meta3.getMode(),
                        (int) meta3.getSpecialDeviceId());
                return true;
            } catch (PlatformException e) {
                log.warn("Exception creating device! {}", e.toString());
            }
        }
        return false;
    }

    /**
     * Needs only a MacMetadataV1, so MacMetadataV2 records qualify too; the mode is cut to a
     * short.
     */
    @Override
    public boolean createFIFO(MetadataItem item) {
        AMetadata metadata = item.getMetadata();
        if (metadata != null && metadata instanceof MacMetadataV1 && darwinPlatform != null) {
            MacMetadataV1 meta1 = (MacMetadataV1) metadata;
            try {
                darwinPlatform.mkfifo(item.getOutputFile().getPath(), (short) meta1.getMode());
                return true;
            } catch (PlatformException e) {
                log.warn("Exception creating FIFO! {}", e.toString());
            }
        }
        return false;
    }

    public static void addAttributesToAppleDouble(File file, MacMetadataV1 macMetadata) throws Exception {
        addFinderInfoToAppleDouble(file, macMetadata);
    }

    /**
     * The 32-byte buffer starts zeroed; toFinderInfo fills its first 10 bytes and the other 22
     * stay 0 before the array is stored as entry 9. Because toFinderInfo runs the repair step,
     * macMetadata itself may change.
     */
    public static void addFinderInfoToAppleDouble(File file, MacMetadataV1 macMetadata) throws Exception {
        ByteBuffer buf = ByteBuffer.allocate(32); // size of Apple FinderInfo attribute
        macMetadata.toFinderInfo(buf);
        AppleDouble.addEntry(file, 9, buf.array());
    }
}
