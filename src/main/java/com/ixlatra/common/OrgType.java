package com.ixlatra.common;

/**
 * The kind of organization the client belongs to; stored in the config by name.
 */
public enum OrgType {
    CONSUMER, BUSINESS, ENTERPRISE
}
