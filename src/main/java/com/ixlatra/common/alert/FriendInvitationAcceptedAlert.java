/*
 * A per-user alert flagged for desktop notification, with expiration Long.MAX_VALUE. Its guid ends
 * in the user id, so there is one per class and user, and the stored display name is its only
 * history argument.
 */
package com.ixlatra.common.alert;

public class FriendInvitationAcceptedAlert extends AbstractUserAlert {
    private static final long serialVersionUID = 6285660697206880963L;

    private final String userDisplayName;

    public FriendInvitationAcceptedAlert(final int userId, final String userDisplayName) {
        super(Long.MAX_VALUE, IAlert.Flag.DESKTOP_NOTIFICATION, userId);
        this.userDisplayName = userDisplayName;
    }

    @Override
    public String getHistoryMessage() {
        return IAlert.class.getSimpleName() + '.' + getClass().getSimpleName();
    }

    @Override
    public Object[] getHistoryMessageObjects() {
        return new Object[] { userDisplayName };
    }

}
