/*
 * Scan-stop event that reuses ScanStatsMessage for its stats and its JSON form, and supplies only
 * its own remote id.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.path.ScanStats;

public class ScanStoppedMessage extends ScanStatsMessage implements IServiceMessage, IWebSocketEventMessage, IHttpNoAuthLegacyMessage {
    private static final long serialVersionUID = 6122675251205041629L;

    public ScanStoppedMessage() {
    }

    public ScanStoppedMessage(ScanStats scanStats) {
        super(scanStats);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
