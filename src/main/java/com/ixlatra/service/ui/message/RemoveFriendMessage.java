package com.ixlatra.service.ui.message;

/**
 * Asks the service to remove a friend; the authority's answer comes back as a
 * RemoveFriendResponseMessage.
 */
public class RemoveFriendMessage extends ServiceMessage {

    private static final long serialVersionUID = 5239004662587036614L;

    private int userId;

    public RemoveFriendMessage() {
    }

    public RemoveFriendMessage(int userId) {
        this.userId = userId;
    }

    public int getUserId() {
        return userId;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
