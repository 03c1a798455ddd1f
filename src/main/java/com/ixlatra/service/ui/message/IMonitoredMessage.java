package com.ixlatra.service.ui.message;

/**
 * Used to indicate which messages should be monitored when sent over the UI socket.
 */
public interface IMonitoredMessage {
}
