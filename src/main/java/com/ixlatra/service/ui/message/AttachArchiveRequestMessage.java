/*
 * Request carrying an archive's properties and a child guid, declared through the annotation to be
 * answered by an AttachArchiveResponseMessage.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;

import java.util.Properties;

@ResponseType(AttachArchiveResponseMessage.class)
public class AttachArchiveRequestMessage extends JsonRequestMessage implements IServiceMessage, IHttpMessage {

    private static final long serialVersionUID = 3651277907701782374L;

    private Properties archiveProperties = new Properties();

    private Long childGuid;

    public AttachArchiveRequestMessage() {
    }

    /**
     * The constructor copies the entries into the message's own Properties, so puts made later on
     * the caller's object do not show up here.
     */
    public AttachArchiveRequestMessage(Properties archive, Long childGuid) {
        this.archiveProperties.putAll(archive);
        this.childGuid = childGuid;
    }

    public Properties getArchiveProperties() {
        return archiveProperties;
    }

    public Long getChildGuid() {
        return childGuid;
    }

    @Override
    public void fromObject(Object o) {
        // Unlike the constructor, fromObject takes over the other message's Properties instance
        // itself; a cast failure is thrown if o is another type.
        final AttachArchiveRequestMessage msg = (AttachArchiveRequestMessage) o;
        this.archiveProperties = msg.archiveProperties;
        this.childGuid = msg.childGuid;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
