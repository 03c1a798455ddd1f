package com.renrilin.backup.exception;

import com.renrilin.io.ControlException;

/**
 * Signals that the BackupQueue is not running.
 */
public class QueueNotRunning extends ControlException {

    private static final long serialVersionUID = 4684963727736645221L;

    /**
     * The message is passed straight through to ControlException.
     */
    public QueueNotRunning(String extMsg) {
        super(extMsg);
    }
}
