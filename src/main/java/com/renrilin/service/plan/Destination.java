package com.renrilin.service.plan;

import com.renrilin.keys.DestinationGuid;

import java.io.Serializable;

/**
 * A destination offered to this computer. Two destinations with the same guid are equal, so a renamed destination is
 * not taken for a removed one.
 */
public class Destination implements Serializable {
    private static final long serialVersionUID = -1L;

    private final DestinationGuid guid;
    private final String name;
    private final long authorityClusterGuid;

    /**
     * @param authorityClusterGuid 0 when the destination has no authority.
     */
    public Destination(DestinationGuid guid, String name, long authorityClusterGuid) {
        this.guid = guid;
        this.name = name;
        this.authorityClusterGuid = authorityClusterGuid;
    }

    public DestinationGuid getGuid() {
        return guid;
    }

    public long getAuthorityClusterGuid() {
        return authorityClusterGuid;
    }

    @Override
    public int hashCode() {
        return guid.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Destination && guid.equals(((Destination) obj).guid);
    }

    @Override
    public String toString() {
        return "Destination[guid=" + guid + ", name=" + name + ", authorityClusterGuid=" + authorityClusterGuid + "]";
    }
}
