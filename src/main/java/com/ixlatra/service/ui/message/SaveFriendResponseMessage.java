/*
 * Response message with no fields of its own; its remote id is its serialVersionUID.
 */
package com.ixlatra.service.ui.message;

public class SaveFriendResponseMessage extends AbstractServiceResponseMessage {
    private static final long serialVersionUID = 9026012951737599864L;

    public SaveFriendResponseMessage() {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
