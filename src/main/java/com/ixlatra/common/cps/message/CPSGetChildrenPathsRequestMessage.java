/*
 * Carries a backup set id and a parent path for a request. The string constructor wraps the parent
 * in a Path and then delegates to the Path constructor. fromObject copies both fields from another
 * instance of this class.
 */
package com.ixlatra.common.cps.message;

import com.renrilin.io.path.Path;

public class CPSGetChildrenPathsRequestMessage extends CPSRequestMessage {
    private static final long serialVersionUID = -1524037933020609206L;

    private long backupSetId;
    private Path parent;

    public CPSGetChildrenPathsRequestMessage() {
        // no op
    }

    public CPSGetChildrenPathsRequestMessage(long backupSetId, String parent) {
        this(backupSetId, new Path(parent, true));
    }

    public CPSGetChildrenPathsRequestMessage(long backupSetId, Path parent) {
        this.backupSetId = backupSetId;
        this.parent = parent;
    }

    public long getBackupSetId() {
        return backupSetId;
    }

    /**
     * Populate this message from the given message
     * 
     * @param o
     */
    @Override
    public void fromObject(final Object o) {
        // The cast throws ClassCastException for any other type, and the parent reference is
        // shared with the source message rather than copied.
        final CPSGetChildrenPathsRequestMessage msg = (CPSGetChildrenPathsRequestMessage) o;
        this.backupSetId = msg.backupSetId;
        this.parent = msg.getParentPath();
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    public Path getParentPath() {
        return parent;
    }
}
