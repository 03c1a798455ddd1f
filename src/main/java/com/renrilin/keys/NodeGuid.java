/*
 * Wraps a long node identifier built from a nullable Long or a decimal string.
 */
package com.renrilin.keys;

/**
 * Uniquely identifies a node.
 */
public class NodeGuid extends AbstractGuid<NodeGuid> {

    private static final long serialVersionUID = -3012271927865560999L;

    /**
     * Returns null for a null argument instead of failing when unboxed.
     */
    public static NodeGuid of(final Long nodeGuid) {
        return nodeGuid != null ? new NodeGuid(nodeGuid) : null;
    }

    private NodeGuid(final long nodeGuid) {
        super(nodeGuid);
    }

    public NodeGuid(final String nodeGuidStr) {
        super(Long.parseLong(nodeGuidStr));
    }
}
