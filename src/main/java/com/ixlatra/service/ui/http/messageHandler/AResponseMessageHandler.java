/*
 * Base class for response handlers. It keeps the service instance so subclasses can reach its
 * configuration, UI and event publishing.
 */
package com.ixlatra.service.ui.http.messageHandler;

import com.ixlatra.service.CPService;

public abstract class AResponseMessageHandler implements IResponseMessageHandler {

    protected final CPService app;

    public AResponseMessageHandler(final CPService app) {
        this.app = app;
    }
}
