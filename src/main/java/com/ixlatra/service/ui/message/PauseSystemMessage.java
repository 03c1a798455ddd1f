package com.ixlatra.service.ui.message;

/**
 * Pauses all backup activity for a number of minutes.
 */
public class PauseSystemMessage extends ServiceMessage {

    private static final long serialVersionUID = 8810930651404813306L;

    private int minutes;

    public PauseSystemMessage() {
    }

    public PauseSystemMessage(int minutes) {
        this.minutes = minutes;
    }

    public int getMinutes() {
        return minutes;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
