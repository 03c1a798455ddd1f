/*
 * Request for the free space at a Path, which is stored as the single payload object of
 * ObjectMessage and cast back by getPath.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.io.path.Path;
import com.renrilin.messaging.message.ObjectMessage;

public class GetFreeSpaceMessage extends ObjectMessage implements IServiceMessage {

    private static final long serialVersionUID = 295580370430442068L;

    public GetFreeSpaceMessage() {
    }

    public GetFreeSpaceMessage(final Path path) {
        super(path);
    }

    public Path getPath() {
        return (Path) super.getObject();
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
