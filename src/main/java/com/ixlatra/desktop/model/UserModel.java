/*
 * Wraps an optional server User record for the desktop UI, forwarding each IUser query to it and
 * returning a default when the record is absent (0, null or false, but true for isInvited,
 * isFriendshipInitiator and isOffered). It also tracks whether, and for how long, the user has
 * been connected, through an inner ConnectedDurationModel whose observers are separate from this
 * model's. Callers set the connect time with setConnectedTimeInMillis and push refreshes with
 * notifyConnectedUpdate. Instances sort by display name, then username, then hash code.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.common.IUser;
import com.ixlatra.common.User;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;

import java.util.Properties;

public class UserModel extends Model implements IUser, Comparable<UserModel> {

    public UserModel() {
    }

    /**
     * The self flag marks the local user; it forces isOffered to true and is kept even when
     * setUser later swaps the record.
     */
    public UserModel(User user, boolean self) {
        this.user = user;
        this.self = self;
    }

    /**
     * Observers added here are attached to the duration model, not to this UserModel, so they are
     * reached through notifyConnectedUpdate rather than this model's own updates.
     */
    public void addConnectionDurationObserver(IModelObserver observer) {
        connected.addObserver(observer);
    }

    public void removeConnectionDurationObserver(IModelObserver observer) {
        connected.removeObserver(observer);
    }

    private User user;
    /**
     * Created once per UserModel and never replaced, so duration observers stay attached across
     * setUser calls.
     */
    private final ConnectedDurationModel connected = new ConnectedDurationModel();
    private boolean self;;

    public User getUserObject() {
        return user;
    }

    /**
     * Only swaps the record; no notification is sent here, and passing null makes isEmpty true and
     * every getter fall back to its default.
     */
    public void setUser(User user) {
        this.user = user;
    }

    /**
     * IUser
     */
    @Override
    public int getUserId() {
        // Zero stands in for the id whenever there is no record.
        return user != null ? user.getUserId() : 0;
    }

    @Override
    public String getUserUid() {
        return user != null ? user.getUserUid() : null;
    }

    /**
     * IUser
     */
    @Override
    public String getUsername() {
        return user != null ? user.getUsername() : null;
    }

    /**
     * IUser
     */
    @Override
    public String getEmail() {
        return user != null ? user.getEmail() : null;
    }

    /**
     * IUser
     */
    @Override
    public String getFirstName() {
        return user != null ? user.getFirstName() : null;
    }

    /**
     * IUser
     */
    @Override
    public String getLastName() {
        return user != null ? user.getLastName() : null;
    }

    /**
     * IUser
     */
    @Override
    public String getNickname() {
        return user != null ? user.getNickname() : null;
    }

    public String getDisplayName() {
        return user != null ? user.getDisplayName() : null;
    }

    /**
     * IUser
     */
    @Override
    public String getOrgName() {
        return user != null ? user.getOrgName() : null;
    }

    /**
     * IUser
     */
    @Override
    public boolean isAccepted() {
        return user != null ? user.isAccepted() : false;
    }

    @Override
    public boolean isDeclined() {
        return user != null ? user.isDeclined() : false;
    }

    /**
     * IUser
     */
    @Override
    public boolean isInvited() {
        // Without a record the user counts as still invited, unlike isAccepted and isDeclined,
        // which default to false.
        return user != null ? user.isInvited() : true;
    }

    public boolean isFriendshipInitiator() {
        return user != null ? user.isFriendshipInitiator() : true;
    }

    @Override
    public boolean isOffered() {
        // With a record, the local user counts as offered even when the record says otherwise;
        // without a record the answer is true either way.
        return user != null ? user.isOffered() || self : true;
    }

    @Override
    public long getOfferedBytes() {
        return user != null ? user.getOfferedBytes() : 0;
    }

    @Override
    public boolean isRequestForSpace() {
        return user != null ? user.isRequestForSpace() : false;
    }

    public boolean isUsernameFromAuthorityLocationConfig() {
        return user != null ? user.isUsernameFromAuthorityLocationConfig() : false;
    }

    public boolean isSsoAuthEnabled() {
        return user != null ? user.isSsoAuthEnabled() : false;
    }

    public boolean isSelf() {
        return self;
    }

    @Override
    public boolean isLockedSecurityKey() {
        return user != null ? user.isLockedSecurityKey() : false;
    }

    public boolean isAutoOfferSelf() {
        // The record's value is a nullable Boolean, so a record that leaves it unset takes the
        // same fallback as a missing record. For example, no value on an Enterprise install gives
        // false, and on any other install gives true.
        if (user != null && user.isAutoOfferSelf() != null) {
            return user.isAutoOfferSelf();
        } else {
            // note, if there is no user record from the server we will have to guess
            // if auto offer is enabled or not
            final boolean isEnterprise = AppModel.getInstance().isEnterprise();

            // without a user record, only non-Enterprise defaults to enabled
            return !isEnterprise;
        }
    }

    public boolean isAllowLocalFolders() {
        // Same fallback rule as isAutoOfferSelf: an unset value or a missing record yields false
        // on Enterprise and true elsewhere.
        if (user != null && user.isAllowLocalFolders() != null) {
            return user.isAllowLocalFolders();
        } else {
            // note, if there is no user record from the server we will have to guess
            // if local folders are enabled or not
            final boolean isEnterprise = AppModel.getInstance().isEnterprise();

            // without a user record, only non-Enterprise defaults to enabled
            return !isEnterprise;
        }
    }

    @Override
    public Properties getProperties() {
        // Without a record, a new empty Properties is returned on each call, so callers can read
        // it without a null check, but anything put into it is not kept.
        return user != null ? user.getProperties() : new Properties();
    }

    public long getConnectedDuration() {
        return connected.getDuration();
    }

    public boolean isConnected() {
        return connected.isConnected();
    }

    public void setConnectedTimeInMillis(long connectedTimeInMillis) {
        connected.setConnectedTimeInMillis(connectedTimeInMillis);
    }

    /**
     * A non-static inner class, so that getUserId can reach the enclosing UserModel; its toString
     * prints the elapsed milliseconds.
     */
    public class ConnectedDurationModel extends Model {

        @Override
        public String toString() {
            return Long.toString(getDuration());
        }

        /**
         * Zero means not connected; any positive timestamp counts as connected.
         */
        private long connectedTimeInMillis = 0;

        public int getUserId() {
            return UserModel.this.getUserId();
        }

        public void setConnectedTimeInMillis(long connectedTimeInMillis) {
            this.connectedTimeInMillis = connectedTimeInMillis;
        }

        public long getDuration() {
            // Elapsed time since the connect timestamp. For example, a connect time of 1000 and a
            // current time of 61000 give 60000. While the timestamp is 0, the result is the
            // current clock value itself, so check isConnected first.
            return Time.getNowInMillis() - connectedTimeInMillis;
        }

        public boolean isConnected() {
            return connectedTimeInMillis > 0;
        }
    }

    /**
     * Joins first and last name with a space and falls back to the nickname only when both are
     * empty. For example, first "Ann" with no last name gives "Ann", while no first name with last
     * "Lee" gives " Lee", with a leading space.
     */
    public String getFullName() {
        final StringBuilder sb = new StringBuilder();
        if (LangUtils.hasValue(getFirstName())) {
            sb.append(getFirstName());
        }
        if (LangUtils.hasValue(getLastName())) {
            sb.append(' ').append(getLastName());
        }
        if (!LangUtils.hasValue(sb.toString())) {
            sb.append(getNickname());
        }
        return sb.toString();
    }

    public boolean isTwitterEnabled() {
        return user != null ? user.isTwitterEnabled() : false;
    }

    public String getTwitterScreenName() {
        return user != null ? user.getTwitterScreenName() : null;
    }

    /**
     * Display names are compared only when both sides have one, then usernames under the same
     * rule, then hash codes as the last tiebreak. For example, two models both shown as "Sam" are
     * ordered by username. Equal hash codes still give 0.
     */
    @Override
    public int compareTo(UserModel another) {
        int compare = 0;
        if (compare == 0 && LangUtils.hasValue(getDisplayName()) && LangUtils.hasValue(another.getDisplayName())) {
            compare = getDisplayName().compareTo(another.getDisplayName());
        }
        if (compare == 0 && LangUtils.hasValue(getUsername()) && LangUtils.hasValue(another.getUsername())) {
            compare = getUsername().compareTo(another.getUsername());
        }
        if (compare == 0) {
            compare = (new Integer(this.hashCode())).compareTo(new Integer(another.hashCode()));
        }
        return compare;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append(getClass().getSimpleName());
        builder.append("@");
        builder.append(hashCode());
        builder.append("[user=");
        builder.append(user);
        builder.append(", connected=");
        builder.append(connected);
        builder.append(", self=");
        builder.append(self);
        builder.append("]");
        return builder.toString();
    }

    /**
     * True only when no record is held; every getter then returns its default.
     */
    public boolean isEmpty() {
        return user == null;
    }

    /**
     * The duration is computed on each read and never pushed, so this call is how duration
     * observers learn to redraw.
     */
    public void notifyConnectedUpdate() {
        connected.notifyUpdate();
    }

}
