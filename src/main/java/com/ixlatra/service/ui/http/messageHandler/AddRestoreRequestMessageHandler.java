/*
 * Prepares an add-restore request in place by having the request's job generate its restore id.
 */
package com.ixlatra.service.ui.http.messageHandler;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.message.AddRestoreMessage;
import com.renrilin.messaging.IMessage;

public class AddRestoreRequestMessageHandler implements IRequestMessageHandler {

    @Override
    public void handle(final IMessage request, final CPService app) {
        final AddRestoreMessage msg = (AddRestoreMessage) request;
        msg.getJob().generateRestoreId();
    }
}
