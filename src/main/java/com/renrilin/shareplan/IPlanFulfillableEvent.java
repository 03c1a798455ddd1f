package com.renrilin.shareplan;

import com.renrilin.shareplan.planevent.IPlanEvent;
import com.renrilin.shareplan.planevent.UnfulfillableReason;
import com.renrilin.utils.ByteArray;

import java.util.Date;

/**
 * A plan event whose fulfillment can be tracked, with a fulfilled time and an optional reason it
 * cannot be fulfilled.
 */
public interface IPlanFulfillableEvent extends IPlanEvent {

    /**
     * Allows reporting that an event cannot be fulfilled
     * 
     * @return null if event is not fulfillable
     */
    public UnfulfillableReason getUnfulfillableReason();

    /**
     * Allows reporting that an event cannot be fulfilled and why it can't be
     * 
     * @param unfulfillableReason
     *            The reason the event cannot be fulfilled
     */
    public void setUnfulfillableReason(UnfulfillableReason unfulfillableReason);

    /**
     * This is the size of the item int he event for use reporting bytesRemaining
     * 
     * @return The size in bytes of this plan event
     */
    public long getItemSizeInBytes();

    /**
     * Note this is event UID, not folder / etc. ID.
     * 
     * @return The relative ID of this item among all items in the plan
     */
    public ByteArray getItemId();

    /**
     * Null until the event is fulfilled is up to the implementation; the setter stores the time of
     * fulfillment.
     */
    public Date getFulfilledTs();

    public void setFulfilledTs(Date cloudTime);
}
