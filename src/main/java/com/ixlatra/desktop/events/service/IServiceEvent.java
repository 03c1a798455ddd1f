/*
 * Marker interface adding no members to IEvent; AbstractServiceEvent implements it.
 */
package com.ixlatra.desktop.events.service;

import com.renrilin.event.IEvent;

public interface IServiceEvent extends IEvent {
}
