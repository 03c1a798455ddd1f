/*
 * Contract for handlers that adjust a request message in place, given the running service.
 */
package com.ixlatra.service.ui.http.messageHandler;

import com.ixlatra.service.CPService;
import com.renrilin.messaging.IMessage;

public interface IRequestMessageHandler {

    void handle(IMessage request, CPService app);

}
