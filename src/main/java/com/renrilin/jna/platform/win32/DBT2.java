package com.renrilin.jna.platform.win32;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.DBT;

/**
 * Additions to {@link DBT}.
 */
public interface DBT2 extends DBT {

    /**
     * Handle broadcast, read from the message's memory when built from a pointer.
     */
    public static class DEV_BROADCAST_HANDLE extends DBT.DEV_BROADCAST_HANDLE {

        public DEV_BROADCAST_HANDLE() {
            super();
        }

        public DEV_BROADCAST_HANDLE(Pointer memory) {
            super(memory);
        }
    }
}
