/*
 * Merges a save-destination request into the service's own Computer for that GUID. The stored
 * object replaces the one in the request, so later steps act on it.
 */
package com.ixlatra.service.ui.http.messageHandler;

import com.ixlatra.common.Computer;
import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.message.SaveDestinationMessage;
import com.renrilin.messaging.IMessage;

public class SaveDestinationMessageHandler implements IRequestMessageHandler {

    @Override
    public void handle(final IMessage request, final CPService app) {
        final SaveDestinationMessage saveDestReqMessage = (SaveDestinationMessage) request;

        // getComputer is expected to find the GUID; the name comparison below dereferences the
        // result.
        final Computer originalComputer = app.getComputer(saveDestReqMessage.getGuid());
        final Computer updatedComputer = saveDestReqMessage.getDestination();

        // A name is copied only when one is present and differs from the stored one.
        if (updatedComputer.hasName() && !updatedComputer.getName().equals(originalComputer.getName())) {
            originalComputer.setName(updatedComputer.getName());
        }

        // Deletion only turns on: a request whose computer is not deleted never clears the stored
        // flag.
        if (updatedComputer.isDeleted()) {
            originalComputer.setDeleted(true);
        }

        saveDestReqMessage.setDestination(originalComputer);
    }
}
