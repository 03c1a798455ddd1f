/*
 * Adds a user id to the base alert and puts it in the guid, so alerts of one class for different
 * users count as distinct. For example, a FriendInviteRequestAlert for user 42 gets guid
 * com.ixlatra.common.alert.FriendInviteRequestAlert|42.
 */
package com.ixlatra.common.alert;

public abstract class AbstractUserAlert extends AbstractAlert implements IUserAlert {
    private static final long serialVersionUID = -8718071661009123841L;
    private final int userId;

    public AbstractUserAlert(final long expiration, final int flags, final int userId) {
        super(expiration, flags);
        this.userId = userId;
    }

    public int getUserId() {
        return this.userId;
    }

    public String getGuid() {
        return getClass().getName() + '|' + getUserId();
    }

    /**
     * Unlike the parent, this shows the user id and leaves out expiration and name.
     */
    public String toString() {
        final StringBuffer buf = new StringBuffer();
        buf.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        buf.append("guid=").append(getGuid());
        buf.append(", user=").append(getUserId());
        buf.append(", flags=").append(this.flags);
        buf.append(" ]");
        return buf.toString();
    }
}
