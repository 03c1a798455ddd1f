package com.renrilin.messaging;

/**
 * Interface for getting notified of session events
 */
public interface ISessionListener {
    /**
     * Three session lifecycle callbacks, each given the Session concerned.
     */
    public void sessionCreated(Session s);

    public void sessionReady(Session s);

    public void sessionEnded(Session s);
}
