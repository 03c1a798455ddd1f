package com.renrilin.backup.event.manifest;

import com.renrilin.backup.BackupClient;
import com.renrilin.backup.event.ABackupEntityEvent;

/**
 * An event to tell the client to rescan.
 */
public class RescanEvent extends ABackupEntityEvent {

    private static final long serialVersionUID = 4844915251193799174L;

    /**
     * Stays zero unless setDelayMs is called; it is the only field here that can change after
     * construction.
     */
    private long delayMs;

    public RescanEvent(final BackupClient client) {
        super(client);
    }

    /**
     * Not cached: each call asks the source entity for its target id.
     */
    public long getTargetGuid() {
        return super.getBackupEntity().getTargetId();
    }

    public long getDelayMs() {
        return delayMs;
    }

    public void setDelayMs(long delayMs) {
        this.delayMs = delayMs;
    }

}
