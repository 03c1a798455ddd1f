/*
 * Holds a network host and port, parses host:port strings and validates both parts. Equality,
 * ordering and hashCode all go through getFullAddress, so two locations match when their host:port
 * strings compare equal under LangUtils.compare. It also converts to and from the
 * CoreStructure.Location protobuf message, which carries only address and port.
 */
package com.renrilin.messaging;

import com.renrilin.net.HostAndPortUtil;
import com.renrilin.net.InetAddressUtil;
import com.renrilin.net.InvalidPortException;
import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.common.CoreStructure;
import com.renrilin.utils.LangUtils;
import com.google.common.net.HostAndPort;
import com.google.protobuf.Message;

import java.io.Serializable;
import java.net.InetSocketAddress;

public class Location implements ILocation, Serializable, Comparable<ILocation>, IProtobufSerializable {

    private static final long serialVersionUID = -1L;

    private String address;

    /**
     * Zero until set; ensurePort treats zero or below as having no port.
     */
    private int port;

    /**
     * Kept only as a value; it plays no part in equality, hashing or the protobuf form.
     */
    private int timeout;

    public Location() {

    }

    /**
     * Accepts host or host:port; a port embedded in the string is applied too.
     */
    public Location(String host) {
        setAddress(host);
    }

    /**
     * Copies only address and port, and both go through validation again.
     */
    public Location(ILocation loc) {
        this(loc.getAddress(), loc.getPort());
    }

    /**
     * Uses the textual IP of the socket address, not a host name.
     */
    public Location(InetSocketAddress address) {
        this(address.getAddress().getHostAddress(), address.getPort());
    }

    public Location(String address, int port) {
        setAddress(address);
        setPort(port);
    }

    /**
     * Checks the passed in host string for a port. If no port exists, it constructs and returns a host:port string with
     * the passed in default port.
     */
    public static String ensurePort(String host, int port) {
        // Example: ensurePort("host", 80) finds port 0, sets 80 and returns "host:80" from
        // getFullAddress. ensurePort("host:8080", 80) parses 8080 and returns the input unchanged.
        String hostAndPort = host;
        // check for port
        Location location = new Location(host);
        if (location.getPort() <= 0) {
            location.setPort(port);
            hostAndPort = location.getFullAddress();
        }
        return hostAndPort;
    }

    /**
     * Returns a full address (host:port)
     */
    @Override
    public String getFullAddress() {
        return HostAndPortUtil.from(address, port);
    }

    @Override
    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        // Null or empty text clears the address and leaves the port untouched.
        if (!LangUtils.hasValue(address)) {
            this.address = null;
            return;
        }

        if (!InetAddressUtil.isValidAddress(address, false, true, true)) {
            throw new IllegalArgumentException("Invalid address " + address);
        }

        // Splits off an embedded port, so "host:9000" stores host "host" and port 9000. Text
        // without a port keeps the current port.
        HostAndPort hostAndPort = HostAndPort.fromString(address);
        this.address = hostAndPort.getHost();
        if (hostAndPort.hasPort()) {
            setPort(hostAndPort.getPort());
        }
    }

    @Override
    public int getPort() {
        return port;
    }

    public void setPort(int port) throws InvalidPortException {
        if (!InetAddressUtil.isValidPort(port)) {
            throw new InvalidPortException("Port {} is invalid. {}", port, this);
        }
        this.port = port;
    }

    /**
     * Sets the port without validating it.
     * 
     * @param port
     */
    public void setPortUnsafe(int port) {
        // Bypasses the isValidPort check that setPort applies.
        this.port = port;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Override
    public String toString() {
        return getFullAddress();
    }

    /**
     * An overload, not an override; equals(Object) routes ILocation arguments here.
     */
    public boolean equals(ILocation l) {
        return compareTo(l) == 0;
    }

    @Override
    public int compareTo(ILocation l) {
        String st1 = getFullAddress();
        // A null argument compares as a null full address.
        String st2 = (l == null) ? null : l.getFullAddress();
        return LangUtils.compare(st1, st2, false);
    }

    public static int compareTo(ILocation loc1, ILocation loc2) {
        String st1 = (loc1 == null) ? null : loc1.getFullAddress();
        String st2 = (loc2 == null) ? null : loc2.getFullAddress();
        return LangUtils.compare(st1, st2, false);
    }

    @Override
    public boolean equals(Object obj) {
        // Any ILocation implementation can be equal by full address; other objects fall back to
        // identity.
        return (obj instanceof ILocation) ? equals((ILocation) obj) : super.equals(obj);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // The hash is 31 plus the full address's hash, or 31 when that is null.
        String fullAddress = getFullAddress();
        return prime + ((fullAddress == null) ? 0 : fullAddress.hashCode());
    }

    public boolean isFullAddressValid() {
        // Requires a non-empty host and a port accepted by isValidPort; timeout is ignored.
        return LangUtils.hasValue(address) && InetAddressUtil.isValidPort(port);
    }

    public static Location getValidLocation(String fullAddress) {
        Location location = null;
        if (LangUtils.hasValue(fullAddress)) {
            // The constructor throws on malformed text, so null is returned only for empty input
            // or a location whose port is unset or invalid.
            Location tmp = new Location(fullAddress);
            if (tmp.isFullAddressValid()) {
                location = tmp;
            }
        }
        return location;
    }

    @Override
    public Message toProtobuf() {
        CoreStructure.Location.Builder b = CoreStructure.Location.newBuilder();
        // A null address is skipped because protobuf builder setters reject null.
        if (getAddress() != null) {
            b.setAddress(getAddress());
        }
        b.setPort(getPort());

        return b.build();
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        if (message == null || !(message instanceof CoreStructure.Location)) {
            throw new ProtoException("Could not deserialize Location. The incoming protobuf message is invalid.");
        }

        CoreStructure.Location incomingLocation = (CoreStructure.Location) message;
        // The port is validated first and may throw before the address changes. The address is
        // then taken unvalidated, and an unset field arrives as an empty string.
        setPort(incomingLocation.getPort());
        this.address = incomingLocation.getAddress();
    }

    /**
     * Builds the same message as toProtobuf.
     */
    public Message toCoreStructure() {
        CoreStructure.Location.Builder builder = CoreStructure.Location.newBuilder();
        if (getAddress() != null) {
            builder.setAddress(getAddress());
        }
        builder.setPort(getPort());

        return builder.build();
    }

    public void fromUtilStructure(CoreStructure.Location location) throws ProtoException {
        if (location == null) {
            throw new ProtoException("Could not deserialize Location. The incoming protobuf message is invalid.");
        }

        // Unlike fromProtobuf, the address is assigned before the port check, so an invalid port
        // still leaves the new address set.
        this.address = location.getAddress();
        setPort(location.getPort());
    }
}
