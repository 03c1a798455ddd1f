/*
 * Pairs a plan event with optional external payload info, so PlanEventManager.addEvents can check
 * the two against each other and pass them on together. The event must be non-null. Info is read
 * with isPresent, so pass Optional.absent() rather than null when there is none.
 */
package com.renrilin.plan.planevent;

import com.renrilin.shareplan.planevent.IPlanEvent;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

public class PlanEventPayloadWrapper
{
    private final IPlanEvent event;
    private final Optional<PlanEventExternalPayloadInfo> info;

    public PlanEventPayloadWrapper(IPlanEvent event, Optional<PlanEventExternalPayloadInfo> info)
    {
        Preconditions.checkNotNull(event);
        this.event = event;
        this.info = info;
    }

    public IPlanEvent getEvent()
    {
        return event;
    }

    public Optional<PlanEventExternalPayloadInfo> getInfo()
    {
        return info;
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("PlanEventPayloadWrapper [event=");
        sb.append(event);
        sb.append(", info=");
        sb.append(info);
        sb.append("]");
        return sb.toString();
    }
}
