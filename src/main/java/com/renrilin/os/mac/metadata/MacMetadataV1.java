/*
 * Holds one file's Mac catalog metadata: node flags, five dates, owner, group, access, mode, file
 * type, creator and finder flags. fromFSCatalogInfo fills it from FileManager catalog info, and
 * toFSCatalogInfo and toFinderInfo write it back out. Both outputs first run fixBad352Metadata,
 * which may rearrange the stored type, creator and flags. Dates are kept as epoch milliseconds
 * from Date.getTime.
 */
package com.renrilin.os.mac.metadata;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.mac.io.FileManager;
import com.renrilin.os.metadata.AMetadata;
import com.renrilin.utils.Os;

import java.nio.ByteBuffer;
import java.util.Date;

public class MacMetadataV1 extends AMetadata {

    private static final long serialVersionUID = -7702684322066369361L;

    private static final Logger log = LoggerFactory.getLogger(MacMetadataV1.class);

    /**
     * The repair test uses strict less-than, so a creator of exactly 65535 is left alone.
     */
    private static final int MAX_UNSIGNED_SHORT = 0xffff;

    private int nodeFlags;
    private long createDate;
    private long contentModDate;
    private long attributeModDate;
    private long accessDate;
    private long backupDate;
    private long userID;
    private long groupID;
    private short userAccess;
    private int mode;
    private long fileType;
    private long fileCreator;
    private int finderFlags;

    /**
     * MacMetadataV2 overrides this with its own id.
     */
    @Override
    public short getMetadataId() {
        return 29871;
    }

    @Override
    public Os getOsCode() {
        return Os.Macintosh;
    }

    public int getNodeFlags() {
        return nodeFlags;
    }

    public void setNodeFlags(int nodeFlags) {
        this.nodeFlags = nodeFlags;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public long getContentModDate() {
        return contentModDate;
    }

    public void setContentModDate(long contentModDate) {
        this.contentModDate = contentModDate;
    }

    public long getAttributeModDate() {
        return attributeModDate;
    }

    public void setAttributeModDate(long attributeModDate) {
        this.attributeModDate = attributeModDate;
    }

    public long getAccessDate() {
        return accessDate;
    }

    public void setAccessDate(long accessDate) {
        this.accessDate = accessDate;
    }

    public long getBackupDate() {
        return backupDate;
    }

    public void setBackupDate(long backupDate) {
        this.backupDate = backupDate;
    }

    public long getUserID() {
        return userID;
    }

    public void setUserID(long userID) {
        this.userID = userID;
    }

    public long getGroupID() {
        return groupID;
    }

    public void setGroupID(long groudID) {
        this.groupID = groudID;
    }

    public short getUserAccess() {
        return userAccess;
    }

    public void setUserAccess(short userAccess) {
        this.userAccess = userAccess;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public long getFileType() {
        return fileType;
    }

    public void setFileType(long fileType) {
        this.fileType = fileType;
    }

    public long getFileCreator() {
        return fileCreator;
    }

    public void setFileCreator(long fileCreator) {
        this.fileCreator = fileCreator;
    }

    public int getFinderFlags() {
        return finderFlags;
    }

    public void setFinderFlags(int finderFlags) {
        this.finderFlags = finderFlags;
    }

    /**
     * Writes 10 bytes at the buffer's position in its byte order: type and creator as 4-byte ints
     * from their low 32 bits, then flags as a short from their low 16 bits. Fewer than 10 bytes
     * remaining makes ByteBuffer throw BufferOverflowException.
     */
    public void toFinderInfo(ByteBuffer b) {
        fixBad352Metadata();
        b.putInt((int) fileType);
        b.putInt((int) fileCreator);
        b.putShort((short) finderFlags);
    }

    /**
     * accessDate copies the content-modification date; no access date is read from info.
     */
    void fromFSCatalogInfo(FileManager.FSCatalogInfo info) throws Exception {
        nodeFlags = info.getNodeFlags();
        createDate = info.getCreateDate().getTime();
        contentModDate = info.getContentModDate().getTime();
        attributeModDate = info.getAttributeModDate().getTime();
        accessDate = contentModDate;
        backupDate = info.getBackupDate().getTime();
        userID = info.getPermissions().getUserID();
        groupID = info.getPermissions().getGroupID();
        userAccess = info.getPermissions().getUserAccess();
        mode = info.getPermissions().getMode();
        fileType = info.getFinderInfo().getFileType();
        fileCreator = info.getFinderInfo().getFileCreator();
        finderFlags = info.getFinderInfo().getFinderFlags();
    }

    /**
     * Millisecond dates become Date objects again; permissions and finder info are set on the
     * sub-objects info returns.
     */
    public void toFSCatalogInfo(FileManager.FSCatalogInfo info) throws Exception {
        fixBad352Metadata();

        info.setNodeFlags(nodeFlags);
        info.setCreateDate(new Date(createDate));
        info.setContentModDate(new Date(contentModDate));
        info.setAttributeModDate(new Date(attributeModDate));
        info.setAccessDate(new Date(accessDate));
        info.setBackupDate(new Date(backupDate));
        info.getPermissions().setUserId(userID);
        info.getPermissions().setGroupId(groupID);
        info.getPermissions().setUserAccess(userAccess);
        info.getPermissions().setMode(mode);
        info.getFinderInfo().setFileType(fileType);
        info.getFinderInfo().setFileCreator(fileCreator);
        info.getFinderInfo().setFinderFlags(finderFlags);
    }

    // Repairs metadata whose fileType, fileCreator and finderFlags values were stored shifted: a creator that fits in
    // an unsigned short, or a missing creator next to a file type, is moved back into place.
    private void fixBad352Metadata() {
        // Type 1000, creator 5, flags 0 becomes type 0, creator 1000, flags 5; creator 0 with type
        // 1000 becomes type 0, creator 1000, flags 0. Fields change in place, so the record stays
        // repaired.
        if ((fileCreator > 0L && fileCreator < MAX_UNSIGNED_SHORT) || (fileCreator == 0L && fileType > 0L)) {
            finderFlags = (int) fileCreator;
            fileCreator = fileType;
            fileType = 0;
            log.trace("FixBad352Metadata:: after fix: fileCreator={}, finderFlags={}", fileCreator, finderFlags);
        }
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("MacMetadataV1[");
        b.append("nodeFlags = ").append(nodeFlags);
        b.append(", createDate = ").append(createDate);
        b.append(", contentModDate = ").append(contentModDate);
        b.append(", attributeModDate = ").append(attributeModDate);
        b.append(", accessDate = ").append(accessDate);
        b.append(", backupDate = ").append(backupDate);
        b.append(", userID = ").append(userID);
        b.append(", groupID = ").append(groupID);
        b.append(", userAccess = ").append(userAccess);
        b.append(", mode = ").append(mode);
        b.append(", fileType = ").append(fileType);
        b.append(", fileCreator = ").append(fileCreator);
        b.append(", finderFlags = ").append(finderFlags);
        b.append("]");
        return b.toString();
    }
}
