/*
 * Response to an archive attach request that echoes back the submitted archive properties along
 * with a child guid. fromObject lets the parent copy its fields before this class copies its own
 * two.
 */
package com.ixlatra.service.ui.message;

import java.util.Properties;

public class AttachArchiveResponseMessage extends AbstractServiceResponseMessage implements IHttpMessage {

    private static final long serialVersionUID = -3034316574302387233L;
    /** Original Properties object submitted in AttachArchiveRequestMessage */
    private Properties originalArchive = new Properties();

    private Long childGuid;

    public AttachArchiveResponseMessage() {
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final AttachArchiveResponseMessage msg = (AttachArchiveResponseMessage) o;
        // This assigns the other message's Properties reference, so both messages share one
        // instance after the call.
        this.originalArchive = msg.originalArchive;
        this.childGuid = msg.childGuid;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    /**
     * Clearing first keeps the same Properties instance and drops keys that the new archive lacks.
     */
    public void setOriginalArchive(Properties archive) {
        originalArchive.clear();
        originalArchive.putAll(archive);
    }

    public Properties getOriginalArchive() {
        return originalArchive;
    }

    public Long getChildGuid() {
        return childGuid;
    }

    public void setChildGuid(Long childGuid) {
        this.childGuid = childGuid;
    }

}
