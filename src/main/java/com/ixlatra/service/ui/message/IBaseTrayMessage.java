package com.ixlatra.service.ui.message;

import com.renrilin.messaging.ui.ISessionMessage;

/**
 * Marker interface indicating that a message is sent to a tray. There are legacy
 * tray messages that do not use JSON and are still supported.
 * 
 */
public interface IBaseTrayMessage extends ISessionMessage {
}
