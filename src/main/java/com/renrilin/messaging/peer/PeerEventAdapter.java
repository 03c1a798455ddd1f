/*
 * Base listener for peer connection events. Every event that arrives through handleEvent(IEvent)
 * is passed to a Listener built around this instance. All the typed handlers are empty, so a
 * subclass only overrides those it needs.
 */
package com.renrilin.messaging.peer;

import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.messaging.event.ConnectFailedEvent;
import com.renrilin.messaging.event.ConnectedEvent;
import com.renrilin.messaging.event.ConnectingEvent;
import com.renrilin.messaging.event.DisconnectedEvent;
import com.renrilin.messaging.event.IdentEvent;
import com.renrilin.messaging.event.JoinEvent;

/**
 * Event adapter for peer events; subclasses override only the handlers they need.
 */

public abstract class PeerEventAdapter implements IListener
{
	private final IListener wrapper;

	public PeerEventAdapter()
	{
		this.wrapper = new Listener(this);
	}

	public void handleEvent(IEvent event)
	{
		// The event is not inspected here; dispatch is left entirely to the wrapper.
		wrapper.handleEvent(event);
	}

	// local guid is connecting to remote guid
	public void handleEvent(ConnectingEvent event)
	{
	}

	public void handleEvent(ConnectedEvent event)
	{
	}

	public void handleEvent(IdentEvent event)
	{
	}

	public void handleEvent(JoinEvent event)
	{
	}

	public void handleEvent(DisconnectedEvent event)
	{
	}

	public void handleEvent(ConnectFailedEvent event)
	{
	}
}
