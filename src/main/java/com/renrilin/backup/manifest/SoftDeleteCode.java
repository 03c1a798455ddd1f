package com.renrilin.backup.manifest;

/**
 * Reason an archive was soft-deleted.
 */
public enum SoftDeleteCode {
    DELETED,
    EXPIRED,
    /** The source's data key checksum no longer matches the archive's. */
    OLDKEY,
    BALANCED,
    OVERWRITTEN,
    ORPHANED,
    SEED_FAILED,
}
