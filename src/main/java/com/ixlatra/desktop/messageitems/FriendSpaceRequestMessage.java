package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.alert.FriendSpaceRequestAlert;
import com.renrilin.event.IEvent;

import org.eclipse.swt.widgets.Composite;

/**
 * Asks whether to offer backup space to a friend who asked for it; the answer goes out as a
 * FriendSpaceRequestReplyEvent.
 */
public class FriendSpaceRequestMessage extends FriendInviteRequestMessage {

    public FriendSpaceRequestMessage(Composite parent, FriendSpaceRequestAlert alert) {
        super(parent, alert);
    }

    @Override
    protected IEvent createReplyEvent(int friendUserId, boolean accept) {
        return new FriendSpaceRequestReplyEvent(this, friendUserId, accept);
    }

    @Override
    protected Class<? extends IEvent> getReplyEventClass() {
        return FriendSpaceRequestReplyEvent.class;
    }

    /**
     * The source is the message item, so its alert can be removed once the answer is sent.
     */
    public static class FriendSpaceRequestReplyEvent extends com.renrilin.event.Event {
        private static final long serialVersionUID = 1L;

        private final int friendUserId;
        private final boolean accept;

        public FriendSpaceRequestReplyEvent(Object source, int friendUserId, boolean accept) {
            super(source);
            this.friendUserId = friendUserId;
            this.accept = accept;
        }

        public int getFriendUserId() {
            return friendUserId;
        }

        public boolean isAccept() {
            return accept;
        }
    }
}
