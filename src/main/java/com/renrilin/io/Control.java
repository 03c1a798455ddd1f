package com.renrilin.io;

/**
 * Checked at intervals by long running work; throws to make the work stop.
 */
public interface Control {
    void check() throws ControlException;
}
