/*
 * HTTP request that holds one friend offer code; the ResponseType annotation names
 * AddFriendDestinationResponseMessage as its response.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;

@ResponseType(AddFriendDestinationResponseMessage.class)
public class AddFriendDestinationRequestMessage extends JsonRequestMessage implements IServiceMessage, IHttpMessage {
    private static final long serialVersionUID = -5148801011824020256L;
    private String friendOfferCode;

    public AddFriendDestinationRequestMessage() {
        super();
    }

    public AddFriendDestinationRequestMessage(String friendOfferCode) {
        super();
        this.friendOfferCode = friendOfferCode;
    }

    public String getFriendOfferCode() {
        return friendOfferCode;
    }

    /**
     * Copies the offer code from another instance of this class; any other type fails the cast.
     */
    @Override
    public void fromObject(Object o) {
        AddFriendDestinationRequestMessage msg = (AddFriendDestinationRequestMessage) o;
        this.friendOfferCode = msg.friendOfferCode;
    }

    @Override
    public long getRemoteId() {
        return -5148801011824020256L;
    }

    @Override
    public String toString() {
        // The code is appended with no separator, so base text "X" and code "abc" read "Xabc".
        return super.toString() + this.friendOfferCode;
    }
}
