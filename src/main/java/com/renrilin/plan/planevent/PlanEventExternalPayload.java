/*
 * Carries the full description of one plan event's file or directory in final fields: ids tying it
 * to an event, plan, user and device, an encrypted path with its cipher code, version and source
 * metadata, both source checksums, and for files one payload block. Instances come only from the
 * nested Builder, whose setters fill fields in any order and whose build runs validate before
 * handing itself to the private constructor. So every built object has passed the same checks. A
 * directory entry may carry a null payload block, but a file entry may not.
 */
package com.renrilin.plan.planevent;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.SHA256Value;
import com.renrilin.io.path.FileId;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.EventUid;
import com.renrilin.keys.PlanUid;
import com.renrilin.transport.FileType;
import com.google.common.base.Preconditions;

import java.io.Serializable;

public class PlanEventExternalPayload implements Serializable
{
    /**
     * Fixed, so deserialization compares this value instead of one computed from the class shape;
     * adding or removing fields does not by itself change it.
     */
    private static final long serialVersionUID = -378882198942768929L;

    private final EventUid eventUid;
    private final FileId fileId;
    private final FileId parentFileId;
    private final PlanUid planUid;
    private final String userUid;
    private final ComputerGuid deviceGuid;
    private final FileType fileType;
    /**
     * Required together with encryptedPath: validate rejects either being null.
     */
    private final BackupCiphers.CipherCode encryptedPathType;
    /**
     * Holds the same array the builder was given, with no copy made.
     */
    private final byte[] encryptedPath;
    /**
     * The builder's longs default to 0, so validate uses > 0 to catch a versionTimestamp or
     * sourceLastMod that was never set.
     */
    private final long versionTimestamp;
    private final long sourceLastMod;
    /**
     * Only needs to be >= 0, so an unset length passes as an empty source.
     */
    private final long sourceLength;
    private final SHA256Value sourceChecksumSHA256;
    private final MD5Value sourceChecksumMD5;
    /**
     * Null is allowed only when fileType is DIR, per validate.
     */
    private final PlanEventExternalPayloadBlock payloadBlock;

    /**
     * Private, and reached only from Builder.build after validate succeeds; every field is taken
     * from the builder by reference.
     */
    private PlanEventExternalPayload(Builder builder)
    {
        this.eventUid = builder.eventUid;
        this.fileId = builder.fileId;
        this.parentFileId = builder.parentFileId;
        this.planUid = builder.planUid;
        this.userUid = builder.userUid;
        this.deviceGuid = builder.deviceGuid;
        this.fileType = builder.fileType;
        this.encryptedPathType = builder.encryptedPathType;
        this.encryptedPath = builder.encryptedPath;
        this.versionTimestamp = builder.versionTimestamp;
        this.sourceLastMod = builder.sourceLastMod;
        this.sourceLength = builder.sourceLength;
        this.sourceChecksumSHA256 = builder.sourceChecksumSHA256;
        this.sourceChecksumMD5 = builder.sourceChecksumMD5;
        this.payloadBlock = builder.payloadBlock;
    }

    public EventUid getEventUid()
    {
        return eventUid;
    }

    public FileId getFileId()
    {
        return fileId;
    }

    public FileId getParentFileId()
    {
        return parentFileId;
    }

    public PlanUid getPlanUid()
    {
        return planUid;
    }

    public String getUserUid()
    {
        return userUid;
    }

    public ComputerGuid getDeviceGuid()
    {
        return deviceGuid;
    }

    public FileType getFileType()
    {
        return fileType;
    }

    public BackupCiphers.CipherCode getEncryptedPathType()
    {
        return encryptedPathType;
    }

    /**
     * Returns the stored array itself, so changes a caller makes are seen by this payload and by
     * anything else holding that array.
     */
    public byte[] getEncryptedPath()
    {
        return encryptedPath;
    }

    public long getVersionTimestamp()
    {
        return versionTimestamp;
    }

    public long getSourceLastMod()
    {
        return sourceLastMod;
    }

    public long getSourceLength()
    {
        return sourceLength;
    }

    public SHA256Value getSourceChecksumSHA256()
    {
        return sourceChecksumSHA256;
    }

    public MD5Value getSourceChecksumMD5()
    {
        return sourceChecksumMD5;
    }

    public PlanEventExternalPayloadBlock getPayloadBlock()
    {
        return payloadBlock;
    }

