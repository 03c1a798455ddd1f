/*
 * Records Windows file metadata at backup time (attribute flags, access and creation times, and
 * the ACL as text) in a WindowsMetadataV2 record, and lists a file's named streams as resource
 * files. At restore, applyMetadata writes those values back to the output file. It uses the item's
 * deferred flag so that directories and read-only files are finished on a second call, after their
 * contents are written. Mac metadata is handed to the Mac handler's AppleDouble routine instead.
 * The stream helper exists only on Windows, and the original-permissions flag decides whether the
 * stored ACL is restored.
 */
package com.renrilin.os.win.metadata;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.file.FileStat;
import com.renrilin.os.mac.metadata.MacMetadataHandler;
import com.renrilin.os.mac.metadata.MacMetadataV1;
import com.renrilin.os.metadata.AMetadata;
import com.renrilin.os.metadata.AMetadataHandler;
import com.renrilin.os.metadata.MetadataItem;
import com.renrilin.os.metadata.ResourceFile;
import com.renrilin.os.win.io.FileAttributes;
import com.renrilin.os.win.io.FileStreams;
import com.renrilin.os.win.io.NamedStreamFile;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.jniwrapper.win32.io.FileSystem;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.List;

/**
 * Each instance holds one optional FileStreams helper and one permissions flag, which callers set
 * before restoring.
 */
public class WindowsMetadataHandler extends AMetadataHandler {

    private static final Logger log = LoggerFactory.getLogger(WindowsMetadataHandler.class);

    /**
     * This stays null unless the code runs on Windows and the FileStreams constructor succeeded.
     */
    private FileStreams fileStreams;

    /**
     * This is off by default, so stored ACLs are skipped unless a caller turns it on.
     */
    private boolean useOriginalPermissions = false;

    public WindowsMetadataHandler() {
        if (SystemProperties.isOs(Os.Windows)) {
            try {
                // Any constructor failure is logged and swallowed, so the handler still works
                // without named-stream support.
                fileStreams = new FileStreams();
            } catch (Exception e) {
                log.warn("Exception initializing FileStreams - e=" + e, e);
            }
        }
    }

    @Override
    public boolean isSupported(FileStat fileStat) {
        // Only file types 0, 1 and 2 are accepted; any other value returns false.
        byte fileType = fileStat.getFileType();
        return fileType == 0 ||
                fileType == 1 ||
                fileType == 2;
    }

    @Override
    public ResourceFile[] getResourceFiles(File file) {
        // The method returns null, not an empty array, when there are no streams or the lookup
        // failed.
        ResourceFile[] metadataFiles = null;

        NamedStreamFile[] namedStreams = getNamedStreams(file);
        if (namedStreams != null && namedStreams.length > 0) {
            metadataFiles = namedStreams;
        }

        return metadataFiles;
    }

    private NamedStreamFile[] getNamedStreams(File file) {
        NamedStreamFile[] namedStreams = null;
        // fileStreams stays null off Windows or if its constructor failed, so streams are never
        // listed then.
        if (fileStreams != null && file.isFile()) {
            try {
                // A FileNotFoundException is logged and null is returned; other exceptions
                // propagate to the caller.
                namedStreams = fileStreams.getNamedStreams(file);
            } catch (FileNotFoundException e) {
                log.warn("Problem getting named streams for file=" + file + ", e=" + e);
            }
        }
        return namedStreams;
    }

    @Override
    public AMetadata getMetadata(File file) throws Exception {
        // Named streams are restored as resources, so they carry no metadata of their own.
        if (file instanceof NamedStreamFile) {
            return null;
        }
        WindowsMetadataV2 meta = new WindowsMetadataV2();

        // The attribute flags are stored whether or not the view lookups below succeed.
        long flags = FileAttributes.getFileAttributeFlags(file);
        meta.setFileAttributeFlags(flags);

        // Files.getFileAttributeView returns null when the file system does not support the view;
        // the times then stay unset on the record.
        BasicFileAttributeView basicView = Files.getFileAttributeView(file.toPath(), BasicFileAttributeView.class);
        if (basicView != null) {
            BasicFileAttributes attributes = basicView.readAttributes();

            // Both times are kept as epoch milliseconds, the same form FileTime.fromMillis takes
            // back at restore.
            long accessTime = attributes.lastAccessTime().toMillis();
            meta.setAccessDate(accessTime);

            long createTime = attributes.creationTime().toMillis();
            meta.setCreateDate(createTime);
        } else {
            log.debug("couldn't get file attributes, skipping adding metadata for file; file={}", file);
        }

        // On a file system without ACL support this is null and no ACL text is stored.
        AclFileAttributeView aclView = Files.getFileAttributeView(file.toPath(), AclFileAttributeView.class);
        if (aclView != null) {
            // The ACL is stored as text so it can be rebuilt by principal name on the restoring
            // machine.
            String[] acls = AclEntryUtil.fromAclEntryList(aclView.getAcl());
            meta.setAclText(acls);
        } else {
            log.debug("couldn't get ACL, skipping adding ACL metadata for file; file={}", file);
        }

        return meta;
    }

    public boolean isUseOriginalPermissions() {
        return useOriginalPermissions;
    }

