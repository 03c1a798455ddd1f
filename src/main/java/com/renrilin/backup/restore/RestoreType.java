package com.renrilin.backup.restore;

/**
 * Type of restore.
 */
public enum RestoreType {
    /**
     * Ordinals follow declaration order, so reordering or inserting constants changes ordinal()
     * values.
     */
    PUSH, CLIENT, WEB
}
