/*
 * Abstract base for backup events, holding a source id, a target id and whether this side is the
 * target. As an event it reports a null source and uses the runtime class's simple name as its
 * name. toJson serializes the whole object through RestJsonBuilder. fromObject copies the three
 * fields from another BackupMessage.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.event.IEvent;
import com.renrilin.messaging.IJsonMessage;
import com.renrilin.messaging.message.SerializerMessage;

public abstract class BackupMessage extends SerializerMessage implements IServiceMessage, IEvent, IJsonMessage {

    private static final long serialVersionUID = 2272310456986297803L;

    private long sourceId;

    private boolean isTarget;

    private long targetId;

    public BackupMessage() {
    }

    public BackupMessage(long sourceId, long targetId, boolean isTarget) {
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.isTarget = isTarget;
    }

    public long getTargetId() {
        return targetId;
    }

    public long getSourceId() {
        return sourceId;
    }

    public boolean isTarget() {
        return isTarget;
    }

    @Override
    public Object getSource() {
        // The event source is null here, unlike ComputerTokenMessage, which returns itself.
        return null;
    }

    @Override
    public String getName() {
        // The name is resolved from the runtime subclass, so a started event reports
        // "BackupStartedMessage".
        return this.getClass().getSimpleName();
    }

    @Override
    public void fromObject(Object o) {
        final BackupMessage msg = (BackupMessage) o;
        this.targetId = msg.targetId;
        this.sourceId = msg.sourceId;
        this.isTarget = msg.isTarget;
    }

    @Override
    public String toJson() {
        return new RestJsonBuilder().create().toJson(this);
    }

}
