/*
 * Request message holding a backup set id as a nullable Long, which fromObject copies from another
 * instance of the same class.
 */
package com.ixlatra.common.cps.message;

public class CPSGetRootPathsRequestMessage extends CPSRequestMessage {
    private static final long serialVersionUID = 3237840295514526086L;

    private Long backupSetId;

    public CPSGetRootPathsRequestMessage() {
        // no op
    }

    public CPSGetRootPathsRequestMessage(Long backupSetId) {
        this.backupSetId = backupSetId;
    }

    public Long getBackupSetId() {
        return backupSetId;
    }

    /**
     * Populate this message from the given message
     * 
     * @param o
     */
    @Override
    public void fromObject(final Object o) {
        final CPSGetRootPathsRequestMessage msg = (CPSGetRootPathsRequestMessage) o;
        // The id stays boxed, so a null left by the no-arg constructor is copied as null.
        this.backupSetId = msg.backupSetId;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
