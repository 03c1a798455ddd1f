package com.ixlatra.service.ui.message;

import com.renrilin.messaging.IJsonMessage;

/**
 * Marker interface for all our messages that are transmitted to the UI over the
 * web sockets event API. This is used to class all the messages that can be sent
 * to the UI independently without being the result of a request.
 *
 */
public interface IWebSocketEventMessage extends IJsonMessage {

}
