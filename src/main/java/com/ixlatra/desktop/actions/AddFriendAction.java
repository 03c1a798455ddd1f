/*
 * Sends an add-friend request for an offer code through the Services singleton and hands the
 * requestor along with it.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.Services;

public class AddFriendAction extends AbstractAction {

    /**
     * Stored as given, with no null or empty check.
     */
    private final String friendOfferCode;
    private final Object requestor;

    public AddFriendAction(String offerCode, Object requestor) {
        super();
        this.friendOfferCode = offerCode;
        this.requestor = requestor;
    }

    @Override
    public void run() {
        Services cps = Services.getInstance();
        cps.sendAddFriend(friendOfferCode, requestor);
    }

}
