package com.ixlatra.common;

/**
 * The tool that user migration runs; stored in the config by name.
 */
public enum MigrationToolType {
    USMT
}
