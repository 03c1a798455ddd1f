/*
 * Answers a folder archive request with the guid of the archive and its properties. A null guid
 * means setGuid was never called.
 */
package com.ixlatra.service.ui.message;

import java.util.Properties;

public class CreateFolderArchiveResponseMessage extends AbstractServiceResponseMessage implements IHttpMessage {

    static private final long serialVersionUID = 7604418582443254662L;

    /**
     * Boxed so that "not set" (null) can be told apart from a guid of 0.
     */
    private Long guid = null;

    private Properties archiveProperties = new Properties();

    public CreateFolderArchiveResponseMessage() {

    }

    public void setGuid(long guid) {
        this.guid = Long.valueOf(guid);
    }

    public Long getGuid() {
        return guid;
    }

    public void setArchiveProperties(Properties archiveProperties) {
        // Replaces the contents and keeps this instance's own Properties; a null argument throws
        // NullPointerException from putAll.
        this.archiveProperties.clear();
        this.archiveProperties.putAll(archiveProperties);
    }

    public Properties getArchiveProperties() {
        return archiveProperties;
    }

    @Override
    public void fromObject(Object object) {
        // The superclass copies its own response state first.
        super.fromObject(object);
        CreateFolderArchiveResponseMessage msg = (CreateFolderArchiveResponseMessage) object;
        this.guid = msg.guid;
        // This takes the sender's Properties instance, whereas the setter copies entries.
        this.archiveProperties = msg.archiveProperties;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
