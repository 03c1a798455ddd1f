package com.renrilin.messaging.peer;

import com.renrilin.messaging.Session;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.AgentTearDownException;

public interface IPeerAgent {

    /**
     * Called when the peer layer identifies a session
     *
     * @param session
     *            the underlying session
     */
    void sessionStartUp(Session session) throws AgentStartUpException;

    /**
     * Called when the peer layer tears down a session
     *
     * @param session
     *            the underlying session
     */
    void sessionTearDown(Session session) throws AgentTearDownException;
}
