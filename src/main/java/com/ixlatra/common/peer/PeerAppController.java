/*
 * Base for app-facing peer controllers: holds the app and a peer layer that subclasses create and
 * clear, and declares an init, start, stop lifecycle.
 */
package com.ixlatra.common.peer;

import com.ixlatra.common.IClientBackupApp;
import com.renrilin.messaging.peer.PeerLayer;
import com.renrilin.peer.exception.PeerException;

public abstract class PeerAppController {
    protected PeerLayer peer;
    protected final IClientBackupApp app;

    protected PeerAppController(IClientBackupApp app) {
        this.app = app;
    }

    public abstract void init() throws PeerException;

    public abstract void start() throws PeerException;

    public abstract void stop();

    public PeerLayer getPeer() {
        return peer;
    }

    /**
     * String keys for values kept in a peer Session; PeerAgentController reads VALID and
     * AUTHORIZED as Boolean and VERSION as Long, and writes REQUEST.
     */
    public interface SessionKeys {
        static final String VALID = "PAC.VALID";
        static final String VERSION = "PAC.VERSION";

        static final String REQUEST = "PAC.REQUEST";
        static final String LOGGED_IN = "PAC.LOGGED_IN";
        static final String AUTO_REGISTER = "PAC.AUTO_REGISTER";
        static final String AUTHORIZED = "PAC.AUTHORIZED";
    }
}
