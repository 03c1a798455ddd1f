package com.renrilin.backup;

/**
 * Why a backup server is not ready to receive a backup. Peers send the code as its ordinal, so
 * new codes go at the end.
 */
public enum BackupNotReadyCode {
    NOT_AVAILABLE,
    DISABLED,
    BUSY,
    EXCEPTION,
    MANIFEST_NOT_INITIALIZED,
    MANIFEST_MIGRATION_NEEDED,
    MANIFEST_MAINTENANCE,
    MANIFEST_MOVED,
    LICENSE_LIMIT_REACHED,
    NETWORK_BLOCKED,
    BATTERY_BLOCKED,
    CAPACITY_REDUCED,
    INVALID_BLOCK_NUMBER;

    /**
     * @throws ArrayIndexOutOfBoundsException for an ordinal no code has
     */
    public static BackupNotReadyCode fromOrdinal(int ordinal) {
        return values()[ordinal];
    }
}
