package com.ixlatra.service.ui.message;

/**
 * Result code of a registration, kept for older UIs.
 */
public class RegisterResultMessage extends ServiceMessage {

    private static final long serialVersionUID = -1432003919342896170L;

    private int resultCode;

    public int getResultCode() {
        return resultCode;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
