/*
 * Wraps one replaceable Computer so that views can keep a single stable model object while
 * setComputer swaps the data underneath. Every getter delegates to the wrapped Computer and
 * returns a neutral default (null, 0, false, empty Properties, DisconnectedCode.NONE) while it is
 * null. Every setter does nothing in that state. The model also keeps state of its own,
 * independent of the wrapped object: GUIDs of restore targets gathered from usage records, and a
 * connection discovery status. It builds the display strings and the sort order that
 * ComputerListModel uses.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.common.Computer;
import com.ixlatra.common.IComputer;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.net.ConnectionDiscoveryStatus;
import com.ixlatra.service.CPText;
import com.renrilin.crypto.MD5Value;
import com.renrilin.messaging.ILocation;
import com.renrilin.net.HostAndPortUtil;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class ComputerModel extends Model implements IComputer, Comparable<ComputerModel> {

    private Computer computer;
    private ConnectionDiscoveryStatus connectionDiscoveryStatus;
    /**
     * Lives on the model, not the Computer, so it persists across setComputer calls; filled by
     * addUsage and emptied by clearUsages.
     */
    private final Set<Long> restoreTargets = new HashSet<>();

    public ComputerModel() {
        super();
    }

    public ComputerModel(Computer computer) {
        this.computer = computer;
    }

    @Override
    public String getName() {
        return computer != null ? computer.getName() : null;
    }

    /**
     * Falls back to the local address when the name has no value, so unnamed computers still show
     * something.
     */
    public String getDisplayName() {
        if (!LangUtils.hasValue(getName()))
            return getAddress();
        else
            return getName();
    }

    @Override
    public String getAddress() {
        return computer != null ? computer.getAddress() : null;
    }

    @Override
    public String getFullAddress() {
        return computer != null ? computer.getFullAddress() : null;
    }

    /**
     * Uses the public location when it has an address. For example, address a with port 4242 gives
     * HostAndPortUtil.from(a, 4242), while a port of 0 or below gives just a. Without a usable
     * public address it falls back to getFullAddress, which can be null.
     */
    public String getDisplayPublicAddress() {
        if (computer != null) {
            ILocation pubLoc = computer.getPublicLocation();
            if (pubLoc != null) {
                String address = pubLoc.getAddress();
                if (LangUtils.hasValue(address)) {
                    int port = pubLoc.getPort();
                    if (port > 0) {
                        return HostAndPortUtil.from(address, port);
                    } else {
                        return address;
                    }
                }
            }
        }
        return getFullAddress();
    }

    /**
     * Null without a Computer and "-" without a local address. Otherwise it returns the full
     * address, combined with the public one through the "addressValue" text template when a public
     * location exists.
     */
    public String getDisplayAddress() {
        if (computer == null) {
            return null;
        }
        // no address known
        if (!LangUtils.hasValue(getAddress())) {
            return "-";
        }
        String addr = getFullAddress();
        ILocation pubLoc = computer.getPublicLocation();
        if (pubLoc != null) {
            String external = getDisplayPublicAddress();
            addr = CPText.getString("addressValue", addr, external);
        }
        return addr;
    }

    @Override
    public int getPort() {
        return computer != null ? computer.getPort() : 0;
    }

    @Override
    public Properties getProperties() {
        return computer != null ? computer.getProperties() : new Properties();
    }

    @Override
    public long getGuid() {
        return computer != null ? computer.getGuid() : 0;
    }

    @Override
    public Long getParentGuid() {
        // An empty model reports a parent GUID of 0 rather than null, unlike getAuthorityGuid.
        return computer != null ? computer.getParentGuid() : Long.valueOf(0L);
    }

    public Long getAuthorityGuid() {
        return computer != null ? computer.getAuthorityGuid() : null;
    }

    @Override
    public boolean isChild() {
        return computer != null ? computer.isChild() : false;
    }

    @Override
    public int getUserId() {
        return computer != null ? computer.getUserId() : 0;
    }

    @Override
    public boolean isSource() {
        return computer != null ? computer.isSource() : false;
    }

    public boolean isTarget() {
        return computer != null ? computer.isTarget() : false;
    }

    @Override
    public boolean isAvailableTarget() {
        // The local computer is never reported as an available target, whatever its own flag says.
        return computer != null ? !computer.isSelf() && computer.isAvailableTarget() : false;
    }

    public long getOfferedBytesOnTarget() {
        return computer != null ? computer.getOfferedBytesOnTarget() : 0;
    }

    /**
     * These setters write through to the wrapped Computer; with none present the value is dropped,
     * not kept for later.
     */
    public void setConnectedTimeInMillis(long connectedTimeInMillis) {
        if (!isEmpty()) {
            computer.setConnectedTimeInMillis(connectedTimeInMillis);
        }
    }

    public void setBlacklisted(boolean blacklisted) {
        if (!isEmpty()) {
            computer.setBlacklisted(blacklisted);
        }
    }

    public IComputer.DisconnectedCode getDisconnectedCode() {
        return computer != null ? computer.getDisconnectedCode() : IComputer.DisconnectedCode.NONE;
    }

    public void setDisconnectedCode(DisconnectedCode dcode) {
        if (!isEmpty()) {
            computer.setDisconnectedCode(dcode);
        }
    }

    public long getReconnectTime() {
        return computer != null ? computer.getReconnectTime() : 0;
    }

    public void setReconnectTime(long time) {
        if (!isEmpty()) {
            computer.setReconnectTime(time);
        }
    }

    @Override
    public boolean isDeleted() {
        return computer != null ? computer.isDeleted() : false;
    }

    public long getConnectedTimeInMillis() {
        return !isEmpty() ? computer.getConnectedTimeInMillis() : 0;
    }

    public boolean isBlacklisted() {
        return computer != null ? computer.isBlacklisted() : false;
    }

    /**
     * Replacing the Computer fires no event and keeps the restore targets and discovery status;
     * ComputerListModel calls notifyUpdate itself.
     */
    public void setComputer(Computer computer) {
        this.computer = computer;
    }

    @Override
    public boolean isSelf() {
        return computer != null ? computer.isSelf() : false;
    }

    @Override
    public boolean isCpc() {
        return computer != null ? computer.isCpc() : false;
    }

    public boolean isServer() {
        return computer != null ? computer.isServer() : false;
    }

    public boolean isRestoreServer() {
        return computer != null ? computer.isRestoreServer() : false;
    }

    /**
     * Reads the same backup code as getBackupCode, without its development-environment fallback.
     */
    public String getFriendCode() {
        return computer != null ? computer.getBackupCode() : null;
    }

    @Override
    public boolean isOwn() {
        return computer != null ? computer.isOwn() : false;
    }

    public Collection<Long> getRestoreTargets() {
        // Returns a copy, so callers cannot change the model's set.
        return new ArrayList<Long>(restoreTargets);
    }

    public void addUsage(TargetComputerUsage usage) {
        // The assertion requires each usage to name this model's computer as its source; the
        // target GUID is added, and repeats collapse in the set.
        assert (usage.getSourceGuid() == computer.getGuid());
        restoreTargets.add(usage.getTargetGuid());
    }

    public void clearUsages() {
        restoreTargets.clear();
    }

    /**
     * Orders self before all others, then the CPC, then by name when both have one. For example,
     * with this as self and another not self, Boolean(false).compareTo(true) is negative, so this
     * sorts first. Equal GUIDs compare as 0, and when names are missing or equal the hashCode
     * values decide.
     */
    @Override
    public int compareTo(ComputerModel another) {
        if (another == null) {
            return 1;
        }
        if (getGuid() == another.getGuid()) {
            return 0;
        }
        int compare = new Boolean(another.isSelf()).compareTo(isSelf());
        if (compare != 0) {
            return compare;
        }
        compare = new Boolean(another.isCpc()).compareTo(isCpc());
        if (compare != 0) {
            return compare;
        }
        if (LangUtils.hasValue(getName()) && LangUtils.hasValue(another.getName())) {
            compare = getName().compareTo(another.getName());
            if (compare != 0) {
                return compare;
            }
        }

        return new Integer(hashCode()).compareTo(another.hashCode());
    }

    public Computer getComputerObject() {
        return computer;
    }

    public boolean isEmpty() {
        return (computer == null);
    }

    /**
     * In a development environment a Computer without a backup code gets a fixed placeholder; an
     * empty model returns null.
     */
    public String getBackupCode() {
        String code = null;
        if (computer != null) {
            code = computer.getBackupCode();
            if (!LangUtils.hasValue(code) && SystemProperties.isDevEnv()) {
                code = "QWERTY";
            }
        }
        return code;
    }

    public MD5Value getPrivateKeyChecksum() {
        return computer != null ? computer.getDataKeyChecksum() : null;
    }

    public ConnectionDiscoveryStatus getConnectionDiscoveryStatus() {
        return connectionDiscoveryStatus;
    }

    public void setConnectionDiscoveryStatus(ConnectionDiscoveryStatus connectionDiscoveryStatus) {
        this.connectionDiscoveryStatus = connectionDiscoveryStatus;
    }

    /**
     * Chooses the localized destination label: folder for child computers, online for the CPC, and
     * otherwise by product mode and ownership. Traced: a consumer build with a computer that is
     * not own gives friend; a pro build that is not own, or own without autoOfferSelf, gives
     * online; own in a consumer build, or own with autoOfferSelf in pro, gives computer.
     */
    public String getDestinationType() {
        // Only compute destinations that are available and not self
        if (isSelf()) {
            // With assertions off, self and unavailable targets return null instead of failing.
            assert(false);
            return null;
        }
        if (!isAvailableTarget()) {
            assert(false);
            return null;
        }
        if (isChild()) {
            return CPText.getString("Backup.Destination.Type.folder");
        }
        if (isCpc()) {
            return CPText.getString("Backup.Destination.Type.online");
        }
        // Requires the AppModel and UserListModel singletons, and the current user, to exist
        // already.
        boolean pro = !AppModel.getInstance().isConsumer();
        boolean autoOfferSelf = UserListModel.getInstance().getMyUser().isAutoOfferSelf();
        if (!isOwn() && !pro) {
            return CPText.getString("Backup.Destination.Type.friend");
        } else if (pro && (!isOwn() || !autoOfferSelf)) {
            return CPText.getString("Backup.Destination.Type.online");
        } else {
            return CPText.getString("Backup.Destination.Type.computer");
        }
    }

    @Override
    public String toString() {
        return computer != null ? computer.toString() : "null";
    }

}