    public void setUseOriginalPermissions(boolean useOriginalPermissions) {
        this.useOriginalPermissions = useOriginalPermissions;
    }

    @Override
    public void applyMetadata(MetadataItem item) throws Exception {
        // The caller must supply an output file; its isDirectory check drives the deferral below.
        File file = item.getOutputFile();
        AMetadata metadata = item.getMetadata();
        // Directories are always deferred once, so their attributes are applied after their
        // contents are written.
        if (file.isDirectory()) {
            // On the first call for a directory the item is marked deferred and not applied, then
            // the method returns. On the second call the deferred flag is cleared and processing
            // continues.
            if (item.isDeferred() == false) {
                item.setApplied(false);
                item.setDeferred(true);
                return;
            }
            item.setDeferred(false);
        }
        // Since V2 is checked further down as a subtype, V2 records also enter this branch.
        if (metadata instanceof WindowsMetadataV1) {
            // The item is marked applied up front; the read-only deferral below resets this to
            // false.
            item.setApplied(true);
            WindowsMetadataV1 winMetadata = (WindowsMetadataV1) metadata;
            // The stored flags are wrapped so single attributes can be tested and removed before
            // they are written.
            FileSystem.FileAttributes attrs = new FileSystem.FileAttributes(winMetadata.getFileAttributeFlags());

            // Read-only files are also deferred once, because the attribute would block later
            // writes to them.
            if (item.isDeferred() == false) {
                // Directories are excluded here because they already went through their own
                // deferral. Example: a read-only file is not deferred on its first call, so it
                // returns with deferred set, and on its second call the flag is cleared and the
                // attributes are written.
                if (attrs.isReadOnly() && !file.isDirectory()) {
                    item.setApplied(false);
                    item.setDeferred(true);
                    return;
                }
            } else {
                item.setDeferred(false);
            }

            // When restoring elsewhere, system and hidden are cleared so the restored copy stays
            // visible.
            if (item.isOriginalLocation() == false) {
                if (attrs.isSystem()) {
                    // system attribute
                    attrs.remove(4L);
                }
                if (attrs.isHidden()) {
                    // hidden attribute
                    attrs.remove(2L);
                }
            }
            // The attributes are written before the times and ACL, and only after any deferral, so
            // read-only is set on the final pass.
            FileAttributes.setFileAttributes(file, attrs);

            // Plain V1 records stop after the attribute flags; only V2 carries times and ACL text.
            if (metadata instanceof WindowsMetadataV2) {
                WindowsMetadataV2 winMetadataV2 = (WindowsMetadataV2) metadata;

                // add file times, we apply them no matter what option is set (user or client)
                BasicFileAttributeView basicFileView = Files.getFileAttributeView(file.toPath(), BasicFileAttributeView.class);
                if (basicFileView != null) {
                    // Example: a stored access time of 0 gives a null FileTime, so the file keeps
                    // its current access time.
                    long accessTimeMs = winMetadataV2.getAccessDate();
                    FileTime accessTime = null;
                    // Zero or negative means no time was recorded; a null FileTime leaves that
                    // time unchanged.
                    if (accessTimeMs > 0) {
                        accessTime = FileTime.fromMillis(accessTimeMs);
                    } else {
                        log.debug("no access time stamp on metadata object, not applying to file; file={}", file);
                    }

                    long createTimeMs = winMetadataV2.getCreateDate();
                    FileTime createTime = null;
                    if (createTimeMs > 0) {
                        createTime = FileTime.fromMillis(createTimeMs);
                    } else {
                        log.debug("No create time stamp on metadata, not applying to file; file={}", file);
                    }

                    // Last-modified time is passed as null, so it is not touched here.
                    basicFileView.setTimes(null, accessTime, createTime);
                } else {
                    log.debug("couldn't get basic file attribute view for file, not setting metadata on new file; file={}", file);
                }

                // if the option to use the original permissions are set, use them
                if (useOriginalPermissions) {
                    // Covers malformed ACL strings; skipped or unknown entries never reach this
                    // catch.
                    try {
                        // The ACL view is looked up again for the output file rather than reused
                        // from backup.
                        AclFileAttributeView aclView = Files.getFileAttributeView(file.toPath(), AclFileAttributeView.class);
                        if (aclView != null) {
                            // The new ACL replaces the file's whole existing ACL.
                            List<AclEntry> acls = AclEntryUtil.fromArray(winMetadataV2.getAclText());
                            aclView.setAcl(acls);
                        } else {
                            log.debug("couldn't get ACL file attribute view for file, not setting ACL metadata on new file; file={}", file);
                        }
                    } catch (IllegalArgumentException iae) {
                        log.error("Invalid ACL when applying metadata", iae);
                    }
                } else {
                    log.debug("Not applying ACL's because user user chose to restore with user permissions; file={}", file);
                }

            }

        } else if (metadata instanceof MacMetadataV1) {
            // Neither the deferred flag nor the applied flag is changed on this path.
            MacMetadataV1 macMetadata = (MacMetadataV1) metadata;
            MacMetadataHandler.addAttributesToAppleDouble(file, macMetadata);

        } else {
            // Any other metadata type is only logged at trace level, and the item's flags are left
            // as they were.
            log.trace("Unsupported metadata type for file=" + file + ", metadata=" + metadata);
        }
    }

}
