/*
 * Carries a cluster's social network state: users, computers and target computer usages, together
 * with the cluster id, a date value and a reset flag. As a response message it wraps the inherited
 * peer response in its protobuf form. toProtobuf converts each element through the element's own
 * toProtobuf, and fromProtobuf rebuilds each element as a new object. equals and hashCode use the
 * same six fields, so messages with equal collections and scalars match whatever their inherited
 * response state.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.Computer;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.User;
import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.common.CoreStructure;
import com.renrilin.protos.shared.legacy.LegacyMessages;
import com.renrilin.protos.shared.legacy.LegacyStructure;
import com.google.protobuf.Message;

import java.util.ArrayList;
import java.util.Collection;

public class CPCSocialNetworkChangedMessage extends CPCResponseMessage implements IProtobufSerializable {

    private static final long serialVersionUID = 6587383502221900047L;

    private boolean reset = false;
    private long clusterGuid;
    private long socialNetworkDate;
    private Collection<User> users;
    private Collection<Computer> computers;
    private Collection<TargetComputerUsage> targetComputerUsages;

    /**
     * Starts with empty lists so that getUser and iteration work before any data is set.
     */
    public CPCSocialNetworkChangedMessage() {
        this.users = new ArrayList<User>();
        this.computers = new ArrayList<Computer>();
        this.targetComputerUsages = new ArrayList<TargetComputerUsage>();
    }

    /**
     * Stores the given collections as they are; null is allowed and skipped by toProtobuf, but
     * getUser then throws NullPointerException.
     */
    public CPCSocialNetworkChangedMessage(long clusterGuid, long socialNetworkDate, Collection<User> users, Collection<Computer> computers, Collection<TargetComputerUsage> targetComputerUsages, boolean reset) {
        this.clusterGuid = clusterGuid;
        this.socialNetworkDate = socialNetworkDate;
        this.reset = reset;
        this.users = users;
        this.computers = computers;
        this.targetComputerUsages = targetComputerUsages;
    }

    public boolean isReset() {
        return reset;
    }

    public void setReset(boolean v) {
        reset = v;
    }

    public long getClusterGuid() {
        return clusterGuid;
    }

    public long getSocialNetworkDate() {
        return socialNetworkDate;
    }

    public Collection<User> getUsers() {
        return users;
    }

    public void setUsers(Collection<User> users) {
        this.users = users;
    }

    public Collection<Computer> getComputers() {
        return computers;
    }

    public void setComputers(Collection<Computer> computers) {
        this.computers = computers;
    }

    public Collection<TargetComputerUsage> getTargetComputerUsages() {
        return targetComputerUsages;
    }

    /**
     * Scans the users in iteration order and returns the first one with that id, or null if none
     * matches; the cost grows with the number of users.
     */
    public User getUser(int userId) {
        for (User u : users) {
            if (u.getUserId() == userId) {
                return u;
            }
        }
        return null;
    }

    public void setTargetComputerUsages(Collection<TargetComputerUsage> targetComputerUsages) {
        this.targetComputerUsages = targetComputerUsages;
    }

    @Override
    public long getRemoteId() {
        return 6587383502221900047L;
    }

    @Override
    public void fromObject(Object o) {
        // Restores the inherited response state first, then shares this message's collections with
        // the source instead of copying them.
        super.fromObject(o);

        CPCSocialNetworkChangedMessage msg = (CPCSocialNetworkChangedMessage) o;
        this.reset = msg.reset;
        this.clusterGuid = msg.clusterGuid;
        this.socialNetworkDate = msg.socialNetworkDate;
        this.computers = msg.computers;
        this.users = msg.users;
        this.targetComputerUsages = msg.targetComputerUsages;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append(this.getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        buffer.append("clusterGuid=").append(this.clusterGuid);
        buffer.append(", socialNetworkDate=").append(this.socialNetworkDate);
        buffer.append(", users=").append(this.users);
        buffer.append(", computers=").append(this.computers);
        buffer.append(", targetComputerUsages=").append(this.targetComputerUsages);
        buffer.append(", reset=").append(this.reset);
        buffer.append(" ]");

        return buffer.toString();
    }

    @Override
    public Message toProtobuf() {
        LegacyMessages.CPCSocialNetworkChangedMessage.Builder builder = LegacyMessages.CPCSocialNetworkChangedMessage.newBuilder();

        // The peer response is always embedded. Null collections are skipped, so a null collection
        // and an empty one both produce no repeated entries.
        builder.setPeerResponse((CoreStructure.PeerResponseMessage) super.toProtobuf());
        builder.setReset(this.reset);
        builder.setClusterGuid(this.clusterGuid);
        builder.setSocialNetworkDate(this.socialNetworkDate);

        if (this.users != null) {
            for (User u : this.users) {
                builder.addUsers((CoreStructure.User) u.toProtobuf());
            }
        }

        if (this.computers != null) {
            for (Computer c : this.computers) {
                builder.addComputers((LegacyStructure.Computer) c.toProtobuf());
            }
        }

        if (this.targetComputerUsages != null) {
            for (TargetComputerUsage t : this.targetComputerUsages) {
                builder.addTargetComputerUsages((LegacyStructure.TargetComputerUsage) t.toProtobuf());
            }
        }

        assert (builder.isInitialized()); // Fail early
        return builder.build();
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        if (message == null || !(message instanceof LegacyMessages.CPCSocialNetworkChangedMessage))
            throw new ProtoException("Could not deserialize " + this.getClass().getCanonicalName() + ". The incoming protobuf message is invalid.");

        LegacyMessages.CPCSocialNetworkChangedMessage msg = (LegacyMessages.CPCSocialNetworkChangedMessage) message;

        if (msg.hasPeerResponse())
            super.fromProtobuf(msg.getPeerResponse());

        // Each optional scalar changes only when it is present, so a missing reset, cluster id or
        // date keeps the current value (false or 0 on a new instance).
        if (msg.hasReset())
            this.reset = msg.getReset();

        if (msg.hasClusterGuid())
            this.clusterGuid = msg.getClusterGuid();

        if (msg.hasSocialNetworkDate())
            this.socialNetworkDate = msg.getSocialNetworkDate();

        // A non-empty list replaces the current collection with a new ArrayList, while an empty
        // one leaves it untouched. A default-constructed instance therefore keeps its empty lists,
        // and one built with null collections keeps the nulls.
        if (msg.getUsersCount() > 0) {
            this.users = new ArrayList<User>();
            for (CoreStructure.User u : msg.getUsersList()) {
                User newU = new User();
                newU.fromProtobuf(u);
                this.users.add(newU);
            }
        }

        if (msg.getComputersCount() > 0) {
            this.computers = new ArrayList<Computer>();
            for (LegacyStructure.Computer c : msg.getComputersList()) {
                Computer cc = new Computer();
                cc.fromProtobuf(c);
                this.computers.add(cc);
            }
        }

        if (msg.getTargetComputerUsagesCount() > 0) {
            this.targetComputerUsages = new ArrayList<TargetComputerUsage>();
            for (LegacyStructure.TargetComputerUsage tcu : msg.getTargetComputerUsagesList()) {
                TargetComputerUsage newTcu = new TargetComputerUsage();
                newTcu.fromProtobuf(tcu);
                this.targetComputerUsages.add(newTcu);
            }
        }
    }

    @Override
    public int hashCode() {
        // Combines the fields with the 31-multiplier scheme. 1231 and 1237 are the values
        // Boolean.hashCode uses, and the shift-xor folds a long into an int as Long.hashCode does;
        // for example, clusterGuid 0x100000005 folds to 5 ^ 1 = 4.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.computers == null) ? 0 : this.computers.hashCode());
        result = prime * result + (this.reset ? 1231 : 1237);
        result = prime * result + (int) (this.clusterGuid ^ (this.clusterGuid >>> 32));
        result = prime * result + (int) (this.socialNetworkDate ^ (this.socialNetworkDate >>> 32));
        result = prime * result + ((this.targetComputerUsages == null) ? 0 : this.targetComputerUsages.hashCode());
        result = prime * result + ((this.users == null) ? 0 : this.users.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Compares exact classes, so an instance of a subclass is never equal to one of this type.
        if (getClass() != obj.getClass())
            return false;
        // Fields of the superclass are not compared, matching hashCode.
        CPCSocialNetworkChangedMessage other = (CPCSocialNetworkChangedMessage) obj;
        // Collections compare with their own equals; two ArrayLists match only when they hold
        // equal elements in the same order.
        if (this.computers == null) {
            if (other.computers != null)
                return false;
        } else if (!this.computers.equals(other.computers))
            return false;
        if (this.reset != other.reset)
            return false;
        if (this.clusterGuid != other.clusterGuid)
            return false;
        if (this.socialNetworkDate != other.socialNetworkDate)
            return false;
        if (this.targetComputerUsages == null) {
            if (other.targetComputerUsages != null)
                return false;
        } else if (!this.targetComputerUsages.equals(other.targetComputerUsages))
            return false;
        if (this.users == null) {
            if (other.users != null)
                return false;
        } else if (!this.users.equals(other.users))
            return false;
        return true;
    }
}
