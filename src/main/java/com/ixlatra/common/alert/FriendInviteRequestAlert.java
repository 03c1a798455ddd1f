/*
 * A desktop-notification alert tied to a user id, with expiration Long.MAX_VALUE. Because the guid
 * includes the user id, requests from different users stay separate, and the display name is the
 * single history argument.
 */
package com.ixlatra.common.alert;

public class FriendInviteRequestAlert extends AbstractUserAlert {
    private static final long serialVersionUID = 1929200240329813630L;

    private final String userDisplayName;

    public FriendInviteRequestAlert(final int userId, final String userDisplayName) {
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
