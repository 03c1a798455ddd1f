package com.renrilin.shareplan.planevent;

/**
 * Methods common to events that are forwarded
 * 
 */
public interface IForwardingPlanEvent {

    /**
     * @return The GUID of the device that received this plan event OR null if this is not a forwarded event
     */
    public Long getReceivedFromDeviceGuid();

}
