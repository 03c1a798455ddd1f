package com.ixlatra.service.ui.message;

/**
 * Outcome of a RemoveFriendMessage.
 */
public class RemoveFriendResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 1108519393516436011L;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
