/*
 * Sends the offer code and requestor to Services as an add-friend-destination request when run.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.Services;

public class AddFriendDestinationAction extends AbstractAction {

    /**
     * Passed unchanged to sendAddFriendDestination, with no validation here.
     */
    private final String friendOfferCode;
    private final Object requestor;

    public AddFriendDestinationAction(String offerCode, Object requestor) {
        super();
        this.friendOfferCode = offerCode;
        this.requestor = requestor;
    }

    @Override
    public void run() {
        Services cps = Services.getInstance();
        cps.sendAddFriendDestination(friendOfferCode, requestor);
    }

}
