/*
 * Adds retry bookkeeping to a fulfillable event: first and last attempt times, attempt count and
 * retry delay.
 */
package com.renrilin.shareplan.planevent.coordination.fulfillment;

import com.renrilin.shareplan.IPlanFulfillableEvent;

import java.util.Date;

public interface IPendingPlanFulfillableEvent extends IPlanFulfillableEvent {

    public Date getLastAttemptTs();

    public Date getFirstAttemptTs();
    
    public int getNumAttempts();

    public long getRetryDelayMillis();

}
