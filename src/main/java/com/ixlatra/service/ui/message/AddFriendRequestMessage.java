/*
 * Request that carries one friend offer code. Unlike the destination request, it extends
 * RequestMessage and is not marked as an HTTP message.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

public class AddFriendRequestMessage extends RequestMessage implements IServiceMessage {
    private static final long serialVersionUID = 1978516375224246431L;
    private String friendOfferCode;

    public AddFriendRequestMessage() {
        super();
    }

    public AddFriendRequestMessage(String friendOfferCode) {
        super();
        this.friendOfferCode = friendOfferCode;
    }

    public String getFriendOfferCode() {
        return friendOfferCode;
    }

    @Override
    public void fromObject(Object o) {
        AddFriendRequestMessage msg = (AddFriendRequestMessage) o;
        this.friendOfferCode = msg.friendOfferCode;

    }

    @Override
    public long getRemoteId() {
        return 1978516375224246431L;
    }

    @Override
    public String toString() {
        // Appends the offer code directly after the base string with no separator; a null code
        // appears as "null".
        return super.toString() + this.friendOfferCode;
    }
}
