/*
 * Identifies a backup pair by its source and target GUIDs, with a text form built once at
 * construction.
 */
package com.renrilin.backup;

import java.io.Serializable;

/**
 * Uniquely identifies a backup pair.
 *
 */
@Deprecated
public final class BackupId implements Serializable {
    private static final long serialVersionUID = 3054556840196566606L;

    private final long sourceGuid;
    private final long targetGuid;
    private final String pair;

    public BackupId(long sourceGuid, long targetGuid) {
        this.sourceGuid = sourceGuid;
        this.targetGuid = targetGuid;
        // Built as source>target; for example, 12 and 34 give 12>34. Both toString and hashCode
        // use this string.
        this.pair = getIdPair(this.sourceGuid, this.targetGuid);
    }

    public final long getSourceGuid() {
        return sourceGuid;
    }

    public final long getTargetGuid() {
        return targetGuid;
    }

    public static final String getIdPair(long sourceGuid, long targetGuid) {
        return sourceGuid + ">" + targetGuid;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof BackupId) {
            BackupId other = (BackupId) obj;
            // Equality uses both GUIDs and their order matters, so (12,34) differs from (34,12);
            // equal ids yield the same pair string, which keeps hashCode consistent.
            return (sourceGuid == other.sourceGuid && targetGuid == other.targetGuid);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return pair.hashCode();
    }

    @Override
    public String toString() {
        return pair;
    }

}
