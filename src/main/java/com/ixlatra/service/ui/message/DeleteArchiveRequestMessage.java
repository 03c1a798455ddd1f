/*
 * Asks the service to delete the archive described by a set of properties.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

import java.util.Properties;

public class DeleteArchiveRequestMessage extends RequestMessage implements IServiceMessage {

    static private final long serialVersionUID = 7881945056417707829L;

    private Properties archiveProperties = new Properties();

    public DeleteArchiveRequestMessage() {

    }

    public DeleteArchiveRequestMessage(Properties archive) {
        // The entries are copied into this message's own Properties, so later changes to the
        // caller's object do not reach it; a null argument throws NullPointerException.
        archiveProperties.putAll(archive);
    }

    public Properties getArchiveProperties() {
        return archiveProperties;
    }

    @Override
    public void fromObject(Object object) {
        DeleteArchiveRequestMessage msg = (DeleteArchiveRequestMessage) object;
        // After this, the message shares the other instance's Properties object instead of holding
        // a copy.
        this.archiveProperties = msg.archiveProperties;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
