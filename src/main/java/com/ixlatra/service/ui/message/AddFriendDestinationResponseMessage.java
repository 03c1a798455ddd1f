/*
 * HTTP response to adding a friend destination; it adds only a remote id, matching
 * serialVersionUID, to the base error handling.
 */
package com.ixlatra.service.ui.message;

public class AddFriendDestinationResponseMessage extends AbstractServiceResponseMessage implements IHttpMessage {

    private static final long serialVersionUID = -293816328858570168L;

    public AddFriendDestinationResponseMessage() {
        super();
    }

    @Override
    public long getRemoteId() {
        return -293816328858570168L;
    }
}
