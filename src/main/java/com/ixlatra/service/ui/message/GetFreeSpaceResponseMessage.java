/*
 * Reply pairing a Path with its free space in bytes, kept as a two-slot object array that getPath
 * and getFreeSpaceInBytes read back by fixed index; it also serves as an event named by its simple
 * class name.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.event.IEvent;
import com.renrilin.io.path.Path;
import com.renrilin.messaging.message.ObjectArrayMessage;

public class GetFreeSpaceResponseMessage extends ObjectArrayMessage implements IServiceMessage, IEvent {

    private static final long serialVersionUID = 1757052535002790674L;

    private static final int PATH_INDEX = 0;
    private static final int FREE_SPACE_INDEX = 1;

    public GetFreeSpaceResponseMessage() {
    }

    public GetFreeSpaceResponseMessage(final Path path, final Long freeSpaceInBytes) {
        // The array order must match PATH_INDEX 0 and FREE_SPACE_INDEX 1, or the casts in the
        // getters fail.
        super(new Object[] { path, freeSpaceInBytes });
    }

    public Path getPath() {
        return (Path) super.get(PATH_INDEX);
    }

    public Long getFreeSpaceInBytes() {
        return (Long) super.get(FREE_SPACE_INDEX);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }

    @Override
    public Object getSource() {
        return super.getObject();
    }
}
