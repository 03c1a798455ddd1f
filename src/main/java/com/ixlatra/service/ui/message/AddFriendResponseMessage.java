/*
 * Response that carries the added friend's user id. The id stays 0 until setFriendUserId is
 * called, and fromObject copies the errors first and then the id.
 */
package com.ixlatra.service.ui.message;

public class AddFriendResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -5349906844812600496L;

    private int friendUserId = 0;

    @Override
    public long getRemoteId() {
        return -5349906844812600496L;
    }

    public void setFriendUserId(int newFriendUserId) {
        this.friendUserId = newFriendUserId;
    }

    public int getFriendUserId() {
        return friendUserId;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        AddFriendResponseMessage msg = (AddFriendResponseMessage) o;
        this.friendUserId = msg.friendUserId;
    }
}
