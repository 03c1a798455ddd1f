/*
 * Scan-start event that reuses ScanStatsMessage for its stats and its JSON form, and supplies only
 * its own remote id.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.path.ScanStats;

public class ScanStartedMessage extends ScanStatsMessage implements IServiceMessage, IWebSocketEventMessage, IHttpNoAuthLegacyMessage {
    private static final long serialVersionUID = -5994640641841988861L;

    public ScanStartedMessage() {
    }

    public ScanStartedMessage(ScanStats scanStats) {
        super(scanStats);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
