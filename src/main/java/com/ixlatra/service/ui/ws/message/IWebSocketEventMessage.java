/*
 * Marks JSON messages sent over WebSocket sessions; adds no methods.
 */
package com.ixlatra.service.ui.ws.message;

import com.renrilin.messaging.IJsonMessage;

public interface IWebSocketEventMessage extends IJsonMessage {

}
