package com.renrilin.messaging.security;

import com.google.common.collect.ImmutableList;

import java.util.List;

public enum PeerEntity {
    PRIVATE, // The private server
    PROVIDER, // The provider server
    AUTHORITY, // The authority servers
    STORAGE, // The storage servers
    ENDPOINT; // Devices that connect to the nodes

    /** Default identity, the endpoint */
    public static final PeerEntity DEFAULT_IDENTITY = PeerEntity.ENDPOINT;

    private static final List<PeerEntity> ALL_NODES;
    private static final List<PeerEntity> NON_PROVIDER_NODES;
    static {
        ALL_NODES = ImmutableList.of(PRIVATE, PROVIDER, AUTHORITY, STORAGE);
        NON_PROVIDER_NODES = ImmutableList.of(AUTHORITY, STORAGE);
    }

    public static List<PeerEntity> getAllNodeEntities() {
        return ALL_NODES;
    }

    public boolean isServer() {
        return ALL_NODES.contains(this);
    }

    public boolean isNonProviderNode() {
        return NON_PROVIDER_NODES.contains(this);
    }

    public boolean isEndpoint() {
        return this == ENDPOINT;
    }
}
