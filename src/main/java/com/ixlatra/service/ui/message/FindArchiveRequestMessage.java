/*
 * Asks the service to find the archive for a given path. fromObject copies the path from a
 * received instance.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

public class FindArchiveRequestMessage extends RequestMessage implements IServiceMessage {

    static private final long serialVersionUID = 713539905851812781L;

    private String path;

    public FindArchiveRequestMessage() {

    }

    public FindArchiveRequestMessage(String lPath) {
        // The path is stored as given; null is not checked.
        this.path = lPath;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    public String getPath() {
        return path;
    }

    @Override
    public void fromObject(Object object) {
        // The cast throws ClassCastException if the object is another message type.
        FindArchiveRequestMessage msg = (FindArchiveRequestMessage) object;
        this.path = msg.path;
    }
}
