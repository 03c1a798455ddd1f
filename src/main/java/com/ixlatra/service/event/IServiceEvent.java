/*
 * Empty marker type shared by every service event class here.
 */
package com.ixlatra.service.event;

public interface IServiceEvent {
}
