/*
 * Describes a plan event's file or directory by the same ids as PlanEventExternalPayload, plus an
 * event path and, for files, a local source file. PlanEventManager.addEvents checks each present
 * info against its event. The uids must match, fileId must equal FileId.getFileId for the event
 * path, and parentFileId must come from the path's parent or the plan root. For files,
 * sourceFileExists must also return true. The Builder validates fields, including a non-blank
 * path, before construction.
 */
package com.renrilin.plan.planevent;

import com.renrilin.io.path.FileId;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.EventUid;
import com.renrilin.keys.PlanUid;
import com.renrilin.transport.FileType;
import com.renrilin.utils.LangUtils;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.Serializable;

public class PlanEventExternalPayloadInfo implements Serializable
{
    private static final long serialVersionUID = 6319412811808008786L;

    private final EventUid eventUid;
    private final FileId fileId;
    private final FileId parentFileId;
    private final PlanUid planUid;
    private final String userUid;
    private final ComputerGuid deviceGuid;
    private final FileType fileType;
    /**
     * Parsed by PlanEventManager with Paths.get: "a.txt" has no parent, so its parentFileId must
     * be the plan root id, while "dir/a.txt" needs the id of "dir".
     */
    private final String eventPath;
    /**
     * May be null for DIR entries only.
     */
    private final File sourceFile;

    private PlanEventExternalPayloadInfo(Builder builder)
    {
        this.eventUid = builder.eventUid;
        this.fileId = builder.fileId;
        this.parentFileId = builder.parentFileId;
        this.planUid = builder.planUid;
        this.userUid = builder.userUid;
        this.deviceGuid = builder.deviceGuid;
        this.fileType = builder.fileType;
        this.eventPath = builder.eventPath;
        this.sourceFile = builder.sourceFile;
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

    public String getEventPath()
    {
        return eventPath;
    }

    public File getSourceFile()
    {
        return sourceFile;
    }
    
    /**
     * Asks the filesystem at call time, so the answer can change between calls. sourceFile is not
     * null-checked here, so calling this on a DIR info built without one throws
     * NullPointerException; PlanEventManager calls it only for FILE entries.
     */
    public boolean sourceFileExists()
    {
        return sourceFile.exists();
    }

    /**
     * Prints sourceFile through File.toString, which gives its path, along with every other field.
     */
    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("PlanEventExternalPayloadInfo [eventUid=");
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
        sb.append(", eventPath=");
        sb.append(eventPath);
        sb.append(", sourceFile=");
        sb.append(sourceFile);
        sb.append("]");
        return sb.toString();
    }

    /**
     * Not synchronized: with-methods overwrite and chain, and build checks the current values each
     * time it runs.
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
        private String eventPath;
        private File sourceFile;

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

        public Builder withEventPath(String eventPath)
        {
            this.eventPath = eventPath;
            return this;
        }

        public Builder withSourceFile(File sourceFile)
        {
            this.sourceFile = sourceFile;
            return this;
        }

        public PlanEventExternalPayloadInfo build()
        {
            validate();
            return new PlanEventExternalPayloadInfo(this);
        }

        /**
         * Checks run in order and stop at the first failure: null references throw
         * NullPointerException, and bad values throw IllegalArgumentException.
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
            Preconditions.checkArgument((fileType == FileType.DIR) || (fileType == FileType.FILE), "fileType must be DIR or FILE");
            // The path is required for DIR and FILE alike, since PlanEventManager derives both
            // file ids from it.
            Preconditions.checkArgument(LangUtils.hasValue(eventPath), "eventPath may not be blank");
            // Only files need sourceFile; whether the file exists is checked later, in
            // PlanEventManager when events are added.
            if (fileType == FileType.FILE)
            {
                Preconditions.checkNotNull(sourceFile, "sourceFile may not be null");
            }
        }
    }
}
