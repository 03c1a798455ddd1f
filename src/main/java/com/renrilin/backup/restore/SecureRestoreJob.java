package com.renrilin.backup.restore;

import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.legacy.LegacyStructure;
import com.google.protobuf.Message;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * An extension of {@link RestoreJob} that keeps secure restore group data; only the restore id
 * is written to its protobuf form.
 */
public class SecureRestoreJob extends RestoreJob implements Serializable, IProtobufSerializable {
    private static final long serialVersionUID = 6685471225470297291L;

    /**
     * Readers lock on this list itself while copying or scanning it.
     */
    private final LinkedList<SecureRestoreGroup> groups = new LinkedList<SecureRestoreGroup>();

    /**
     * Wrap the input job with {@link SecureRestoreJob}.
     * @param job The job to copy from
     * @return An instance of {@link SecureRestoreJob}
     */
    public static SecureRestoreJob wrap(RestoreJob job) {
        // The constructor passes only the four ids. The remaining properties come from copy(job).
        SecureRestoreJob srj = new SecureRestoreJob(job);
        srj.copy(job);  // force call to copy properties
        return srj;
    }

    private SecureRestoreJob(RestoreJob job) {
        super(job.getRestoreId(), job.getUserId(), job.getSourceId(), job.getTargetId());
    }
    
    @Override
    protected void copyRestoreGroups(RestoreJob job) {
        List<RestoreGroup> restoreGroups = job.getRestoreGroups();
        // Each base group becomes a SecureRestoreGroup in the same order, holding a snapshot of
        // its selection.
        for (RestoreGroup restoreGroup : restoreGroups) {
            groups.add(new SecureRestoreGroup(restoreGroup));
        }
        
        // The plain restore groups are only kept on the base job for local restores
        if (isLocalRestore()) {
            super.addAllRestoreGroups(restoreGroups);
        }
    }
    
    /**
     * Get the secure restore groups.
     * @return A copy of the list of secure restore groups.
     */
    public List<SecureRestoreGroup> getSecureRestoreGroups() {
        synchronized (groups) {
            // This returns a copy so callers can iterate without holding the lock. The group
            // objects themselves are shared.
            return new ArrayList<SecureRestoreGroup>(groups);
        }
    }
    
    /**
     * Determine if the input FileId was selected in another group.
     */
    public boolean isSelectedInAnotherGroup(FileId fileId) {
        synchronized (groups) {
            for (SecureRestoreGroup group : groups) {
                // Don't count in progress restore groups
                if (group.isInProgress()) {
                    continue;
                }
                if (group.isSelected(fileId)) {
                    return true;
                }
            }
            // This is also false when there are no groups or when all of them are in progress.
            return false;
        }
    }
    
    /**
     * This is a non-static inner class, so each group holds a reference to its enclosing job.
     * Serializing a group therefore also serializes that job.
     */
    public class SecureRestoreGroup implements Serializable {
        private static final long serialVersionUID = -6151552857676404746L;
        private final long timestamp;
        private final List<FileId> topLevelFileIds;
        private final Set<FileId> selected;
        private final Set<FileId> notSelected;
        private boolean inProgress;
        
        public SecureRestoreGroup(RestoreGroup group) {
            this.timestamp = group.getTimestamp();
            PathSet pathSet = group.getPathSet();
            this.topLevelFileIds = pathSet.getTopLevelFileIds();
            this.selected = new HashSet<FileId>();
            this.notSelected = new HashSet<FileId>();
            // Selection is captured once here, so later changes to the group's PathSet are not
            // reflected. A FileId seen on both a selected and an unselected path lands in both
            // sets.
            Collection<Path> allPaths = pathSet.getAllPaths();
            for (Path path : allPaths) {
                if (path.isSelected()) {
                    selected.add(path.getFileId());
                } else {
                    notSelected.add(path.getFileId());
                }
            }
        }
        
        public long getTimestamp() {
            return timestamp;
        }

        public List<FileId> getTopLevelFileIds() {
            return topLevelFileIds;
        }

        public boolean isInProgress() {
            return inProgress;
        }

        /**
         * The flag is one-way: nothing shown clears it.
         */
        public void setInProgress() {
            this.inProgress = true;
        }

        public boolean isSelected(FileId fileId) {
            return selected.contains(fileId);
        }
        
        /**
         * This is not the negation of isSelected. An id in neither set returns false from both.
         */
        public boolean isNotSelected(FileId fileId) {
            return notSelected.contains(fileId);
        }
        
        @Override
        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("SecureRestoreGroup[");
            buffer.append("topLevelFileIds = ").append(topLevelFileIds);
            buffer.append(", timestamp = ").append(timestamp);
            buffer.append("]");
            
            return buffer.toString();
        }
    }
    
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(this.getClass().getSimpleName()).append("@").append(this.hashCode()).append("[ ");
        super.toString(b);
        b.append(", groups = ").append(groups);
        b.append("]");
        return b.toString();
    }
    

    /** 
     * Only checks that the message is of the expected type; no fields are read back.
     * @see com.renrilin.protos.api.IProtobufSerializable#fromProtobuf(com.google.protobuf.Message)
     */
    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        if (message == null || !(message instanceof LegacyStructure.SecureRestoreJob)) {
            throw new ProtoException("Could not deserialize " + this.getClass().getName() + ". The incoming protobuf message is invalid."); 
        }
    }
    

    @Override
    public Message toProtobuf() {
        LegacyStructure.SecureRestoreJob.Builder builder = LegacyStructure.SecureRestoreJob.newBuilder();
        // isInitialized checks that required fields are set. The assert below only runs when
        // assertions are enabled.
        builder.setRestoreId(getRestoreId());
        
        // Make sure we haven't dropped anything since you've added a property
        assert(builder.isInitialized());
        return builder.build();
    }
}
