package com.ixlatra.service.ui.message;

import com.renrilin.messaging.IJsonMessage;

/**
 * Marker interface for all our messages that are transmitted to/from the service. Every new message
 * should implement this interface. This is used to map these messages to their HTTP counterparts.
 *
 */
public interface IHttpMessage extends IJsonMessage {
}
