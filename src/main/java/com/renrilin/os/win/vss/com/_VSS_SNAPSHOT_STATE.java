/*
 * Wraps the COM enumeration for a snapshot's state, read from _VSS_SNAPSHOT_PROP.getM_eStatus. The
 * numbered stages run from PREPARING (1) through CREATED (9), followed by ABORTED (10) and DELETED
 * (11).
 */
package com.renrilin.os.win.vss.com;

import com.jniwrapper.IntegerParameter;
import com.jniwrapper.win32.com.types.ComEnumeration;

public class _VSS_SNAPSHOT_STATE extends ComEnumeration {

    public static final int VSS_SS_UNKNOWN = 0;

    public static final int VSS_SS_PREPARING = 1;

    public static final int VSS_SS_PROCESSING_PREPARE = 2;

    public static final int VSS_SS_PREPARED = 3;

    public static final int VSS_SS_PROCESSING_PRECOMMIT = 4;

    public static final int VSS_SS_PRECOMMITTED = 5;

    public static final int VSS_SS_PROCESSING_COMMIT = 6;

    public static final int VSS_SS_COMMITTED = 7;

    public static final int VSS_SS_PROCESSING_POSTCOMMIT = 8;

    public static final int VSS_SS_CREATED = 9;

    public static final int VSS_SS_ABORTED = 10;

    public static final int VSS_SS_DELETED = 11;

    /**
     * COUNT is one past the last state (DELETED = 11), so a valid state lies in 0..11.
     */
    public static final int VSS_SS_COUNT = 12;

    public _VSS_SNAPSHOT_STATE() {
    }

    public _VSS_SNAPSHOT_STATE(long val) {
        super(val);
    }

    public _VSS_SNAPSHOT_STATE(IntegerParameter t) {
        super(t);
    }

    public Object clone() {
        return new _VSS_SNAPSHOT_STATE(this);
    }
}