    /**
     * Lists every field except encryptedPath, so the raw path bytes never appear in log text;
     * payloadBlock prints through its own toString, which likewise leaves out block data.
     */
    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("PlanEventExternalPayload [eventUid=");
        sb.append(eventUid);
        sb.append(", fileId=");
        sb.append(fileId);
        sb.append(", parentFileId=");
        sb.append(parentFileId);
        sb.append(", planUid=");
        sb.append(planUid);
        sb.append(", userUid=");
        sb.append(userUid);
        sb.append(", deviceGuid=");
        sb.append(deviceGuid);
        sb.append(", fileType=");
        sb.append(fileType);
        sb.append(", encryptedPathType=");
        sb.append(encryptedPathType);
        sb.append(", versionTimestamp=");
        sb.append(versionTimestamp);
        sb.append(", sourceLastMod=");
        sb.append(sourceLastMod);
        sb.append(", sourceLength=");
        sb.append(sourceLength);
        sb.append(", sourceChecksumSHA256=");
        sb.append(sourceChecksumSHA256);
        sb.append(", sourceChecksumMD5=");
        sb.append(sourceChecksumMD5);
        sb.append(", payloadBlock=");
        sb.append(payloadBlock);
        sb.append("]");
        return sb.toString();
    }

    /**
     * Not synchronized: each with-method overwrites one field and returns this for chaining. build
     * may be called more than once, each time validating the current values and producing a
     * separate payload that shares the same object and array references.
     */
    public static class Builder
    {
        private EventUid eventUid;
        private FileId fileId;
        private FileId parentFileId;
        private PlanUid planUid;
        private String userUid;
        private ComputerGuid deviceGuid;
        private FileType fileType;
        private BackupCiphers.CipherCode encryptedPathType;
        private byte[] encryptedPath;
        private long versionTimestamp;
        private long sourceLastMod;
        private long sourceLength;
        private SHA256Value sourceChecksumSHA256;
        private MD5Value sourceChecksumMD5;
        private PlanEventExternalPayloadBlock payloadBlock;

        public Builder withEventUid(EventUid eventUid)
        {
            this.eventUid = eventUid;
            return this;
        }

        public Builder withFileId(FileId fileId)
        {
            this.fileId = fileId;
            return this;
        }

        public Builder withParentFileId(FileId parentFileId)
        {
            this.parentFileId = parentFileId;
            return this;
        }

        public Builder withPlanUid(PlanUid planUid)
        {
            this.planUid = planUid;
            return this;
        }

        public Builder withUserUid(String userUid)
        {
            this.userUid = userUid;
            return this;
        }

        public Builder withDeviceGuid(ComputerGuid deviceGuid)
        {
            this.deviceGuid = deviceGuid;
            return this;
        }

        public Builder withFileType(FileType fileType)
        {
            this.fileType = fileType;
            return this;
        }

        public Builder withEncryptedPathType(BackupCiphers.CipherCode encryptedPathType)
        {
            this.encryptedPathType = encryptedPathType;
            return this;
        }

        public Builder withEncryptedPath(byte[] encryptedPath)
        {
            this.encryptedPath = encryptedPath;
            return this;
        }

        public Builder withVersionTimestamp(long versionTimestamp)
        {
            this.versionTimestamp = versionTimestamp;
            return this;
        }

        public Builder withSourceLastMod(long sourceLastMod)
        {
            this.sourceLastMod = sourceLastMod;
            return this;
        }

        public Builder withSourceLength(long sourceLength)
        {
            this.sourceLength = sourceLength;
            return this;
        }

        public Builder withSourceChecksumSHA256(SHA256Value sourceChecksumSHA256)
        {
            this.sourceChecksumSHA256 = sourceChecksumSHA256;
            return this;
        }

        public Builder withSourceChecksumMD5(MD5Value sourceChecksumMD5)
        {
            this.sourceChecksumMD5 = sourceChecksumMD5;
            return this;
        }

        public Builder withPayloadBlock(PlanEventExternalPayloadBlock payloadBlock)
        {
            this.payloadBlock = payloadBlock;
            return this;
        }

        public PlanEventExternalPayload build()
        {
            // Validation runs first, so a failing check throws before any payload exists.
            validate();
            return new PlanEventExternalPayload(this);
        }

        /**
         * Checks run in the order written and stop at the first failure, throwing
         * NullPointerException for a missing reference and IllegalArgumentException for a bad
         * value; a builder with only fileType set to FILE fails on eventUid first.
         */
        private void validate()
        {
            Preconditions.checkNotNull(eventUid, "eventUid may not be null");
            Preconditions.checkNotNull(fileId, "fileId may not be null");
            Preconditions.checkNotNull(parentFileId, "parentFileId may not be null");
            Preconditions.checkNotNull(planUid, "planUid may not be null");
            Preconditions.checkNotNull(userUid, "userUid may not be null");
            Preconditions.checkNotNull(deviceGuid, "deviceGuid may not be null");
            Preconditions.checkNotNull(fileType, "fileType may not be null");
            // Any FileType other than DIR or FILE is rejected here, after the null check, so a
            // null type gets the NullPointerException instead.
            Preconditions.checkArgument((fileType == FileType.DIR) || (fileType == FileType.FILE), "fileType must be DIR or FILE");
            Preconditions.checkNotNull(encryptedPathType, "encryptedPathType may not be null");
            Preconditions.checkNotNull(encryptedPath, "encryptedPath may not be null");
            // Example: if withVersionTimestamp is never called, the value stays 0 and this check
            // fails.
            Preconditions.checkArgument(versionTimestamp > 0, "versionTimestamp should be set");
            Preconditions.checkArgument(sourceLastMod > 0, "sourceLastMod should be set");
            // A zero-length source is accepted; a negative length is not.
            Preconditions.checkArgument(sourceLength >= 0, "sourceLength should be >=0");
            Preconditions.checkNotNull(sourceChecksumSHA256, "sourceChecksumSHA256 may not be null");
            Preconditions.checkNotNull(sourceChecksumMD5, "sourceChecksumMD5 may not be null");
            // Only files need a payload block; a DIR payload passes with payloadBlock null, and a
            // block given for a DIR is kept without being checked.
            if (fileType == FileType.FILE)
            {
                Preconditions.checkNotNull(payloadBlock, "payloadBlock may not be null");
            }
        }
    }
}
