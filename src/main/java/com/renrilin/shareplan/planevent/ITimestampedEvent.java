package com.renrilin.shareplan.planevent;

import java.util.Date;

/**
 * Implemented by events that are date/time stamped.
 * 
 */
public interface ITimestampedEvent {

    /**
     * @return the time stamp for this event
     */
    Date getTimestamp();

}
