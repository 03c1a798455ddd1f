/*
 * Carries a list of TargetComputerUsage entries and serves as an event, an HTTP message and a
 * web-socket message. As an event its name is the simple class name and its source is the message
 * itself. fromObject copies the list from another instance. toJson serializes through
 * RestJsonBuilder and leaves out any field named mountVersionTx.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.event.IEvent;

import java.util.List;

public class TargetComputerUsagesMessage extends JsonSerializerMessage implements IServiceMessage, IEvent,
        IHttpMessage, IWebSocketEventMessage {

    private static final long serialVersionUID = -7690049687665697783L;

    private List<TargetComputerUsage> targetComputerUsage;

    public TargetComputerUsagesMessage() {
    }

    public TargetComputerUsagesMessage(List<TargetComputerUsage> usages) {
        this.targetComputerUsage = usages;
    }

    public List<TargetComputerUsage> getTargetComputerUsages() {
        return targetComputerUsage;
    }

    @Override
    public String getName() {
        return TargetComputerUsagesMessage.class.getSimpleName();
    }

    @Override
    public Object getSource() {
        return this;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        TargetComputerUsagesMessage msg = (TargetComputerUsagesMessage) o;
        // Only the list reference is assigned, so both messages share one list and a change made
        // through either shows in both.
        targetComputerUsage = msg.targetComputerUsage;
    }

    @Override
    public String toJson() {
        return new RestJsonBuilder().excludeFields("mountVersionTx").create().toJson(this);
    }
}
