package com.ixlatra.service;

import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.utils.Time;
import com.google.common.net.HostAndPort;

import java.io.Serializable;
import java.util.Objects;

/**
 * An authority location the client has used and may try again when the configured one does not
 * answer: a primary host and port, an optional secondary one, and when it last connected. Two
 * fallbacks with the same primary and secondary are equal.
 */
public class AuthorityFallback implements Serializable {

    private static final long serialVersionUID = 3512693574127469281L;

    private final HostAndPort primary;
    private final HostAndPort secondary;
    private long lastConnectedTs;

    public AuthorityFallback(HostAndPort primary, HostAndPort secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    public HostAndPort getPrimary() {
        return primary;
    }

    /**
     * @return the secondary location, or null
     */
    public HostAndPort getSecondary() {
        return secondary;
    }

    /**
     * @return when this fallback last connected, in milliseconds; 0 if never
     */
    public long getLastConnectedTs() {
        return lastConnectedTs;
    }

    public void updateLastConnectedTs() {
        lastConnectedTs = Time.getNowInMillis();
    }

    /**
     * @return true if the peer's location and public location are this fallback's primary and
     *         secondary
     */
    public boolean equalsRemotePeer(RemotePeer peer) {
        return matches(primary, peer.getLocation()) && matches(secondary, peer.getPublicLocation());
    }

    private static boolean matches(HostAndPort hostAndPort, ILocation location) {
        if (hostAndPort == null || location == null) {
            return hostAndPort == null && location == null;
        }
        return hostAndPort.getHost().equalsIgnoreCase(location.getAddress())
            && hostAndPort.getPortOrDefault(0) == location.getPort();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AuthorityFallback)) {
            return false;
        }
        final AuthorityFallback other = (AuthorityFallback) obj;
        return Objects.equals(primary, other.primary) && Objects.equals(secondary, other.secondary);
    }

    @Override
    public int hashCode() {
        return Objects.hash(primary, secondary);
    }

    @Override
    public String toString() {
        return "AuthorityFallback[primary=" + primary + ", secondary=" + secondary + ", lastConnectedTs=" + lastConnectedTs + "]";
    }
}
